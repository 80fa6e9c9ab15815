/*
 * Exercises the token, subscription-status, report and SERP-monitor jobs against a Kestrel server
 * on localhost that is started for each test. loginToSite puts the site login cookie in the
 * WebView cookie store. Robolectric gives every test a fresh application, so stored tokens, logs
 * and notifications do not carry over from one test to the next.
 */
package pro.drarolia.app

import android.os.Looper
import java.time.Duration
import kestrel.Kestrel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs that talk to the back-end, run against its stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Starting the server sets the drarolia.kestrel property, so DraroliaApi.base points at it for
     * the whole test until stop clears the property.
     */
    private val kestrel = Kestrel().start()

    @After
    fun stop() = kestrel.stop()

    private fun lastLog() = UrgentStore.log(app).getJSONObject(0).getString("text")

    @Test
    fun screenStartStoresTheTokenIssuedForTheSiteCookie() {
        loginToSite()
        launch()
        // Polls for up to 500 × 10 ms, about five seconds, until the stored token is non-blank.
        for (i in 0 until 500) if (UrgentStore.token(app).isBlank()) Thread.sleep(10)
        // The server is unpaid unless paid is set, so a valid token gets HTTP 200 with active
        // false.
        assertEquals(200 to false, DraroliaApi.status(UrgentStore.token(app)))
    }

    @Test
    fun withoutSiteCookieTokenStaysBlankAndDailyRunSkipsStatusAndReport() {
        UrgentStore.setSchedule(app, true, 8, 0)
        runWorker(UrgentWorker::class.java)
        assertEquals("", UrgentStore.token(app))
        // Unpaid, a status check would have stopped the run: it reached the login reminder instead.
        assertTrue(notifications().single().extras.getString("android.text")!!.startsWith("Аккаунт 1: войдите в Авито"))
        assertTrue(kestrel.reports.isEmpty())
    }

    @Test
    fun dailyRunStopsWithItsMessageWhenSubscriptionIsInactive() {
        loginToSite()
        UrgentStore.setSchedule(app, true, 8, 0)
        UrgentStore.update(app, "a1") { it.logged = true }
        runWorker(UrgentWorker::class.java)
        val text = "Подписка Nordix не активна — пополните баланс в приложении"
        assertEquals(text, lastLog())
        assertEquals(text, notifications().single().extras.getString("android.text"))
        assertEquals("", UrgentStore.accounts(app).single().lastOkDay)
        assertTrue(kestrel.reports.isEmpty())
    }

    @Test
    fun serpMonitorLogsTheBestPlaceTheBackEndFound() {
        loginToSite()
        kestrel.paid = true
        kestrel.addTask("Ирина", "диван", listOf(listOf("Олег", "Ирина"), listOf("Пётр", "Ирина", "Ирина")))
        runWorker(SerpWorker::class.java)
        // Across both pages the sellers are numbered 1 to 5, and the client sits at places 2, 4
        // and 5, so the best place is 2 and there are 3 places in all.
        assertEquals("🔎 Ирина · «диван»: лучшая #2, мест 3", lastLog())
    }

    @Test
    fun serpPageWithoutStateBlocksLogsTheTaskErrorAfterTheWebViewTimeout() {
        loginToSite()
        kestrel.paid = true
        kestrel.addTask("Ирина", "шкаф", listOf(null))
        // The page has no state blocks, so the worker's wait for the page runs out; advancing the
        // main looper by 61 seconds lets that timeout fire.
        runWorker(SerpWorker::class.java) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)) }
        assertEquals("🔎 Ирина · «шкаф»: Авито не показал выдачу (капча или нет интернета)", lastLog())
    }
}
