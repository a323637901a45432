package app.dialogs

import android.content.Intent
import app.ui.SignInState
import l9.y_2

/**
 * Gives the active alert, the pending one, and intents to launch.
 */
interface AlertProvider {
    val activeAlert: ActivityAlert?
    val pendingAlert: ActivityAlert?
    val intents: Array<Intent>
    val recipientsFlow: y_2<Set<SignInState>>
}
