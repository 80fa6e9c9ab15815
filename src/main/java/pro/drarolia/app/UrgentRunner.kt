/*
 * Drives one automated pass on a web page in a supplied WebView and reports a single UrgentResult
 * through onDone. start registers a JavaScript bridge and installs a client whose first finished
 * page load schedules inject three seconds later. It then arms a four-minute timeout and loads
 * ITEMS_URL. inject sets the mode global and runs the asset script, which reports back through the
 * bridge's done call. Bridge reply, timeout, cancel and asset error all end in finish, and its
 * flag lets only the first of them reach onDone.
 */
package pro.drarolia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import org.json.JSONObject

class UrgentRunner(
    private val context: Context,
    private val web: WebView,
    private val cookies: android.webkit.CookieManager,
    private val onDone: (UrgentResult) -> Unit,
) {
    /**
     * Set once by finish. It blocks any second result and stops a pending inject from running.
     */
    private var finished = false
    /**
     * Schedules the script only on the first onPageFinished, so later navigations inside the page
     * do not run it again.
     */
    private var injected = false
    /**
     * Timers, injection and finish run on this looper, and the bridge posts back here too.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Fires 240 000 ms after start unless finish removes it first.
     */
    private val timeout = Runnable {
        finish(UrgentResult(false, "Авито не ответил за 4 минуты — проверьте интернет и попробуйте ещё раз", 0, ""))
    }

    private inner class Bridge {
        @JavascriptInterface
        fun done(json: String) {
            val result = try {
                // Missing keys fall back to the opt defaults: false, empty string and 0. Text that
                // is not JSON throws and gives the unclear-reply result.
                val o = JSONObject(json)
                UrgentResult(
                    ok = o.optBoolean("ok"),
                    text = o.optString("text"),
                    count = o.optInt("count"),
                    account = o.optString("account"),
                )
            } catch (e: Exception) {
                UrgentResult(false, "Непонятный ответ страницы", 0, "")
            }
            // Posted to the main thread so the flag check and onDone run on the same thread as the
            // timeout.
            main.post { finish(result) }
        }
    }

    fun start() {
        // The injected script reaches done under the name DraroliaBridge.
        web.addJavascriptInterface(Bridge(), "DraroliaBridge")
        web.webViewClient = object : AvitoClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Persists cookies after every page load, not only when the pass ends.
                cookies.flush()
                if (!injected && !finished) {
                    injected = true
                    // Скрипт внедряется один раз, через 3 с после загрузки страницы
                    main.postDelayed({ inject() }, 3000)
                }
            }
        }
        // Armed before loading starts, so page load time counts toward the four minutes.
        main.postDelayed(timeout, 240_000)
        web.loadUrl(ITEMS_URL)
    }

    fun cancel() {
        // When a result was already delivered, cancel does nothing.
        if (!finished) finish(UrgentResult(false, STOPPED, 0, ""))
    }

    private fun inject() {
        // The 3 s delay can outlast a timeout or cancel, so the flag is checked again here.
        if (finished) return
        val js = try {
            context.assets.open("urgent.js").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // An unreadable asset ends the pass at once with the exception message.
            finish(UrgentResult(false, "Не удалось загрузить шаги: ${e.message}", 0, ""))
            return
        }
        // Режим для скрипта задаётся до его запуска.
        web.evaluateJavascript("window.__avitonMode = ${JSONObject.quote(UrgentStore.MODE)};", null)
        // The result callback is null; the script's outcome arrives only through the bridge.
        web.evaluateJavascript(js, null)
    }

    private fun finish(r: UrgentResult) {
        // The first caller wins and later calls return here, so onDone runs at most once per
        // runner.
        if (finished) return
        finished = true
        // Removes the pending timeout so it does not stay queued after a result.
        main.removeCallbacks(timeout)
        cookies.flush()
        onDone(r)
    }

    companion object {
        const val ITEMS_URL = "https://www.avito.ru/profile/pro/items"
        const val STOPPED = "Остановлено"

        // User-Agent настольного Chrome.
        const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"

        // Отдельный профиль WebView (изолированные cookies) — для всех
        // профилей, кроме Default, если MULTI_PROFILE поддерживается.
        private fun separate(profile: String) =
            profile != DEFAULT_PROFILE && UrgentStore.multiSupported()

        /**
         * Uses the profile's own cookie store when separate is true, otherwise the process-wide
         * one. newWebView and logout apply the same test, so all three reach the same store.
         */
        fun cookiesFor(profile: String): android.webkit.CookieManager =
            if (separate(profile)) {
                // getOrCreateProfile creates the profile if absent, so this works even before any
                // WebView uses it.
                ProfileStore.getInstance().getOrCreateProfile(profile).cookieManager
            } else {
                android.webkit.CookieManager.getInstance()
            }

        fun newWebView(context: Context, profile: String): WebView =
            WebView(context).apply {
                if (separate(profile)) {
                    val store = ProfileStore.getInstance()
                    // Makes sure the profile exists before setProfile attaches this view to it.
                    store.getOrCreateProfile(profile)
                    // Профиль задаётся сразу после создания WebView.
                    WebViewCompat.setProfile(this, profile)
                }
                cookiesFor(profile).let {
                    it.setAcceptCookie(true)
                    // Third-party cookies are switched on per WebView, so this takes the new view.
                    it.setAcceptThirdPartyCookies(this, true)
                }
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowFileAccess = false
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    builtInZoomControls = true
                    displayZoomControls = false
                    setSupportZoom(true)
                    cacheMode = WebSettings.LOAD_DEFAULT
                    // Every view sends the desktop Chrome User-Agent, whatever the device.
                    userAgentString = DESKTOP_UA
                }
            }

        // Выход: отдельный профиль удаляется целиком; в профиле Default
        // каждая cookie Авито просрочивается по имени — для каждого
        // домена и без домена.
        fun logout(profile: String) {
            if (separate(profile)) {
                try {
                    // Any failure here is swallowed, and the Default-profile cleanup below is
                    // skipped either way.
                    ProfileStore.getInstance().deleteProfile(profile)
                } catch (_: Throwable) {
                }
                return
            }
            val cm = android.webkit.CookieManager.getInstance()
            for (base in listOf("https://www.avito.ru", "https://avito.ru", "https://m.avito.ru")) {
                // A host with no cookies gives null and is skipped.
                val header = cm.getCookie(base) ?: continue
                // The header looks like "a=1; b=2", from which only the names are kept, giving [a,
                // b].
                val names = header.split(";")
                    .map { it.substringBefore("=").trim() }
                    .filter { it.isNotEmpty() }
                for (name in names) {
                    for (domain in listOf(".avito.ru", "avito.ru", "www.avito.ru")) {
                        // A cookie is replaced only when domain and path match. Each name is
                        // therefore overwritten with an expired empty value under three domain
                        // forms plus a host-only form, all with Path=/.
                        cm.setCookie(base, "$name=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Domain=$domain; Path=/")
                    }
                    cm.setCookie(base, "$name=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/")
                }
            }
            // Writes the expirations to storage.
            cm.flush()
        }
    }
}
