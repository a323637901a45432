/*
 * Stores credentials, hands out per-account preferences and reports a count.
 */
package accounts

interface AccountManager2 {
    fun setCredentials(username: String?, networkUrl: String?)
    fun getAccountPreferences(account: Account2?): AccountPreferences
    fun getCount(): Int
}
