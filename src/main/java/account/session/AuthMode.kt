package account.session

import accounts.Account2

/**
 * Migrating carries an account; SignedOut and SignedIn are singletons.
 */
sealed class AuthMode {
    class Migrating(val from: Account2) : AuthMode()
    object SignedOut : AuthMode()
    object SignedIn : AuthMode()
}
