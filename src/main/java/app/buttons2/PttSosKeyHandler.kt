/*
 * A stateless handler for PTT and SOS broadcasts that compares action names ignoring case. PTT
 * actions resolve to 5007 and SOS actions to 5002. Both codes are reported as rejected, only 5002
 * as handled, and only the two down actions are consumed. Key handling and dispatch accept every
 * code without tracking presses, and action intents and popups go through the shared ButtonHooks.
 */
package app.buttons2

import android.content.Intent
import app.buttons.ButtonHandler
import app.buttons.ButtonKind
import app.buttons.ContactFilter
import app.buttons.HardwareSoftButton
import app.contacts.model.Contact
import com.seldezo.ui.BaseDialog
import java.util.ArrayList

class PttSosKeyHandler : ButtonHandler {
    override fun isEnabled(): Boolean = false

    override fun getFilter(): ContactFilter = ContactFilter.DEFAULT

    override fun setListener(contact: Contact?) {
    }

    override fun reset() {
    }

    override fun start() {
    }

    override fun isActive(): Boolean {
        return false
    }

    override fun isAccepted(keyCode: Int): Boolean {
        return false
    }

    override fun isRejected(keyCode: Int): Boolean {
        return (keyCode == 5007) || (keyCode == 5002)
    }

    override fun isKeyHandled(keyCode: Int): Boolean {
        return keyCode == 5002
    }

    override fun resolveAction(action: String, intent: Intent): Int {
        // Because case is ignored, "android.intent.action.ptt.DOWN", for example, also resolves to
        // 5007.
        if (action.equals("android.intent.action.PTT.down", true) ||
            action.equals("android.intent.action.PTT.up", true)) {
            return 5007
        }

        if (action.equals("android.intent.action.SOS.down", true) ||
            action.equals("android.intent.action.SOS.up", true)) {
            return 5002
        }

        return -1
    }

    override fun consumeAction(action: String, intent: Intent): Boolean {
        // Up actions, and any other action, return false.
        return action.equals("android.intent.action.PTT.down", true) ||
            action.equals("android.intent.action.SOS.down", true)
    }

    override fun dispatchAction(action: String, intent: Intent): Boolean {
        ButtonHandler.ButtonHooks.checkActionIntent(action, intent)
        return true
    }

    /**
     * Unlike the timed PTT handler, this one does no repeat or long-press filtering, so every key
     * is accepted.
     */
    override fun handleKey(keyCode: Int, isBroadcast: Boolean): Boolean {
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
