/*
 * Holds a WebView's state as LiveData and produces the page URL from an auth token. loadWebView
 * requests a token, then either builds a fresh URL or swaps the session id into the current one,
 * while setUrl records navigation reported by the page. If no token comes back, an error message
 * is set and the error is flagged for the view.
 */
package com.seldezo.ui.webview

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.language.TextFormatter
import app.ui.Logger

/**
 * Supports a web view.
 */
abstract class WebViewViewModel(
    private val authProvider: AuthTokenProvider,
    protected val logger: Logger,
    protected val languageManager: TextFormatter,
    protected val urlBuilder: UrlBuilder,
) : ViewModel(), WebViewListener {

    /**
     * Starts as "", which loadWebView reads as no current page, so the first token builds a new
     * URL.
     */
    private val mutableUrlData = MutableLiveData("")
    private val mutableLoadingData = MutableLiveData(true)
    private val mutableErrorData = MutableLiveData("")
    private val mutableErrorVisibleData = MutableLiveData(false)

    /**
     * Page URL LiveData.
     */
    val urlData: LiveData<String> = mutableUrlData

    /**
     * Loading state.
     */
    val loadingData: LiveData<Boolean> = mutableLoadingData

    /**
     * Error message.
     */
    val errorData: LiveData<String> = mutableErrorData

    /**
     * Controls error visibility.
     */
    val errorVisibleData: LiveData<Boolean> = mutableErrorVisibleData

    /**
     * An empty url does not replace a non-empty one; the current value is delivered again instead.
     */
    @MainThread
    fun setUrl(url: String) {
        if (url == mutableUrlData.value) return
        if (!mutableUrlData.value.isNullOrEmpty() && url.isEmpty()) {
            // avoid invalid url override - deliver the current value again
            mutableUrlData.value = mutableUrlData.value
            return
        }
        if (url.isEmpty()) return
        mutableUrlData.value = url
    }

    @MainThread
    override fun loadWebView() {
        mutableLoadingData.value = true
        authProvider.requestAuthToken { result ->
            val token = result.getOrNull()
            // The callback may run off the main thread, so every update inside it uses postValue.
            mutableLoadingData.postValue(false)
            if (token == null) {
                // buildUrl with an empty sid is used here only to name the target URL in the log.
                logger.info("(WEBVIEW) Failed to authenticate webview for " + urlBuilder.buildUrl(""))
                mutableErrorData.postValue(languageManager.lookupString("team_channel_creation_auth_error"))
                mutableErrorVisibleData.postValue(true)
            } else {
                val oldUrl = mutableUrlData.value
                if (oldUrl.isNullOrEmpty()) {
                    // new session
                    val url: String = urlBuilder.buildUrl(token)
                    logger.info("(WEBVIEW) Authenticated for $url, launching webview")
                    mutableUrlData.postValue(url)
                    return@requestAuthToken
                }
                // reload of the existing page
                val url: String = urlBuilder.updateUrlSession(token, oldUrl)
                logger.info("(WEBVIEW) Refreshed authentication for $url, reloading webview")
                mutableUrlData.postValue(url)
            }
        }
    }

    override fun logError(error: Throwable) {
        logger.error("(WEBVIEW) Failed to inflate a webview based fragment", error)
    }

    override fun logMessage(message: String) {
        logger.warn("(WEBVIEW) $message")
    }
}
