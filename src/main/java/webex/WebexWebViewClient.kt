package webex

import android.webkit.WebViewClient
import androidx.lifecycle.LiveData

/**
 * WebView client that controls behavior of Webex web transport authentication process
 */
abstract class WebexWebViewClient : WebViewClient() {
    /** Immediately cancels all pending work inside the client and cleans up to avoid leaking resources. */
    abstract fun release()

    /** Immediately cancels all pending work inside the client and prepares it to start a fresh login flow. */
    abstract fun reset()

    /** Gets whether the WebView associated with this client is currently loading. */
    abstract val loading: LiveData<Boolean>

    /** Gets whether the WebView associated with this encountered the specified error. */
    abstract val error: LiveData<WebexAuthError>
}
