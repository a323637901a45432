/*
 * Runs one action, picked by kind, on target, which must have the type that kind expects or the
 * cast fails. Kind 0 checks the SessionManager's address book, kinds 1 and 2 post a runnable onto
 * the activity's UI thread, and any other kind flushes the MessageStore's pending items.
 */
package app.chat

import com.seldezo.ui.MainActivity
import com.seldezo.ui.ProfileActivity
import com.seldezo.ui.UiActionRunnable2
import app.messages.MessageStore

class MainThreadRunnable(val target: kotlin.Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as SessionManager).checkAddressBook()
            1 -> {
                val activity = target as MainActivity
                activity.runOnUiThread(
                    UiActionRunnable2(
                        activity,
                        1
                    )
                )
            }
            2 -> {
                val activity = target as ProfileActivity
                activity.runOnUiThread(com.google.firebase.messaging.n_2(activity, 1))
            }
            else -> (target as MessageStore).flushPending()
        }
    }
}
