/*
 * Gives tests the app's real entry points. They start the activity the launcher intent names, run
 * workers as WorkManager would while pumping the main looper, plant the site's login cookie, and
 * read back the visible texts and posted notifications.
 */
package pro.drarolia.app

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kestrel.Kestrel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as the launcher does: the activity that the launcher intent resolves to. */
fun launch(): AppCompatActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
    // setup drives the activity through create, start, resume and visible, as a real launch does.
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** The texts a person sees on the screen, one a line, in layout order. */
fun screenText(a: AppCompatActivity): String {
    val lines = mutableListOf(a.title.toString())
    fun walk(v: View) {
        // A hidden view prunes its whole subtree, blank texts are skipped, and the activity title
        // comes first.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) lines += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(a.window.decorView.findViewById(android.R.id.content))
    return lines.joinToString("\n")
}

/** Runs a worker of the app as WorkManager would, letting the main looper run (tick) meanwhile. */
fun runWorker(cls: Class<out ListenableWorker>, tick: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }): ListenableWorker.Result {
    val done = TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), cls).build().startWork()
    // The worker may post to the main looper and wait on it, so tick runs every 10 ms until the
    // future completes; a custom tick can also advance the clock or answer pages.
    while (!done.isDone) { tick(); Thread.sleep(10) }
    return done.get()
}

/** Logs in to the app's web site: its login cookie in the WebView cookie store. */
fun loginToSite() =
    CookieManager.getInstance().setCookie(MainActivity.SITE, "${Kestrel.LOGIN_COOKIE}=s1")

/** The notifications the app has posted. */
fun notifications() =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
