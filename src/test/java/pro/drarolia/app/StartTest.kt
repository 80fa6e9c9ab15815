/*
 * Checks what the application sets up at process start and what the first screen shows.
 * DraroliaApp's channel and the enqueued serp-monitor work exist before any activity starts. The
 * launcher activity is AvitoActivity, showing the default account, its buttons, the 08:00 time and
 * an empty log.
 */
package pro.drarolia.app

import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start; `mvn test -Dtest=StartTest` prints what its first screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startCreatesChannelSchedulesMonitorAndOpensTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is DraroliaApp)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("urgent"))
        // Robolectric creates DraroliaApp before the test body runs, so onCreate has already
        // scheduled the monitor.
        val serp = WorkManager.getInstance(app).getWorkInfosForUniqueWork("serp-monitor").get()
        assertEquals(WorkInfo.State.ENQUEUED, serp.single().state)

        val activity = launch()
        assertTrue(activity is AvitoActivity)
        val screen = screenText(activity)
        println(screen)
        for (line in listOf("Могу сегодня", "🔑 Аккаунт 1", "Войти", "Выйти", "Включить сейчас", "08:00", "Запусков ещё не было."))
            assertTrue(line, line in screen.lines())
    }

    @Test
    fun pushServiceIsDeclaredForRuStoreMessagingEvents() {
        val app = RuntimeEnvironment.getApplication()
        // The service must be found by the push SDK's messaging-event action within this package;
        // single fails when there are none or several.
        val found = app.packageManager.queryIntentServices(
            Intent("ru.rustore.sdk.pushclient.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(DraroliaPushService::class.java.name, found.single().serviceInfo.name)
        // Creating and destroying the service checks that its lifecycle methods run without
        // throwing.
        Robolectric.buildService(DraroliaPushService::class.java).create().destroy()
    }
}
