/*
 * Turns the tokens JSON sent by the page's JavaScript into an account. getTokens checks the three
 * required strings and builds a token-authenticated account, which it publishes through account.
 * On any failure it publishes InvalidResponse through error instead. getTokens uses postValue
 * because JavascriptInterface calls arrive on a WebView background thread. reset sets values
 * directly, so it must run on the main thread.
 */
package webex

import accounts.Account2
import accounts.ServiceKind
import app.account.Account2 as NetworkAccount
import android.webkit.JavascriptInterface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.core2.ServerConfig
import app.ui.Customizations
import app.ui.Logger
import org.json.JSONException
import org.json.JSONObject

class WebexAuthBridgeImpl(private val logger: Logger, private val settings: Customizations) : WebexAuthBridge {
    private val accountData = MutableLiveData<Account2?>(null)
    private val errorData = MutableLiveData(WebexAuthError.NoError)

    override val account: LiveData<Account2?> = accountData
    override val error: LiveData<WebexAuthError> = errorData

    @JavascriptInterface
    override fun getTokens(json: String?) {
        val error = WebexAuthError.InvalidResponse
        if (json.isNullOrEmpty()) {
            logger.info("Webex token json is empty")
            errorData.postValue(error)
            return
        }

        try {
            val data = JSONObject(json)
            // getString throws JSONException for a missing key, and the catch below reports that
            // as the same InvalidResponse.
            val username = data.getString("username")
            var network = data.getString("network")
            val token = data.getString("lt_token")
            if (username.isNullOrEmpty() or network.isNullOrEmpty() or token.isNullOrEmpty()) {
                logger.info("Webex token json is invalid")
                errorData.postValue(error)
                return
            }

            // When ServerConfig.isShortName accepts the network, a fixed domain suffix is appended
            // before the account is built.
            if (ServerConfig.isShortName(network)) {
                network += ".corpnet.example"
            }
            val newAccount = NetworkAccount(username, null, network, settings.currentConfig)
            newAccount.setUseAuthTokens(true)
            newAccount.setTokenAndType(token, ServiceKind.Webex)
            logger.warn("Received webex token for $newAccount")
            accountData.postValue(newAccount)
        } catch (ex: JSONException) {
            logger.error("Webex token json is malformed", ex)
            errorData.postValue(error)
        }
    }

    override fun reset() {
        // A getTokens result that was posted but not yet delivered can still overwrite these
        // values after reset.
        accountData.value = null
        errorData.value = WebexAuthError.NoError
    }
}
