/*
 * Callbacks a HistoryAccount uses to report setting and picture changes.
 */
package app.account

interface AccountListener {
    fun onAccountChanged(account: HistoryAccount)

    fun onPictureChanged(account: HistoryAccount)
}
