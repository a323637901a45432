/*
 * Hosts the web sign-in page in a WebView and mirrors the view model's state onto three views: the
 * WebView, a progress bar and an error panel. onCreateView forwards the injected JavaScript bridge
 * and web client events into the view model. It then observes the view model's URL, loading,
 * error, account and flow data and calls the companion helpers, which show or hide views from
 * those values. View references exist only between onCreateView and onDestroyView, so each helper
 * checks them for null.
 */
package app.signin2

import accounts.Account2
import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import app.settings2.AppSettings
import app.ui.Logger
import com.ibnux.banten.R
import com.seldezo.ui.signin.viewmodel.SignInViewModelWebex
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import webex.WebexAuthBridge
import webex.WebexAuthError
import webex.WebexWebViewClient

@AndroidEntryPoint
class SignInWebViewFragment: Hilt_SignInWebViewFragment() {

    @Inject
    lateinit var webViewInterface: WebexAuthBridge

    @Inject
    lateinit var webViewClient: WebexWebViewClient

    @Inject
    lateinit var logger: Logger

    @Inject
    lateinit var config: AppSettings

    /**
     * Navigates the in-page WebView back if possible. Returns `true` if handled.
     */
    fun handleBackPress(): Boolean {
        // A hidden fragment never consumes back presses.
        if (isHidden) return false
        val wv = webView ?: return false
        if (wv.canGoBack()) {
            webView?.goBack()
            return true
        }
        return false
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Started before inflation, so the view model runs even when the fallback layout is shown.
        viewModel.start()
        // Falls back to the error layout when the web view layout can't be created
        try {
            val layoutId: Int = R.layout.fragment_webview
            val view = inflater.inflate(layoutId, container, false)
            progressBar = view.findViewById(R.id.progress)

            // The error panel is optional in the layout; when found, it shows the view model's
            // message and a retry button.
            view.findViewById<View>(R.id.error)?.let { container ->
                errorView = container
                container.findViewById<TextView>(R.id.error_text)?.let { label ->
                    viewModel.getErrorMessage().observe(viewLifecycleOwner) { data ->
                        label.text = data
                    }
                }

                container.findViewById<TextView>(R.id.retry)?.let { retry ->
                    viewModel.getRetryState().observe(viewLifecycleOwner) { data ->
                        retry.text = data.first
                        // The retry state is a pair: first is the button label, second is whether
                        // it can be pressed.
                        retry.isEnabled = data.second
                    }
                    retry.setOnClickListener { _ -> viewModel.onRetryClick() }
                }
            }

            view.findViewById<WebView>(R.id.web_view)?.let { web ->
                webView = web
                web.setBackgroundColor(Color.TRANSPARENT)
                web.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    displayZoomControls = false
                    builtInZoomControls = false
                    setSupportZoom(false)
                    // Replaces the WebView's default agent with a fixed mobile browser string.
                    userAgentString = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/102.0.5005.99 Mobile Safari/537.36"

                    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                        // When booleanEntryAlias is true, forced dark is turned off; otherwise the
                        // page is forced dark.
                        val forceDark = if (config.booleanEntryAlias().value) { WebSettingsCompat.FORCE_DARK_OFF} else { WebSettingsCompat.FORCE_DARK_ON }
                        WebSettingsCompat.setForceDark(this, forceDark)
                    }

                    webViewInterface.account.observe(viewLifecycleOwner) { event ->
                        viewModel.onAccountUpdate(event)
                    }
                    webViewInterface.error.observe(viewLifecycleOwner) { error ->
                        viewModel.onErrorUpdate(error)
                    }

                    webViewClient.loading.observe(viewLifecycleOwner) { loading ->
                        viewModel.onStartUrl(loading)
                    }
                    // Inside this apply block, this is WebSettings, hence
                    // this@SignInWebViewFragment. This error skips the view model, and a null is
                    // passed on as NoError.
                    webViewClient.error.observe(viewLifecycleOwner) { error ->
                        updateErrorState(this@SignInWebViewFragment, error ?: WebexAuthError.NoError)
                    }

                    web.webViewClient = webViewClient
                    // Page scripts reach the bridge object under the name SeldezoWebView.
                    web.addJavascriptInterface(webViewInterface, "SeldezoWebView")
                }
            }

            viewModel.getUrl().observe(viewLifecycleOwner) { data ->
                loadUrl(this, data)
            }

            viewModel.getLoadingState().observe(viewLifecycleOwner) { loading ->
                updateLoading(this, loading)
            }

            viewModel.getErrorState().observe(viewLifecycleOwner) { state ->
                updateErrorState(this, state)
            }

            viewModel.getAccountState().observe(viewLifecycleOwner) { state ->
                updateSignInState(this, state)
            }

            // Any flow-state emission, whatever its value, reloads the current page.
            viewModel.getFlowState().observe(viewLifecycleOwner) {
                webView?.reload()
            }

            viewModel.refresh()
            return view
        } catch (t: Throwable) {
            logger.error("Failed to inflate the web view fragment", t)
            // The view model is told first, and then the simpler layout, which has only the
            // message, is inflated. If that fails too, an empty View is returned and the failure
            // is logged instead of rethrown.
            return try {
                viewModel.showErrorFallback()
                val view = inflater.inflate(R.layout.fragment_webview_error, container, false)
                view.findViewById<TextView>(R.id.error_text)?.let { label ->
                    viewModel.getErrorMessage().observe(viewLifecycleOwner) { data ->
                        label.text = data
                    }
                }

                view
            } catch (t: Throwable) {
                logger.error("Failed to inflate the error fragment", t)
                View(activity)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The client is released and the views are nulled, so the companion helpers do nothing
        // until a new view exists.
        webViewClient.release()
        webView = null
        progressBar = null
        errorView = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing the fragment again restarts and refreshes the view model, as onCreateView does.
        if (hidden) {
            viewModel.stop()
        } else {
            viewModel.start()
            viewModel.refresh()
        }
    }

    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    private var errorView: View? = null

    val viewModel: SignInViewModelWebex by viewModels()

    companion object {
        const val NO_FLAGS = 0

        @JvmStatic
        fun loadUrl(fragment: SignInWebViewFragment, url: String) {
            fragment.webView?.loadUrl(url)
        }

        @JvmStatic
        fun updateLoading(fragment: SignInWebViewFragment, loading: Boolean) {
            // The WebView is hidden when loading, when the error is anything but NoError (null
            // included), or when an account is set. Example: loading false, error NoError and
            // account null shows it; any one of the three hides it. Visibility is written only
            // when it changes.
            fragment.webView?.let { webView ->
                val signingIn = fragment.viewModel.accountState.value != null
                val hidden = loading || fragment.viewModel.errorState.value != WebexAuthError.NoError || signingIn
                if (webView.visibility != View.GONE && hidden) {
                    webView.visibility = View.GONE
                } else if (webView.visibility != View.VISIBLE && !hidden) {
                    webView.visibility = View.VISIBLE
                }
            }
            fragment.progressBar?.let { progress ->
                if (progress.visibility != View.VISIBLE && loading) {
                    progress.visibility = View.VISIBLE
                } else if (progress.visibility != View.GONE && !loading) {
                    progress.visibility = View.GONE
                }
            }
            // Scroll bars are off while loading.
            fragment.webView?.isVerticalScrollBarEnabled = !loading
            fragment.webView?.isHorizontalScrollBarEnabled = !loading
        }

        @JvmStatic
        fun updateErrorState(fragment: SignInWebViewFragment, errorState: WebexAuthError?) {
            // Same rule as updateLoading, but the error comes from the argument, and a null
            // loading value counts as not loading.
            fragment.webView?.let { webView ->
                val signingIn = fragment.viewModel.accountState.value != null
                val hidden = fragment.viewModel.loadingState.value == true || errorState != WebexAuthError.NoError || signingIn
                if (webView.visibility != View.GONE && hidden) {
                    webView.visibility = View.GONE
                } else if (webView.visibility != View.VISIBLE && !hidden) {
                    webView.visibility = View.VISIBLE
                }
            }
            fragment.errorView?.let { errorView ->
                val showError = errorState != WebexAuthError.NoError
                if (errorView.visibility != View.VISIBLE && showError) {
                    errorView.visibility = View.VISIBLE
                } else if (errorView.visibility != View.GONE && !showError) {
                    errorView.visibility = View.GONE
                }
            }
        }

        @JvmStatic
        fun updateSignInState(fragment: SignInWebViewFragment, account: Account2?) {
            // Same rule again, with the account argument deciding the signing-in part.
            fragment.webView?.let { webView ->
                val signingIn = account != null
                val hidden = fragment.viewModel.loadingState.value == true || fragment.viewModel.errorState.value != WebexAuthError.NoError || signingIn
                if (webView.visibility != View.GONE && hidden) {
                    webView.visibility = View.GONE
                } else if (webView.visibility != View.VISIBLE && !hidden) {
                    webView.visibility = View.VISIBLE
                }
            }
        }
    }
}
