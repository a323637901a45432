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
    fun isSigningIn(): Boolean

    /** Stops a sign-in in progress; reason names who stopped it, e.g. "shift". */
    fun cancelSignIn(reason: String)
    fun signOut()

    /** Called once a work shift has ended on a shared device. */
    fun onShiftEnded()

    /** Error code of the last failed sign-in. */
    fun lastError(): Int

    fun showMessage(message: String)
}
