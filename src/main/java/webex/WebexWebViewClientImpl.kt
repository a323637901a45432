/*
 * Drives the Webex login WebView and reports its state through loading and error. onPageStarted
 * keeps a weak reference to the WebView. For the first page of a flow it also sets loading and
 * starts a 15-second timeout. onPageFinished ends that state, then counts idbroker page loads to
 * decide when to focus a field and show the keyboard. Load failures and the timeout set error and
 * load about:blank, which both page callbacks treat as no page.
 */
package webex

import android.graphics.Bitmap
import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.annotation.RequiresApi
import androidx.lifecycle.MutableLiveData
import app.ui.Logger
import com.seldezo.ui.KeyboardUtils
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WebexWebViewClientImpl(private val logger: Logger) : WebexWebViewClient() {
    /**
     * Only the weak reference is cleared, not the field. Afterwards onPageStarted captures no new
     * view, and every step that needs the WebView does nothing.
     */
    override fun release() {
        cancelTimeoutJob()
        resetFocus()
        webView?.clear()
    }

    override fun reset() {
        // Emptying currentUrl makes the next real page count as a first page again, so it restarts
        // the loading state and the timeout.
        currentUrl = ""
        loadingData.value = false
        errorData.value = WebexAuthError.NoError
        cancelTimeoutJob()
        resetFocus()
        resetWebView()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        val address = if ((url == null) || (url == "about:blank")) {
            ""
        } else {
            url
        }
        // Null and about:blank, which resetWebView loads, stop here without touching loading, the
        // timeout or currentUrl.
        if (address.isEmpty()) {
            view?.clearHistory()
            return
        }
        val oldUrl = currentUrl

        // The first page of the flow has finished loading
        if (oldUrl.isEmpty()) {
            // This is the first real page of the flow, so loading ends and the timeout started in
            // onPageStarted is stopped.
            view?.clearHistory()
            loadingData.value = false
            cancelTimeoutJob()
        }

        // Reset the page counter when there is no history to go back to
        if (view?.canGoBack() != true) {
            redirectCount = 0
        }

        if (oldUrl.isNotEmpty()) {
            // The lookbehind and lookahead match the text between idbroker and .webex.com in the
            // host. For idbroker.webex.com an empty match is still found. A host that fails to
            // parse becomes empty and never matches.
            val pattern = Pattern.compile("(?<=idbroker).*?(?=.webex.com)")
            val host = try {
                val url = URL(address)
                url.host
            } catch (ex: MalformedURLException) {
                logger.error("Failed to parse $address", ex)
                ""
            }
            val matcher = pattern.matcher(host)
            // Not an idbroker page
            if (!matcher.find()) {
                // Non-idbroker pages after the first only update currentUrl and leave the counter
                // and keyboard alone.
                currentUrl = address
                return
            }
        }

        focusJob?.cancel()
        focusJob = null
        // The counter goes back to 0 when the view cannot go back, and onPageStarted also zeroes
        // it for blank pages. For example, from 1 this load makes it 2 and the keyboard is
        // skipped; a further load makes it 3 and the keyboard is shown again.
        redirectCount++
        // Show the keyboard for the focused field unless this is the second page load in a row
        if (redirectCount != 2 && webView?.get()?.requestFocus() == true) {
            focusJob = scope.launch(Dispatchers.Main) {
                delay(300)
                val view = webView?.get()?.findFocus() ?: return@launch
                focusJob = null
                KeyboardUtils.focusWhenWindowReady(view)
            }
        }
        currentUrl = address
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (webView == null) {
            webView = WeakReference(view)
        }
        val newUrl = if ((url == null) || (url == "about:blank")) {
            ""
        } else {
            url
        }
        if (newUrl.isEmpty()) {
            redirectCount = 0
            return
        }

        // Start timeout timer for the first page only
        if (currentUrl.isEmpty()) {
            loadingData.value = true
            cancelTimeoutJob()
            // After 15000 ms the job clears its field and, if loading is still true, reports
            // Timeout and blanks the page. A first page that finished earlier has already
            // cancelled it.
            timeoutJob = scope.launch(Dispatchers.Main) {
                delay(15000)
                if (timeoutJob != null) {
                    timeoutJob = null
                    val loading = loadingData.value
                    if (loading != null && loading) {
                        errorData.value = WebexAuthError.Timeout
                        loadingData.value = false
                        resetWebView()
                    }
                }
            }
        }
    }

    @Deprecated(message = "Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        logger.info("Webex auth page load error $errorCode:$description ($failingUrl)")
        // resetWebView loads about:blank, which the page callbacks ignore. currentUrl is left
        // unchanged, so later pages are not treated as a new first page until reset runs.
        errorData.value = WebexAuthError.LoadError
        loadingData.value = false
        resetWebView()
        cancelTimeoutJob()
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        // Errors for subresources are ignored, and only the main document fails the flow.
        if (request?.isForMainFrame != true) {
            return
        }
        val code = errorResponse?.statusCode
        val description = errorResponse?.reasonPhrase
        val url = request.url?.toString()
        logger.info("Webex auth page http error $code:$description ($url)")
        errorData.value = WebexAuthError.LoadError
        loadingData.value = false
        resetWebView()
        cancelTimeoutJob()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame != true) {
            return
        }
        // A missing error object is logged with code 0. The older callback then makes the state
        // changes.
        val code = error?.errorCode ?: 0
        val description = error?.description?.toString()
        val url = request.url?.toString()
        onReceivedError(view, code, description, url)
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = shouldOverrideUrlLoading(view, request?.url?.toString())

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        shouldOverrideUrlLoading(view, url)
    }

    /** A weak reference to the WebView associated with this client, to make sure we don't leak the activity. */
    private var webView: WeakReference<WebView?>? = null

    /**
     * Launched jobs switch to Dispatchers.Main, where WebViewClient callbacks also run, so the
     * LiveData setters and fields are only touched from the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val loadingData = MutableLiveData(false)
    private val errorData = MutableLiveData(WebexAuthError.NoError)
    override val error = errorData
    override val loading = loadingData
    private var currentUrl = ""
    private var timeoutJob: Job? = null
    private var redirectCount = 0
    private var focusJob: Job? = null

    private fun cancelTimeoutJob() {
        timeoutJob?.cancel()
        timeoutJob = null
    }

    private fun resetFocus() {
        focusJob?.cancel()
        focusJob = null
        KeyboardUtils.hideViewKeyboard(webView?.get()?.findFocus())
    }

    private fun resetWebView() {
        val view = webView?.get() ?: return
        view.loadUrl("about:blank")
        view.clearHistory()
    }
}
