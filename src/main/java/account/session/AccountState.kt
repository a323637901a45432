package account.session

import accounts.Account2
import app.signin.SignInContext

/**
 * Groups the account, sign-in context and session config; any of them may be null.
 */
class AccountState(
    val account: Account2?,
    val session: SignInContext?,
    val params: SessionConfig?,
)
