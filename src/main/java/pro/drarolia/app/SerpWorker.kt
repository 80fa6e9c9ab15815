/*
 * Periodic background job that fetches position-tracking tasks from the server, downloads each
 * task's search result pages, extracts their state script blocks and posts them back as a report.
 * doWork gets cookies and a token through UrgentWorker, then calls grab for each URL. grab tries a
 * direct HTTP request first and falls back to an offscreen WebView on the main thread. Both paths
 * reduce a page to state blocks found by STATE and rewrapped by wrap. All server calls go through
 * api, and ensureScheduled registers the job with WorkManager under a unique name.
 */
package pro.drarolia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Мониторинг позиций в выдаче Авито. Периодически забираем у сервера задачи,
 * берём страницы выдачи, вырезаем из них блоки состояния и отправляем
 * серверу отчёт.
 */
class SerpWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Cookies are read on the main thread, and the token lookup that uses them then runs on
        // IO.
        val cookies = withContext(Dispatchers.Main) { UrgentWorker.draroliaCookies() }
        val token = withContext(Dispatchers.IO) {
            UrgentWorker.ensureToken(applicationContext, cookies)
        }
        // A blank token ends the run as success, so WorkManager does not retry, and the next
        // period tries again.
        if (token.isBlank()) return Result.success()

        // tasks returns null for a failed request, a disallowed account or an empty list, and each
        // of these ends the run without any report.
        val tasks = withContext(Dispatchers.IO) { tasks(token) } ?: return Result.success()
        for (i in 0 until tasks.length()) {
            val t = tasks.getJSONObject(i)
            val pages = t.optJSONArray("urls") ?: JSONArray()
            val htmls = JSONArray()
            var err = ""
            // Pages are fetched in order, and the first blank result sets err and skips this
            // task's remaining pages.
            for (j in 0 until pages.length()) {
                val html = grab(applicationContext, pages.getString(j))
                if (html.isBlank()) { err = "Авито не показал выдачу (капча или нет интернета)"; break }
                htmls.put(html)
                // Случайная пауза между страницами: 2,5–6 с.
                delay(2500 + (Math.random() * 3500).toLong())
            }
            // The report is sent even when err is set, so pages fetched before the failure still
            // reach the server together with the error text.
            val res = withContext(Dispatchers.IO) {
                report(token, t.optInt("id"), htmls, err)
            }
            val ok = res?.optBoolean("ok") == true
            // A failed report shows the server's error, or else the local err, or else the
            // no-connection text. For example, a success with best 3 and mine 2 logs "лучшая #3,
            // мест 2", and best 0 or missing logs that the client's listings are absent.
            val msg = if (!ok) res?.optString("error")?.ifBlank { null }
                ?: err.ifBlank { "нет связи с Kestrel" }
            else if (res!!.optInt("best") > 0) "лучшая #${res.optInt("best")}, мест ${res.optInt("mine")}"
            else "объявлений клиента нет в выдаче"
            // Every task adds exactly one log entry, whether it succeeded or failed.
            UrgentStore.addLog(applicationContext, ok, "🔎 ${t.optString("client")} · «${t.optString("query")}»: $msg", "выдача")
        }
        return Result.success()
    }

    // ── Страница выдачи: сначала прямой HTTP с куками Авито, при неудаче — WebView ──
    private suspend fun grab(c: Context, url: String): String {
        val cookies = withContext(Dispatchers.Main) {
            runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()
        }
        // A non-null result returns at once, while null from a non-200 status, a page without
        // state blocks or any exception moves on to the WebView.
        withContext(Dispatchers.IO) { direct(url, cookies) }?.let { return it }
        // Прямой запрос ничего не дал — пробуем через WebView.
        return withContext(Dispatchers.Main) { viaWebView(c, url) }
    }

    // Прямой запрос с десктопным User-Agent и куками Авито из WebView.
    private fun direct(url: String, cookies: String?): String? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", UrgentRunner.DESKTOP_UA)
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml")
        conn.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.9")
        if (!cookies.isNullOrBlank()) conn.setRequestProperty("Cookie", cookies)
        // Any status other than exactly 200 yields null.
        if (conn.responseCode != 200) null
        else {
            val html = conn.inputStream.bufferedReader().use { it.readText() }
            // The lazy match with DOT_MATCHES_ALL captures each block's content across lines and
            // stops at the first closing script tag, so two blocks give two entries.
            val states = STATE.findAll(html).map { it.groupValues[1] }.toList()
            // Без блоков состояния — null, тогда пробуем через WebView.
            if (states.isEmpty()) null else (wrap(states))
        }
    } catch (_: Exception) { null }

    // ── Запасной путь: невидимый WebView ──
    private suspend fun viaWebView(c: Context, url: String): String = suspendCancellableCoroutine { cont ->
        val handler = Handler(Looper.getMainLooper())
        // The WebView is never attached to a window, so it is measured and laid out by hand at
        // 1280 by 2200 to give the page a viewport.
        val web = UrgentRunner.newWebView(c, DEFAULT_PROFILE)
        web.measure(
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY),
        )
        web.layout(0, 0, 1280, 2200)

        // The timeout, the script callback and cancellation can all call finish, and done lets
        // only the first call destroy the WebView and resume.
        var done = false
        fun finish(v: String) {
            if (done) return
            done = true
            // Clearing the handler drops whichever of the pending timeout or the delayed
            // evaluation is still queued.
            handler.removeCallbacksAndMessages(null)
            web.stopLoading(); web.destroy()
            if (cont.isActive) cont.resume(v)
        }
        // The whole load has a 60 second limit, and on expiry the result is blank, which doWork
        // treats as a failed page.
        handler.postDelayed({ finish("") }, 60_000)

        web.webViewClient = object : AvitoClient() {
            // If this fires more than once, each call schedules an evaluation, but done makes only
            // the first result count.
            override fun onPageFinished(view: WebView, u: String) {
                handler.postDelayed({
                    view.evaluateJavascript(
                        "(function(){return JSON.stringify([].map.call(document.querySelectorAll('script[data-mfe-state]'),function(e){return e.textContent}))})()"
                    ) { r ->
                        // Результат приходит JSON-строкой, внутри которой JSON-массив, — разбираем дважды.
                        val html = try {
                            // Wrapping the JSON-encoded return value in brackets and reading
                            // element 0 unquotes it, and the second parse yields the array of
                            // block texts.
                            val arr = JSONArray("[$r]").getString(0).let { JSONArray(it) }
                            // An empty array or a parse error gives a blank string, the same
                            // outcome as a timeout.
                            if (arr.length() == 0) ""
                            else wrap((0 until arr.length()).map { arr.getString(it) })
                        } catch (_: Exception) { "" }
                        finish(html)
                    }
                }, 1500)  // пауза после загрузки страницы
            }
        }
        // Cancellation may arrive on another thread, so cleanup is posted to the main looper that
        // owns the WebView.
        cont.invokeOnCancellation { handler.post { finish("") } }
        web.loadUrl(url)
    }

    private fun tasks(token: String): JSONArray? {
        val d = api(token, "/api/serp/tasks/", null) ?: return null
        // allowed defaults to true when absent, so only an explicit false stops the run.
        if (!d.optBoolean("allowed", true)) return null
        return d.optJSONArray("tasks")?.takeIf { it.length() > 0 }
    }

    /**
     * The task id is sent as tracker, and a missing id becomes 0 through optInt.
     */
    private fun report(token: String, id: Int, pages: JSONArray, error: String): JSONObject? =
        api(token, "/api/serp/report/", JSONObject()
            .put("tracker", id).put("pages", pages)
            .put("error", error).put("source", "app"))

    // ── мини-HTTP к тому же сервису, что и UrgentWorker (без зависимостей) ──
    private fun api(token: String, path: String, body: JSONObject?): JSONObject? = try {
        // Without a body the request is GET. With a body it is POST, and the JSON is written as
        // UTF-8 bytes before the status is read.
        val conn = (URL("${DraroliaApi.base}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = if (body == null) "GET" else "POST"
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
            if (body != null) {
                doOutput = true
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        // A non-2xx status, a body that is not a JSON object or any exception gives null.
        if (conn.responseCode !in 200..299) null
        else JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    } catch (_: Exception) { null }

    companion object {
        private const val WORK = "serp-monitor"

        /**
         * Блок состояния страницы целиком: открывается
         * <script type="mime/invalid" data-mfe-state="true"> и закрывается </script>.
         */
        private val STATE = Regex(
            "<script type=\"mime/invalid\" data-mfe-state=\"true\">(.*?)</script>",
            RegexOption.DOT_MATCHES_ALL,
        )

        // Склеивает блоки состояния обратно в теги script, по одному на строку.
        private fun wrap(list: List<String>): String =
            list.joinToString("\n") {
                "<script type=\"mime/invalid\" data-mfe-state=\"true\">" + it + "</script>"
            }

        /** Раз в 3 часа, только при наличии сети. */
        fun ensureScheduled(c: Context) {
            // The job is allowed to run only while a network connection is available.
            val req = PeriodicWorkRequestBuilder<SerpWorker>(3, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already scheduled job untouched, so repeated calls do not reset its
            // three hour period.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.KEEP, req,
            )
        }
    }
}
