package com.seldezo.plugins

import accounts.Account2
import app.core2.AppState
import app.signin.SignInContext
import app.signin.SignInMethod
import app.ui.AppGlobals

/**
 * Makes an account the active one for a plug-in (the universal APK import): offline only stores
 * the choice, otherwise the client also signs the account in.
 */
class AccountSwitcher {
    fun activate(account: Account2, offline: Boolean) {
        AppGlobals.session?.setActiveAccount(account)
        if (!offline) {
            AppState.getClient()?.bindAccount(account, SignInContext(SignInMethod.ACCOUNT_SWITCH))
        }
    }
}
