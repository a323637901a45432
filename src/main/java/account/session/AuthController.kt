package account.session

import accounts.Account2
import accounts.ServiceKind
import app.signin.SignInContext
import app.ui.CustomizationCallback
import app.ui.LoginMode

/**
 * Sign-in contract. Only the three flags are non-null in signIn; every credential, host, context
 * and callback argument may be null.
 */
interface AuthController {
    fun signIn(
        user: String?,
        password: String?,
        token: String?,
        host: String?,
        state: String?,
        shift: ServiceKind?,
        account: Boolean,
        classic: Boolean,
        force: Boolean,
        callback: CustomizationCallback?,
        cachedOnly: LoginMode?,
        session: SignInContext?,
    )

    fun clearCredentials()
    fun onDestroy()
    fun onResume()
    fun onSignOut()
    fun status2(): Int
    fun postWithMode(task: Runnable?, mode: AuthMode)
    fun onAccountSelected(account: Account2?, activity: SignInContext?, params: SessionConfig?)
    /**
     * Unlike onAccountSelected, the account here is required.
     */
    fun bindAccount(account: Account2, activity: SignInContext?)

    fun isAvailable(): Boolean
    fun isCancelled(): Boolean
    fun isSignedIn(): Boolean

    fun showMessage(message: String)
}
