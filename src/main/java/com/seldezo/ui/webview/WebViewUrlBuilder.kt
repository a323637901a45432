package com.seldezo.ui.webview

/**
 * Constructs the URL for the webview.
 */
interface WebViewUrlBuilder {

    fun buildUrl(baseUrl: String, sessionId: String?): String

}
