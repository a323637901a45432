package events

import accounts.Account2
import app.signin.SignInContext

/**
 * Event 1: the signed-in account changed; signIn tells how, when a sign-in caused it.
 */
class AccountChangedEvent(val account: Account2?, val signIn: SignInContext?) : Event(1)
