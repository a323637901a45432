package webex

import accounts.Account2
import android.webkit.JavascriptInterface
import androidx.lifecycle.LiveData

/**
 * JavaScript interface to the WebView for the Webex web transport authentication process.
 * Used to receive tokens for Webex authentication/login process from JavaScript running in the webview for the web transport
 */
interface WebexAuthBridge {
    /** Gets the value of the `account` field. */
    val account: LiveData<Account2?>

    /** Gets the value of the `error` field. */
    val error: LiveData<WebexAuthError>

    /** Processes the tokens JSON. If everything is valid, sets [account]'s value to hold the new account details. Otherwise sets [error]'s value to indicate an error. */
    @JavascriptInterface
    fun getTokens(json: String?)

    /** Immediately sets [account] and [error] to their "no data" state. */
    fun reset()
}
