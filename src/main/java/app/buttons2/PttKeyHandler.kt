/*
 * Handles generic PTT and SOS broadcasts and keys. It reports 228 and 140 as rejected codes and
 * treats only 140 as handled. handleKey records when a key goes down in pressTimes, and
 * dispatchKey moves that time into releaseTimes, so the two calls are expected in pairs for each
 * key code. The stored time then blocks a new handleKey for 250 ms, which drops late events from a
 * long press. Intents are resolved to codes, consumed unless they carry a release, and passed on
 * to the shared ButtonHooks.
 */
package app.buttons2

import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import app.buttons.ButtonHandler
import app.buttons.ButtonKind
import app.buttons.ContactFilter
import app.buttons.HardwareSoftButton
import app.core.ServerClock
import app.contacts.model.Contact
import com.seldezo.ui.BaseDialog
import java.util.ArrayList
import java.util.HashMap

class PttKeyHandler : ButtonHandler {
    /**
     * Keyed by key code, this holds the elapsed-realtime of a press that has not yet been
     * dispatched.
     */
    private val pressTimes = HashMap<Int, Long>()

    /**
     * Keyed by key code, this holds the time that dispatchKey moved over from pressTimes.
     */
    private val releaseTimes = HashMap<Int, Long>()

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
        return keyCode == 228 || keyCode == 140
    }

    override fun isKeyHandled(keyCode: Int): Boolean {
        return keyCode == 140
    }

    override fun resolveAction(action: String, intent: Intent): Int {
        // The down and up actions of a key resolve to the same code; unknown actions give -1.
        when (action) {
            "android.intent.action.PTT.down",
            "com.kodiak.intent.action.PTT_BUTTON",
            "com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY",
            "android.intent.action.PTT.up" -> {
                return 228
            }
            "android.intent.action.SOS.down",
            "com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY",
            "android.intent.action.SOS.up" -> {
                return 140
            }
        }

        return -1
    }

    override fun consumeAction(action: String, intent: Intent): Boolean {
        when (action) {
            "android.intent.action.PTT.down",
            "android.intent.action.SOS.down" -> {
                return true
            }
            "android.intent.action.PTT.up",
            "android.intent.action.SOS.up" -> {
                return false
            }
            "com.kodiak.intent.action.PTT_BUTTON",
            "com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY" -> {
                // Everything but the release of the attached key event is consumed
                val info = intent.extras?.get(Intent.EXTRA_KEY_EVENT)
                return !(info is KeyEvent && info.action == KeyEvent.ACTION_UP)
            }
            else -> {
                return true
            }
        }
    }

    override fun dispatchAction(action: String, intent: Intent): Boolean {
        ButtonHandler.ButtonHooks.checkActionIntent(action, intent)
        return true
    }

    override fun dispatchKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        // Without a recorded press there is nothing to dispatch, so the method returns false.
        val pressTime: Long = pressTimes[keyCode] ?: 0
        if (pressTime == 0L) {
            return false
        }

        releaseTimes[keyCode] = pressTime
        pressTimes.remove(keyCode)

        return true
    }

    override fun handleKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        val time: Long = pressTimes[keyCode] ?: 0
        if (time != 0L) {
            // Reject repeated key events
            return false
        }

        // Filter out remnants of long press after an earlier press
        val offset = 250
        val rejectTime = ServerClock.NONE
        val currentTime = SystemClock.elapsedRealtime()
        val releaseTime: Long = releaseTimes[keyCode] ?: 0
        // Example: with 1000 stored, a press at 1200 is dropped because 1250 is later, while a
        // press at 1300 is accepted.
        if ((releaseTime != 0L) && ((releaseTime + offset) > currentTime)) {
            return false
        }

        pressTimes[keyCode] = currentTime
        return true
    }

    override fun showPopup(dialog: BaseDialog, buttons: ArrayList<HardwareSoftButton>) {
        ButtonHandler.ButtonHooks.checkPopupButtons(dialog, buttons)
    }

    override fun getButtonFor(keyCode: Int): ButtonKind? {
        return null
    }
}
