package pro.drarolia.app

import android.webkit.WebViewClient

/** WebViewClient страниц Авито: страницы открываются в том же WebView; наследники ловят загрузки. */
open class AvitoClient : WebViewClient()
