/*
 * Exposes the active and pending alerts, a set of intents, and an observable stream of sets of
 * sign-in states.
 */
package app.dialogs

import android.content.Intent
import app.ui.SignInState
import io.reactivex.rxjava3.core.Observable

interface AlertProvider {
    val activeAlert: ActivityAlert?
    val pendingAlert: ActivityAlert?
    val intents: Array<Intent>
    val recipientsFlow: Observable<Set<SignInState>>
}
