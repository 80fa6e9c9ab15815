/*
 * Drives the «Могу сегодня» screen, opened as the launcher does. It finds views by id or by
 * visible text, confirms dialogs through Robolectric's shadows, and checks what reaches
 * UrgentStore, WorkManager, the cookie store and started activities. Each test starts with a fresh
 * application and empty preferences unless the test writes some before launch.
 */
package pro.drarolia.app

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.Calendar
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The «Могу сегодня» screen's own jobs, tried from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Collects every TextView whose text matches exactly, depth-first in layout order, and clicks
     * the nth; it throws when fewer than nth + 1 match.
     */
    private fun AppCompatActivity.click(text: String, nth: Int = 0) {
        val found = mutableListOf<View>()
        fun walk(v: View) {
            if (v is TextView && v.text.toString() == text) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(findViewById(android.R.id.content))
        found[nth].performClick()
    }

    /**
     * Presses the positive button of the newest AlertDialog, then idles the main looper so the
     * work the confirmation posts runs before the asserts.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun AppCompatActivity.web() = findViewById<FrameLayout>(R.id.web_holder).getChildAt(0) as WebView

    /**
     * Exactly one work item is expected under the urgent-daily name; single throws otherwise.
     */
    private fun dailyWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("urgent-daily").get().single()

    @Test
    fun firstStartTurnsTheOldKeysIntoAccountA1() {
        // Writes the old flat keys directly; commit makes them visible before launch turns them
        // into account a1.
        app.getSharedPreferences("drarolia_urgent", Context.MODE_PRIVATE).edit()
            .putBoolean("avito_logged", true).putString("last_ok_day", UrgentStore.today()).commit()
        val screen = launch()
        // A last_ok_day of today shows as «сегодня включено» on account 1.
        assertTrue("✅ Аккаунт 1 · сегодня включено" in screenText(screen).lines())
        assertEquals("a1", UrgentStore.accounts(app).single().id)
    }

    @Test
    fun addAccountStoresSlotA2AndOpensItsLoginPage() {
        val screen = launch()
        // Adding an account creates a second slot with its own WebView profile and shows the login
        // panel at once.
        screen.findViewById<View>(R.id.btn_add).performClick()
        val added = UrgentStore.accounts(app)[1]
        assertEquals("a2" to "avito_2", added.id to added.profile)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.web_panel).visibility)
        assertEquals("https://www.avito.ru/profile/pro/items", shadowOf(screen.web()).lastLoadedUrl)
    }

    @Test
    fun reachingTheProfilePageMarksTheAccountLoggedIn() {
        val screen = launch()
        screen.click("Войти")
        val web = screen.web()
        // Finishing a login URL whose query mentions /profile leaves the account logged out; only
        // reaching the items page marks it logged in.
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.avito.ru/profile/login?next=/profile")
        assertFalse(UrgentStore.accounts(app).single().logged)
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.avito.ru/profile/pro/items")
        assertTrue(UrgentStore.accounts(app).single().logged)
        assertEquals("Вход выполнен, можно закрыть.", screen.text(R.id.web_hint))
        screen.findViewById<View>(R.id.btn_web_close).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.web_panel).visibility)
        assertTrue("✅ Аккаунт 1" in screenText(screen).lines())
    }

    @Test
    fun removeTakesOutTheSecondAccountAndLogoutKeepsTheOnlyOne() {
        // With two accounts stored, the second «Удалить» button belongs to a2.
        UrgentStore.saveAccounts(app, listOf(AvitoAccount("a1", DEFAULT_PROFILE, "Ирина", true, UrgentStore.today()),
            AvitoAccount("a2", "avito_2", "Олег", true, "")))
        // Robolectric's cookie store ignores a cookie set already expired, where WebView deletes it:
        // this one keeps what it is asked to expire.
        val expired = mutableListOf<String>()
        // The shadow keeps its instance in this static field, so CookieManager.getInstance in the
        // app returns the recording manager.
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", object : RoboCookieManager() {
            override fun setCookie(url: String, value: String) {
                if ("Expires=Thu, 01 Jan 1970" in value) expired += "$url $value" else super.setCookie(url, value)
            }
        })
        // A cookie on the Avito domain that logging out has to expire.
        CookieManager.getInstance().setCookie("https://www.avito.ru", "sid=42")
        val screen = launch()
        screen.click("Удалить", 1)
        confirm()
        assertEquals(listOf("a1"), UrgentStore.accounts(app).map { it.id })

        // Drops whatever removing a2 recorded, so only the expirations caused by «Выйти» are
        // checked.
        expired.clear()
        screen.click("Выйти")
        confirm()
        val a1 = UrgentStore.accounts(app).single()
        // Logging out keeps the only account but clears its logged flag, label and last day.
        assertEquals(Triple(false, "", ""), Triple(a1.logged, a1.label, a1.lastOkDay))
        assertTrue("https://www.avito.ru sid=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/" in expired)
    }

    @Test
    fun scheduleSwitchAndTimePickerPlanTheDailyRunAndSwitchOffCancelsIt() {
        val screen = launch()
        // Computes the expected delay to the next h:m, today if that time is still ahead and
        // tomorrow otherwise; at 09:00 a target of 08:00 is 23 hours away.
        fun delayTo(h: Int, m: Int): Long {
            val now = Calendar.getInstance()
            val next = (now.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0) }
            if (!next.after(now)) next.add(Calendar.DAY_OF_MONTH, 1)
            return next.timeInMillis - now.timeInMillis
        }
        screen.findViewById<View>(R.id.sw_daily).performClick()
        assertTrue(UrgentStore.enabled(app))
        // Five seconds of slack covers the time between scheduling and this check.
        assertTrue(abs(dailyWork().initialDelayMillis - delayTo(8, 0)) < 5_000)

        // Sets 21:30 on the picker that opens and presses OK; the daily work is then replanned for
        // the new time.
        screen.findViewById<View>(R.id.btn_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(21, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("21:30", screen.text(R.id.btn_time))
        assertTrue(abs(dailyWork().initialDelayMillis - delayTo(21, 30)) < 5_000)

        screen.findViewById<View>(R.id.sw_daily).performClick()
        assertEquals(WorkInfo.State.CANCELLED, dailyWork().state)
    }

    @Test
    fun logShowsTheNewestFortyAndOpensTheSitesExtensionPage() {
        // Writes 41 entries that alternate marks: even i counts as ok, so entry 41 is ⚠️ and entry
        // 40 is ✅.
        for (i in 1..41) UrgentStore.addLog(app, i % 2 == 0, "запуск $i", "вручную")
        val screen = launch()
        val log = screen.text(R.id.log)
        assertTrue(log.startsWith("⚠️ "))
        // Entries are newest first, each ending with its how and text lines, and a blank line
        // separates them.
        assertTrue(log.contains("вручную\nзапуск 41\n\n✅ "))
        // Only forty blocks remain, because the oldest entry, number 1, is cut.
        assertEquals(40, log.split("\n\n").size)
        assertFalse(log.contains("запуск 1\n") || log.endsWith("запуск 1"))

        screen.findViewById<View>(R.id.log_web).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        // Feeds the started intent to a real MainActivity to check which URL the log link opens.
        val site = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val web = site.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://nordix.example/extension/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun batteryHintShowsWhenNotExemptAndItsButtonAsksForBatterySettings() {
        val screen = launch()
        // Under Robolectric the app is not exempt from battery optimisation by default, so the
        // card shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.battery_card).visibility)
        assertEquals(app.getString(R.string.battery_generic), screen.text(R.id.battery_text))
        screen.findViewById<View>(R.id.btn_battery).performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }
}
