/*
 * Serializable lookup of an account's sign-in context and name, either possibly null.
 */
package app.chat

interface AccountProvider : java.io.Serializable {
    fun getAccountSettings(account: accounts.Account2?): app.signin.SignInContext?

    fun getAccountName(account: accounts.Account2?): String?
}
