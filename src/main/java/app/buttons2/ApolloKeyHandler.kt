/*
 * Debounces hardware key presses per key code and maps two broadcast action strings onto fixed key
 * codes. handleKey and dispatchKey share two timestamp maps: handleKey records a press,
 * dispatchKey moves that press time into the release map, and the next handleKey checks both
 * before letting a press through. The other members return fixed answers.
 */
package app.buttons2

import android.content.Intent
import android.os.SystemClock
import app.buttons.ButtonHandler
import app.buttons.ButtonKind
import app.buttons.ContactFilter
import app.buttons.HardwareSoftButton
import app.contacts.model.Contact
import com.seldezo.ui.BaseDialog

class ApolloKeyHandler: ButtonHandler {
    override fun isEnabled(): Boolean = false

    override fun setListener(contact: Contact?) {
        // Do nothing
    }

    override fun getFilter(): ContactFilter = ContactFilter.DEFAULT

    override fun getButtonFor(keyCode: Int): ButtonKind? = null

    override fun isActive(): Boolean = false

    override fun isKeyHandled(keyCode: Int) = keyCode == 902

    override fun isAccepted(keyCode: Int) = keyCode == 0 || keyCode == 900 || keyCode == 903

    override fun reset() {
        // Do nothing
    }

    override fun start() {
        // Do nothing
    }

    /**
     * With no extras the safe call yields null, and null.equals("keyrelease") is false, so a
     * missing or any other TEXT value counts as consumed.
     */
    override fun consumeAction(action: String, intent: Intent) =
        !(intent.extras?.getString("android.intent.extra.TEXT").equals("keyrelease"))

    override fun isRejected(keyCode: Int)
        = keyCode == 901 || keyCode == 902 || keyCode == 0 || keyCode == 900 || keyCode == 903

    /**
     * Example: a first press at 1000 ms returns true; another at 1500 returns false because
     * 1000+1200 > 1500, and it overwrites the stored time, so steady repeats stay blocked until a
     * 1200 ms gap.
     */
    override fun handleKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        val now = SystemClock.elapsedRealtime()
        val pressTime = pressTimes[keyCode] ?: 0L
        val releaseTime = releaseTimes[keyCode] ?: 0L
        if (releaseTime != 0L && (releaseTime + 500L) > now) {
            return false
        }
        pressTimes[keyCode] = now
        return pressTime == 0L || (pressTime + 1200L <= now)
    }

    override fun dispatchKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        val pressTime = pressTimes[keyCode] ?: 0L
        if (pressTime == 0L) {
            return false
        }
        // Stores the press start, not the current time, so the 500 ms window in handleKey is
        // measured from when the press began.
        releaseTimes[keyCode] = pressTime
        pressTimes.remove(keyCode)
        return true
    }

    override fun dispatchAction(action: String, intent: Intent): Boolean {
        ButtonHandler.ButtonHooks.checkActionIntent(action, intent)
        return true
    }

    override fun showPopup(popupDialog: BaseDialog, buttons: ArrayList<HardwareSoftButton>) {
        ButtonHandler.ButtonHooks.checkPopupButtons(popupDialog, buttons)
    }

    override fun resolveAction(action: String, intent: Intent) = when (action) {
        "com.apollo.intent.action.PTT_BUTTON" -> 901
        "com.apollo.intent.action.PANIC_BUTTON" -> 902
        else -> -1
    }

    private val pressTimes = HashMap<Int, Long>()

    private val releaseTimes = HashMap<Int, Long>()
}
