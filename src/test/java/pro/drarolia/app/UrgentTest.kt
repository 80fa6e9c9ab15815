/*
 * Runs «Могу сегодня» end to end with the RecordingWebView shadow. Each page the runner opens
 * appears in RecordingWebView.pages and the test answers for it through the bridge, while a local
 * Kestrel server handles tokens, status and reports. Tests remove pages as they answer them, so an
 * empty list means no further page was opened.
 */
package pro.drarolia.app

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.time.Duration
import kestrel.Kestrel
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** «Могу сегодня» runs: from the screen, the runner's own endings, the daily run, notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class UrgentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so each test gets its own server and its own
     * issued tokens.
     */
    private val kestrel = Kestrel().start()
    private val main = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        RecordingWebView.pages.clear()
        loginToSite()
    }

    @After
    fun stop() = kestrel.stop()

    private fun twoLoggedAccounts() = UrgentStore.saveAccounts(app, listOf(
        AvitoAccount("a1", DEFAULT_PROFILE, "", true, ""), AvitoAccount("a2", "avito_2", "", true, "")))

    /**
     * Builds the JSON a page returns through DraroliaBridge.done; text and account go in
     * unescaped, so they must not contain quotes.
     */
    private fun answer(ok: Boolean, text: String, count: Int, account: String) =
        """{"ok":$ok,"text":"$text","count":$count,"account":"$account"}"""

    @Test
    fun runNowFromTheScreenRunsEachLoggedInAccountInTurn() {
        twoLoggedAccounts()
        val screen = launch()
        screen.findViewById<TextView>(R.id.btn_run).performClick()
        // Only after the first account's page answers is the second account's page opened, at
        // ITEMS_URL, so the accounts run one at a time.
        RecordingWebView.pages.removeAt(0).answer(answer(true, "Включено", 3, "Ирина"))
        assertEquals(UrgentRunner.ITEMS_URL, RecordingWebView.pages.single().lastLoadedUrl)
        RecordingWebView.pages.removeAt(0).answer(answer(true, "Включено", 2, "Олег"))

        assertEquals(listOf("Ирина", "Олег"), UrgentStore.accounts(app).map { it.label })
        assertTrue(UrgentStore.accounts(app).all { it.lastOkDay == UrgentStore.today() })
        val log = UrgentStore.log(app)
        assertEquals("Олег: Включено", log.getJSONObject(0).getString("text"))
        assertEquals("вручную", log.getJSONObject(1).getString("how"))
        // The panel hint joins a mark and a label per account, separated by two spaces.
        assertEquals("✅ Ирина  ✅ Олег", screen.findViewById<TextView>(R.id.web_hint).text.toString())
        assertEquals("«Могу сегодня» включено", notifications().single().extras.getString("android.title"))
        // Reports may arrive after the run ends, so this polls up to 500 × 10 ms for both.
        for (i in 0 until 500) if (kestrel.reports.size < 2) Thread.sleep(10)
        assertEquals(listOf("Ирина", "Олег"), kestrel.reports.map { it.getString("account") })
    }

    @Test
    fun closingThePanelStopsTheRunAndSavesNothing() {
        twoLoggedAccounts()
        val screen = launch()
        screen.findViewById<TextView>(R.id.btn_run).performClick()
        val page = RecordingWebView.pages.single()
        // The panel closes while the first page is still pending, and its later reply must change
        // no account, log or notification.
        screen.findViewById<TextView>(R.id.btn_web_close).performClick()
        page.reply(answer(true, "Включено", 3, "Ирина"))
        assertTrue(UrgentStore.accounts(app).all { it.lastOkDay == "" && it.label == "" })
        assertEquals(0, UrgentStore.log(app).length())
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun runnerEndsOnceOnAnUnreadableAnswerOrAfterFourMinutes() {
        // Covers two endings: malformed JSON, and no answer at all.
        for ((json, message) in listOf("{oops" to "Непонятный ответ страницы",
            null to "Авито не ответил за 4 минуты — проверьте интернет и попробуйте ещё раз")) {
            val results = mutableListOf<UrgentResult>()
            UrgentRunner(app, WebView(app), CookieManager.getInstance()) { results += it }.start()
            val page = RecordingWebView.pages.removeAt(0)
            if (json != null) page.answer(json)
            // Five minutes passes the four-minute limit; in the malformed case it also shows that
            // no second result follows.
            main.idleFor(Duration.ofMinutes(5))
            // A reply after the timeout must be ignored, so results hold exactly one entry.
            if (json == null) page.reply(answer(true, "Включено", 1, "Ирина"))
            assertEquals(listOf(UrgentResult(false, message, 0, "")), results)
        }
    }

    @Test
    fun dailyRunRemindsRunsLogsReportsNotifiesAndPlansTheNext() {
        kestrel.paid = true
        UrgentStore.saveAccounts(app, listOf(
            AvitoAccount("a1", DEFAULT_PROFILE, "", false, ""), AvitoAccount("a2", "avito_2", "", true, "")))
        UrgentStore.setSchedule(app, true, 8, 0)
        val work = WorkManager.getInstance(app)
        // Clears any urgent-daily work already planned, so the ENQUEUED item found later can only
        // come from the run itself.
        work.cancelUniqueWork("urgent-daily").result.get()
        val daily = {
            runWorker(UrgentWorker::class.java) {
                main.idle()
                // Each tick answers whatever page the worker has opened, so the run can go on
                // without the test knowing when the page appears.
                RecordingWebView.pages.removeFirstOrNull()?.answer(answer(true, "Включено", 4, "Олег"))
            }
        }

        daily()
        assertEquals("Олег: Включено", UrgentStore.log(app).getJSONObject(0).getString("text"))
        assertEquals("по расписанию", UrgentStore.log(app).getJSONObject(0).getString("how"))
        assertEquals(1, kestrel.reports.size)
        val n = notifications().single().extras
        assertEquals("«Могу сегодня»: не везде получилось", n.getString("android.title"))
        assertTrue(n.getString("android.text")!!.startsWith("⚠️ Аккаунт — войдите в Авито"))
        assertTrue(work.getWorkInfosForUniqueWork("urgent-daily").get().any { it.state == WorkInfo.State.ENQUEUED })

        // A second run on the same day opens no page and adds no log entry or report.
        daily()
        assertEquals(1, UrgentStore.log(app).length())
        assertEquals(1, kestrel.reports.size)
        assertTrue(RecordingWebView.pages.isEmpty())
    }

    @Test
    fun dailyRunStoppedByWorkManagerReleasesItsPageOnTheMainThread() {
        kestrel.paid = true
        twoLoggedAccounts()
        UrgentStore.setSchedule(app, true, 8, 0)
        val done = TestListenableWorkerBuilder.from(app, UrgentWorker::class.java).build().startWork()
        // Waits until the worker has opened its page.
        while (RecordingWebView.pages.isEmpty()) { main.idle(); Thread.sleep(10) }
        // WorkManager stops a worker from its own background thread.
        thread { done.cancel(true) }.join()
        main.idle()
        // Cancelling from another thread must still destroy the WebView on the main thread.
        assertEquals(Looper.getMainLooper().thread, RecordingWebView.pages.single().destroyedOn)
    }

    @Test
    fun notificationTitleAndTextFollowTheResultsAndATapOpensTheScreen() {
        val ok = UrgentResult(true, "Включено", 3, "Ирина")
        val failed = UrgentResult(false, "Аккаунт 2: Вы не вошли в Авито", 0, "")
        // The same failure with an empty account name reads «⚠️ Аккаунт — …» when mixed with a
        // success, but appears in full when it is the only result.
        for ((results, title, text) in listOf(
            Triple(listOf(ok), "«Могу сегодня» включено", "3 объявл. · Ирина"),
            Triple(listOf(ok, failed), "«Могу сегодня»: не везде получилось", "✅ Ирина — 3 объявл.\n⚠️ Аккаунт — Вы не вошли в Авито"),
            Triple(listOf(failed), "«Могу сегодня» не включилось", "Аккаунт 2: Вы не вошли в Авито"))) {
            UrgentWorker.notifyResult(app, results)
            // single shows that each notifyResult call leaves exactly one notification posted.
            val n = notifications().single()
            assertEquals(title, n.extras.getString("android.title"))
            assertEquals(text, n.extras.getCharSequence("android.bigText").toString())
            n.contentIntent.send()
        }
        assertEquals(AvitoActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
