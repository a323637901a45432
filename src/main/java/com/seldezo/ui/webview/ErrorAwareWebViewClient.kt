/*
 * Tracks WebView navigation and turns it into two streams: the current URL, and a one-time signal
 * that a first real page was reached. Load errors push an empty URL only until that first page is
 * seen, and are ignored afterwards. Both navigation callbacks and history updates pass through the
 * String overload of shouldOverrideUrlLoading.
 */
package com.seldezo.ui.webview

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.core.Observable

/**
 * Provides error awareness to a webview.
 */
class ErrorAwareWebViewClient @javax.inject.Inject constructor() : BaseWebViewClient() {

    /**
     * A BehaviorSubject, so a new subscriber first receives the latest URL.
     */
    private val urlSubject: BehaviorSubject<String> = BehaviorSubject.create()
    private val loadedSubject: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Set by the first non-empty URL and never reset.
     */
    private var urlLoaded = false

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        if (urlLoaded) {
            return
        }
        urlSubject.onNext("")
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView?, errorCode: Int, description: String?,
        failingUrl: String?,
    ) {
        if (urlLoaded) {
            return
        }
        urlSubject.onNext("")
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        if (urlLoaded) {
            return
        }
        urlSubject.onNext("")
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        val url = request?.url?.toString()
        return shouldOverrideUrlLoading(view, url)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?,
    ): Boolean {
        // A page of another site does not load here, where it could call the app's bridge
        if (Uri.parse(url.orEmpty()).host != Uri.parse(view?.url.orEmpty()).host) return true
        // about:blank counts as no page, so it is emitted as "" and leaves urlLoaded unchanged.
        val actualUrl = if (url == "about:blank") "" else url
        if (actualUrl.orEmpty().isNotEmpty()) {
            // loadedSubject therefore emits true at most once per client instance.
            if (!urlLoaded) loadedSubject.onNext(true)
            urlLoaded = true
        }
        urlSubject.onNext(actualUrl.orEmpty())
        return false
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        // History updates, such as in-page navigations, take the same path so urlUpdates follows
        // them; the returned Boolean is discarded.
        shouldOverrideUrlLoading(view, url)
    }

    override val urlUpdates: Observable<String>
        get() = urlSubject

    override val loadingState: Observable<Boolean>
        get() = loadedSubject
}
