/*
 * Shows the site in a full-screen WebView at the path given in the url extra, or at the root when
 * there is none. JavaScript, DOM storage and cookies are turned on so the login session holds, and
 * onPause flushes the cookie store to persistent storage.
 */
package pro.drarolia.app

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** Сайт Nordix в WebView на пути из extra «url»; его cookies входа читает UrgentWorker.draroliaCookies. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CookieManager.getInstance().setAcceptCookie(true)
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
        }
        setContentView(web)
        web.loadUrl(SITE + (intent.getStringExtra("url") ?: "/"))
    }

    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
    }

    companion object {
        const val SITE = "https://nordix.example"
    }
}
