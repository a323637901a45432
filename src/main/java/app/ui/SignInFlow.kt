/*
 * Contract for the sign-in layer: adding, connecting, refreshing, choosing, activating and
 * removing accounts, and reporting whether it is initialized and logged in. signIn takes
 * credentials, a token and its type, an optional network URL, a service kind, flags, a login mode,
 * a sign-in context and an optional CustomizationCallback for the customization fetch result.
 */
package app.ui

import accounts.Account2
import accounts.ServiceKind
import app.signin.SignInContext

interface SignInFlow {
    fun removeAccount(account: Account2)
    fun addAccount(username: String, password: String?, token: String, tokenType: String?, customStatus: String?, serviceKind: ServiceKind?, useAuthTokens: Boolean, solo: Boolean, locked: Boolean)
    fun connectAccount(account: Account2?, token: String?, loginMode: LoginMode?, signInContext: SignInContext?)
    /**
     * onSelected receives the chosen account; onError receives an Int and a String.
     */
    fun chooseAccount(title: String, message: String, positive: String?, negative: String?, onSelected: (Account2) -> Unit, onError: (Int, String) -> Unit)
    fun refreshAccount(account: Account2, signInContext: SignInContext, token: String)
    fun setAccountActive(account: Account2, active: Boolean)
    fun isInitialized(): Boolean
    fun isLoggedIn(): Boolean
    fun signIn(username: String, password: String?, token: String, tokenType: String?, networkUrl: String?, serviceKind: ServiceKind?, useAuthTokens: Boolean, solo: Boolean, locked: Boolean, callback: CustomizationCallback?, loginMode: LoginMode?, signInContext: SignInContext?)
}
