package com.seldezo.ui.webview

import android.webkit.JavascriptInterface

/**
 * Provides a javascript to native bridge.
 */
interface WebViewBridge {

    /**
     * Attaches a listener to the view model.
     */
    fun attachToViewModel(viewModel: WebViewListener)

    /**
     * Detaches from the view model.
     */
    fun detach()

    /**
     * Displays a toast message.
     */
    @JavascriptInterface
    fun showToastMessage(message: String)

    /**
     * Displays a dialog message.
     */
    @JavascriptInterface
    fun showDialogMessage(message: String)

    /**
     * Asks to reauthenticate the current session.
     */
    @JavascriptInterface
    fun reauthenticate()

    /**
     * Logs an event with [eventName] and [param] string value.
     */
    @JavascriptInterface
    fun logEvent(eventName: String, param: String?)

    /**
     * Sets a user property [name] with a JS string value [value].
     */
    @JavascriptInterface
    fun setUserProperty(name: String, value: String?)

    /**
     * Asks to return to the contact list.
     */
    @JavascriptInterface
    fun navigateToContactList()

    /**
     * Asks to navigate to the talk screen for a given contact [name].
     */
    @JavascriptInterface
    fun navigateToTalkScreen(name: String, isChannel: Boolean)

    /**
     * Asks to open [url] in the browser.
     */
    @JavascriptInterface
    fun openUrlInBrowser(url: String)

    /**
     * When called by a JavaScript in the webview, causes a return backwards to the previous page.
     */
    @JavascriptInterface
    fun returnToPreviousPage()
}
