package com.seldezo.ui.webview

/**
 * Web page URL builder interface.
 */
interface UrlBuilder {

    /**
     * Creates new URL with the session ID specified in parameters.
     */
    fun buildUrl(sid: String): String

    /**
     * Updates the original URL with the session ID specified in parameters. Excludes all existing
     * session parameters.
     */
    fun updateUrlSession(sid: String, url: String): String

}
