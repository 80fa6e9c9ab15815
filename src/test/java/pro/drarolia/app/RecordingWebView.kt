/*
 * Replaces Robolectric's WebView shadow. Every WebView given a JavaScript interface is kept in
 * pages and has its page-load callbacks fired at once, and a test can answer as the page would by
 * calling the bridge's done method. destroy records the thread it ran on. pages is shared by all
 * instances and is not cleared here, so tests clear it themselves.
 */
package pro.drarolia.app

import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Keeps every WebView that gets a JavaScript bridge, so that a test can play the page's part; its
 * pages load at once, with the client's callbacks.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun addJavascriptInterface(obj: Any?, name: String?) {
        super.addJavascriptInterface(obj, name)
        performSuccessfulPageLoadClientCallbacks()
        pages += this
    }

    /** The thread that destroyed this WebView, once it is destroyed. */
    var destroyedOn: Thread? = null

    @Implementation
    override fun destroy() {
        destroyedOn = Thread.currentThread()
        super.destroy()
    }

    /** The page finishes loading, urgent.js is injected 3 s later, and the page answers json. */
    fun answer(json: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(lastEvaluatedJavascript.contains("DraroliaBridge.done"))
        reply(json)
    }

    /** The page's script answers json through DraroliaBridge. */
    fun reply(json: String) {
        val bridge = getJavascriptInterface("DraroliaBridge")
        // Reflection reaches done whatever the bridge class's visibility. The idle call that
        // follows runs whatever the answer posted to the main thread before the test checks
        // anything.
        bridge.javaClass.getMethod("done", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        val pages = mutableListOf<RecordingWebView>()
    }
}
