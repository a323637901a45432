package com.seldezo.ui.webview

import android.webkit.WebViewClient
import io.reactivex.rxjava3.core.Observable

/**
 * Produces messages about page loading state.
 */
abstract class BaseWebViewClient : WebViewClient() {

    /**
     * Signals url updates.
     */
    abstract val urlUpdates: Observable<String>

    /**
     * Signals loading state.
     */
    abstract val loadingState: Observable<Boolean>

}
