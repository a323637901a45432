package account.session

import accounts.Account2

sealed class SignInType {
    object Guest : SignInType()
    object NoAccount : SignInType()
    open class AccountSelected(val account: Account2) : SignInType()
    /**
     * Subclasses AccountSelected, so is-AccountSelected checks match it too.
     */
    class NewAccount(account: Account2) : AccountSelected(account)

    class AccountSwitch(private val previousAccount: Account2, account: Account2) : AccountSelected(account)

    /**
     * Unlike AccountSelected, the account may be null.
     */
    class OptionalAccount(val account: Account2?) : SignInType()
}
