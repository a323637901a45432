package com.seldezo.ui.webview

import android.webkit.WebViewClient
import l9.y_2

/**
 * Produces messages about page loading state.
 */
abstract class BaseWebViewClient : WebViewClient() {

    /**
     * Signals url updates.
     */
    abstract val urlUpdates: y_2<String>

    /**
     * Signals loading state.
     */
    abstract val loadingState: y_2<Boolean>

}
