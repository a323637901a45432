/*
 * Maps hardware key codes and broadcast intent actions to PTT, SOS and channel buttons, and
 * filters out repeated key presses. resolveAction turns an intent action into a key code, and
 * consumeAction decides whether that intent is taken. handleKey and dispatchKey share two per-key
 * maps: handleKey records a press and refuses a repeat, and dispatchKey clears that press.
 */
package app.buttons2

import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import app.buttons.ButtonHandler
import app.buttons.ButtonKind
import app.buttons.ContactFilter
import app.buttons.HardwareSoftButton
import app.contacts.model.Contact
import com.seldezo.ui.BaseDialog
import java.util.Locale

class PttIntentHandler : ButtonHandler {

    override fun start() {

    }

    override fun reset() {

    }

    /**
     * Both maps are keyed by key code; a value of 0 or a missing entry means no press or release
     * has been recorded.
     */
    private val lastDownTimes = HashMap<Int, Long>()
    private val lastUpTimes = HashMap<Int, Long>()


    /**
     * Only the channel keys 177 and 178 map to a button kind; any other code returns null.
     */
    override fun getButtonFor(keyCode: Int): ButtonKind? {
        return when (keyCode) {
            177 -> ButtonKind.Previous
            178 -> ButtonKind.Next
            else -> null
        }
    }

    override fun isKeyHandled(keyCode: Int): Boolean {
        // Only one code counts as handled: 142 on a model whose trimmed, lowercased name is
        // "rg360", and 1079 on any other model.
        return keyCode == if (Build.MODEL?.trim()?.lowercase(Locale.ROOT) == "rg360") 142 else 1079
    }

    override fun isRejected(keyCode: Int): Boolean {
        // 1078: PTT, 1079: SOS, 177/178: previous/next channel
        if (keyCode == 1078
                || keyCode == 1079
                || keyCode == 178
                || keyCode == 177) {
            return true
        } else if (keyCode == 142 && Build.MODEL?.trim()?.lowercase(Locale.ROOT) == "rg360") {
            return true
        }
        return false
    }

    override fun isAccepted(keyCode: Int): Boolean {
        return false
    }

    override fun isActive(): Boolean {
        return false
    }

    override fun handleKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        // The channel keys skip the press tracking and are always accepted.
        if (keyCode != 177 && keyCode != 178) {
            val lastDownTime = lastDownTimes[keyCode] ?: 0L
            // A key that is still marked down is refused, so a second down before dispatchKey
            // clears the first is dropped.
            if (lastDownTime != 0L) {
                return false
            }
            val now = SystemClock.elapsedRealtime()
            val lastUpTime = lastUpTimes[keyCode] ?: 0L
            // If the previous press began at t=1000, a new down at t=1400 is refused because
            // 1000+500 > 1400, and a down at t=1600 passes.
            if (lastUpTime != 0L && lastUpTime + 500 > now) {
                return false
            }
            lastDownTimes[keyCode] = now
        }
        return true
    }

    override fun dispatchKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        if (keyCode == 177 || keyCode == 178) {
            return false
        }
        val downTime = lastDownTimes[keyCode] ?: 0L
        // A release with no recorded press is not dispatched.
        if (downTime == 0L) {
            return false
        }
        // The press start time is stored here, so the 500 ms guard in handleKey counts from when
        // the previous press began.
        lastUpTimes[keyCode] = downTime
        lastDownTimes.remove(keyCode)
        return true
    }

    override fun dispatchAction(action: String, intent: Intent): Boolean {
        ButtonHandler.ButtonHooks.checkActionIntent(action, intent)
        return true
    }

    override fun consumeAction(action: String, intent: Intent): Boolean {
        // The PTT_BUTTON action is consumed unless its KeyEvent extra is ACTION_UP; a missing or
        // non-KeyEvent extra counts as consumed.
        if (action == "com.kodiak.intent.action.PTT_BUTTON") {
            val event = intent.extras?.get("android.intent.extra.KEY_EVENT") as? KeyEvent
            return event == null || event.action != KeyEvent.ACTION_UP
        }
        if (action == "android.intent.action.PTT.up") {
            return false
        }
        if (action == "com.kodiak.intent.action.KEYCODE_SOS") {
            // The SOS action is consumed only when the extra is the Boolean true; a missing or
            // non-Boolean extra gives false.
            return intent.extras?.get("KeyEvent.ACTION_DOWN") as? Boolean ?: false
        }
        // Any other action is consumed.
        return true
    }

    /**
     * All three PTT actions resolve to 1078, so they share one entry in the press maps; unknown
     * actions give -1.
     */
    override fun resolveAction(action: String, intent: Intent): Int {
        return when (action) {
            "android.intent.action.PTT.down", "android.intent.action.PTT.up", "com.kodiak.intent.action.PTT_BUTTON" -> 1078
            "com.kodiak.intent.action.KEYCODE_SOS" ->
                // this SOS action is only mapped on the RG360
                if (Build.MODEL?.trim()?.lowercase(Locale.ROOT) == "rg360")
                    142
                else
                    -1
            "com.ruggear.intent.action.PTT.CHANNEL.prev" -> 177
            "com.ruggear.intent.action.PTT.CHANNEL.next" -> 178
            "com.ruggear.intent.action.SOS" -> 1079
            else -> -1
        }
    }

    override fun setListener(contact: Contact?) {

    }

    override fun isEnabled(): Boolean {
        return false
    }

    override fun showPopup(dialog: BaseDialog, hwButtons: ArrayList<HardwareSoftButton>) {
        ButtonHandler.ButtonHooks.checkPopupButtons(dialog, hwButtons)
    }

    override fun getFilter(): ContactFilter {
        return ContactFilter.DEFAULT
    }
}
