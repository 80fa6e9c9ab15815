/*
 * Sends small JSON requests to the service at base. fetchToken trades the site's cookies for a
 * token and stores it, status reads whether the subscription is active, and report posts one run's
 * result. All three go through call, which turns any exception into null and drops the body of a
 * non-2xx answer, so callers cannot tell a missing answer from an error body.
 */
package pro.drarolia.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Мини-HTTP к сервису Kestrel (тот же, что в SerpWorker.api): токен, статус подписки, отчёты. */
object DraroliaApi {
    /** Адрес сервиса; системное свойство drarolia.kestrel указывает его на другую машину. */
    val base: String get() = System.getProperty("drarolia.kestrel") ?: "https://kestrel.example"

    /** Токен по cookies сайта; сохраняется, только если сервис его выдал. */
    fun fetchToken(c: Context, siteCookies: String?) {
        // Without cookies no request is made, and any token already stored is kept.
        if (siteCookies.isNullOrBlank()) return
        val token = call("/api/token/", null, JSONObject(), siteCookies)?.second?.optString("token")
        if (!token.isNullOrBlank()) UrgentStore.setToken(c, token)
    }

    /** (HTTP-код, подписка активна) или null без ответа. */
    fun status(token: String): Pair<Int, Boolean>? =
        call("/api/status/", token, null)?.let { (code, o) -> code to (o?.optBoolean("active") == true) }

    /** Отчёт об одном запуске; без токена не отправляется, ошибка связи не мешает запуску. */
    fun report(token: String, r: UrgentResult) {
        if (token.isBlank()) return
        call("/api/urgent/report/", token, JSONObject()
            .put("ok", r.ok).put("text", r.text).put("count", r.count)
            .put("account", r.account).put("source", "app"))
    }

    private fun call(path: String, token: String?, body: JSONObject?, cookies: String? = null): Pair<Int, JSONObject?>? = try {
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            // A body makes the request a POST, so fetchToken passes an empty object just to get
            // one.
            requestMethod = if (body == null) "GET" else "POST"
            connectTimeout = 15_000
            readTimeout = 30_000
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (cookies != null) setRequestProperty("Cookie", cookies)
            setRequestProperty("Content-Type", "application/json")
            if (body != null) {
                doOutput = true
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        val code = conn.responseCode
        // A 403 gives (403, null), a 200 with unparsable text gives (200, null), and a failed
        // connection makes the whole pair null.
        code to if (code !in 200..299) null
        else runCatching { JSONObject(conn.inputStream.bufferedReader().use { it.readText() }) }.getOrNull()
    } catch (_: Exception) { null }
}
