/*
 * Hosts a WebView, wires the injected clients and a JavaScript bridge into it, and keeps it in
 * step with an abstract WebViewViewModel. The view model's URL LiveData drives loadUrl, while the
 * client's URL stream feeds back into setUrl, and the checks in setUrl stop that loop from
 * repeating. Setup happens in onCreateView, which ends by asking the view model to authenticate
 * and load. onDestroyView disposes the subscriptions, detaches the bridge and drops the view
 * references.
 */
package com.seldezo.ui.webview

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.dialogs.BackHandler
import app.language.TextFormatter
import com.ibnux.banten.R
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Wraps WebView and delivers its functionality.
 */
@AndroidEntryPoint
abstract class WebViewFragment : WebViewBaseFragment(), BackHandler {

    @javax.inject.Inject
    lateinit var webViewClient: BaseWebViewClient

    @javax.inject.Inject
    lateinit var webChromeClient: WebChromeClient

    @javax.inject.Inject
    lateinit var webviewInterface: WebViewBridge

    @javax.inject.Inject
    lateinit var languageManager: TextFormatter

    /**
     * The correct override must promote correctly injected implementation of [WebViewViewModel].
     */
    protected abstract val viewModel: WebViewViewModel
    private var webView: WebView? = null
    private var progressView: View? = null
    private var disposables: CompositeDisposable? = null

    /**
     * Consumes Back only when the WebView has history to go back to; otherwise it returns false so
     * the host can handle it.
     */
    override fun onBackPressed(): Boolean {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return false
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // crash protection
        val view: View = try {
            inflater.inflate(R.layout.fragment_webview, container, false)
        } catch (throwable: Throwable) {
            // If inflation fails, the fragment logs the error, shows a toast, finishes the
            // activity and returns a blank View, so none of the setup below runs.
            viewModel.logError(throwable)
            webviewInterface.showToastMessage(languageManager.lookupString("toast_webview_missing_error"))
            activity?.finish()
            return View(activity)
        }
        val wv = view.findViewById<WebView>(R.id.web_view)
        webView = wv
        wv.setBackgroundColor(Color.TRANSPARENT)
        progressView = view.findViewById(R.id.progress)
        wv.webViewClient = webViewClient
        wv.webChromeClient = webChromeClient
        val settings = wv.settings
        settings.setJavaScriptEnabled(true)
        settings.setDomStorageEnabled(true)
        settings.setDatabaseEnabled(true)
        // The bridge is exposed to page JavaScript under the simple class name of the injected
        // implementation.
        wv.addJavascriptInterface(webviewInterface, webviewInterface.javaClass.simpleName)

        fun onUrlChanged(url: String) {
            viewModel.setUrl(url)
        }

        fun onLoadingChanged(loading: Boolean) {
            progressView?.setVisibility(if (loading) View.VISIBLE else View.GONE)
            webView?.setVerticalScrollBarEnabled(!loading)
            webView?.setHorizontalScrollBarEnabled(!loading)
        }
        // A value delivered again, such as setUrl re-setting the same URL after an empty one,
        // makes this load that URL again.
        viewModel.urlData.observe(viewLifecycleOwner) { url ->
            webView?.loadUrl(url)
        }
        viewModel.loadingData.observe(viewLifecycleOwner) { loading ->
            onLoadingChanged(loading)
        }
        // When getting the token fails, errorVisibleData turns true and the page is reloaded.
        viewModel.errorVisibleData.observe(viewLifecycleOwner) { error ->
            if (error) webView?.reload()
        }
        viewModel.errorData.observe(viewLifecycleOwner) { message ->
            message?.let { webviewInterface.showToastMessage(it) }
        }
        // Both subscriptions are kept so that onDestroyView can dispose them.
        disposables = CompositeDisposable(
            webViewClient.urlUpdates.subscribe { url -> onUrlChanged(url) },
            // the first loaded page drops the blank page history
            webViewClient.loadingState.subscribe { webView?.clearHistory() },
        )
        // The bridge gets the view model before the first load is requested; detach in
        // onDestroyView undoes this.
        webviewInterface.attachToViewModel(viewModel)
        viewModel.loadWebView()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables?.dispose()
        webviewInterface.detach()
        webView = null
        progressView = null
    }

}
