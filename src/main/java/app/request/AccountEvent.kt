/*
 * Event with code 23 that wraps the given account in a new AccountModel.
 */
package app.request

import accounts.Account2
import app.account.AccountModel
import events.Event

class AccountEvent(account: Account2) : Event(23) {
    val accountModel: AccountModel = AccountModel(account)
}
