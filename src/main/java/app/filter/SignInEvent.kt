/*
 * Event under code 173 that carries the nullable sign-in details TwoFactorPlugin listens for.
 */
package app.filter

import accounts.Account2
import events.Event
import app.signin.SignInContext
import app.ui.LoginMode

class SignInEvent(val email: String?, val signInContext: SignInContext?, val signInType: LoginMode?, val account: Account2?) : Event(173)
