/*
 * Supplies list text for an account: a blocked account shows its contact list's non-empty status
 * text, otherwise the profile hash, else the username.
 */
package app.account

import accounts.Account2
import contacts.ContactList
import app.core2.ImageUtils
import app.ui.NamedItem

class AccountDisplayName(private val account: Account2, private val contactList: ContactList?) : NamedItem {
    override val text: CharSequence? get() {
        if (account.isBlocked()) {
            if (contactList?.statusText.isNullOrEmpty().not()) {
                return contactList?.statusText
            }
        }
        // An empty hash becomes null here, so the username is used instead.
        val profileAlias = ImageUtils.emptyToNull(account.getProfile().hash)
        return profileAlias ?: account.getUsername()
    }
}
