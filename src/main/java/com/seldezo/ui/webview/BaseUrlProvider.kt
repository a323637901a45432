package com.seldezo.ui.webview

/**
 * Provides the base URL of the web page.
 */
interface BaseUrlProvider {
    val baseUrl: String
}
