/*
 * Handles Symbol L2 and R2 button broadcasts, resolving them to 104 and 105 and reporting exactly
 * those two codes as rejected. Whether an intent is consumed depends only on its attached
 * KeyEvent, not on the action string: a first down event is consumed and everything else is not.
 * No key code counts as handled, and key handling and dispatch accept all codes. Action intents
 * and popups go through the shared ButtonHooks.
 */
package app.buttons2

import android.content.Intent
import android.view.KeyEvent
import app.buttons.ButtonHandler
import app.buttons.ButtonKind
import app.buttons.ContactFilter
import app.buttons.HardwareSoftButton
import app.contacts.model.Contact
import com.seldezo.ui.BaseDialog
import java.util.ArrayList

class SymbolKeyHandler : ButtonHandler {
    override fun start() {
    }

    override fun isEnabled(): Boolean = false

    override fun getFilter(): ContactFilter = ContactFilter.DEFAULT

    override fun setListener(contact: Contact?) {
    }

    override fun reset() {
    }

    override fun isActive(): Boolean {
        return false
    }

    override fun isAccepted(keyCode: Int): Boolean {
        return false
    }

    override fun isRejected(keyCode: Int): Boolean {
        return keyCode == 104 || keyCode == 105
    }

    override fun isKeyHandled(keyCode: Int): Boolean {
        return false
    }

    override fun handleKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        return true
    }

    override fun resolveAction(action: String, intent: Intent): Int {
        // Action names are compared exactly, and any other action resolves to -1.
        when (action) {
            "com.symbol.button.L2" -> {
                return 104
            }
            "com.symbol.button.R2" -> {
                return 105
            }
        }

        return -1
    }

    override fun consumeAction(action: String, intent: Intent): Boolean {
        // The same check applies to every action, including ones that resolveAction maps to -1.
        val info = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        if (info == null) {
            return false
        }
        if (info.action != KeyEvent.ACTION_DOWN) {
            // Only handle down events
            return false
        }
        // A held key sends further down events with a rising repeat count, and only count 0
        // passes.
        if (info.repeatCount != 0) {
            // Reject repeated key events
            return false
        }

        return true
    }

    override fun dispatchAction(action: String, intent: Intent): Boolean {
        ButtonHandler.ButtonHooks.checkActionIntent(action, intent)
        return true
    }

    override fun dispatchKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        return true
    }

    override fun showPopup(dialog: BaseDialog, buttons: ArrayList<HardwareSoftButton>) {
        ButtonHandler.ButtonHooks.checkPopupButtons(dialog, buttons)
    }

    override fun getButtonFor(keyCode: Int): ButtonKind? {
        return null
    }
}
