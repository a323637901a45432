package com.seldezo.ui.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import io.reactivex.rxjava3.subjects.a_2
import io.reactivex.rxjava3.subjects.b_2
import l9.y_2

/**
 * Provides error awareness to a webview.
 */
class ErrorAwareWebViewClient @ea.a_2 constructor() : BaseWebViewClient() {

    private val urlSubject: a_2<String> = a_2.r()
    private val loadedSubject: b_2<Boolean> = b_2.r()
    private var urlLoaded = false

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        if (urlLoaded) {
            return
        }
        urlSubject.d("")
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView?, errorCode: Int, description: String?,
        failingUrl: String?,
    ) {
        if (urlLoaded) {
            return
        }
        urlSubject.d("")
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        if (urlLoaded) {
            return
        }
        urlSubject.d("")
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        val url = request?.url?.toString()
        shouldOverrideUrlLoading(view, url)
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?,
    ): Boolean {
        val actualUrl = if (url == "about:blank") "" else url
        if (actualUrl.orEmpty().isNotEmpty()) {
            if (!urlLoaded) loadedSubject.d(true)
            urlLoaded = true
        }
        urlSubject.d(actualUrl.orEmpty())
        return false
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        shouldOverrideUrlLoading(view, url)
    }

    override val urlUpdates: y_2<String>
        get() = urlSubject

    override val loadingState: y_2<Boolean>
        get() = loadedSubject
}
