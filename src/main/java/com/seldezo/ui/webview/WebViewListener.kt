package com.seldezo.ui.webview

import androidx.annotation.MainThread

/**
 * Delivers updates from JS side.
 */
interface WebViewListener {

    /**
     * Sets user property from JS.
     */
    fun setUserProperty(name: String, value: Any?)

    /**
     * Logs an error.
     */
    @MainThread
    fun logError(error: Throwable)

    /**
     * Logs a message.
     */
    fun logMessage(message: String)

    /**
     * Logs an event.
     */
    fun logEvent(eventName: String, params: Map<String, Any?>?)

    /**
     * Loads the target URL into the webview, after authentication.
     */
    @MainThread
    fun loadWebView()
}
