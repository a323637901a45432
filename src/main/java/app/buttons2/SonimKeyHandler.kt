/*
 * Adapts hardware PTT and SOS keys and their broadcast intents to the shared button handler,
 * picking key codes from the lowercased device model. It also drives three navigation-bar soft-key
 * labels while a popup is shown. handleKey and dispatchKey share a per-key press timestamp map.
 * showPopup stores labels and callbacks per position and attaches listeners that route popup keys
 * to onSoftKeyCode, clear everything on dismiss and rebroadcast labels on show.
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
import app.core2.AppState
import app.sonim.SonimSdkConnection
import app.ui.AppGlobals
import com.seldezo.ui.BaseDialog
import java.util.Locale

class SonimKeyHandler: ButtonHandler {
    override fun isEnabled(): Boolean = false

    override fun setListener(contact: Contact?) {
        // Do nothing
    }

    override fun getFilter(): ContactFilter = ContactFilter.DEFAULT

    override fun getButtonFor(keyCode: Int): ButtonKind? = null

    override fun isActive(): Boolean = getSonimModel() == "xp3900"

    override fun isKeyHandled(keyCode: Int): Boolean {
        return keyCode == getSonimSosKeyCode()
    }

    override fun isAccepted(keyCode: Int): Boolean {
        return getSonimModel() == "xp3900" &&
                (keyCode == KeyEvent.KEYCODE_MENU || keyCode == 294 || keyCode == 295)
    }

    override fun reset() {
        // Do nothing
    }

    /**
     * Any Throwable from building or connecting is logged and swallowed, so start never throws.
     */
    override fun start() {
        try {
            SonimSdkConnection(AppGlobals.appContext, AppGlobals.logSink).connect()
        } catch (ex: Throwable) {
            AppGlobals.logSink.error("(SONIM) Failed to open the SDK connection", ex)
        }
    }

    override fun consumeAction(action: String, intent: Intent) = when (action) {
        "com.sonim.intent.action.SOS_KEY_DOWN", "com.sonim.intent.action.PTT_KEY_DOWN" -> true
        "com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY", "com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY",
        "com.kyocera.android.intent.action.PTT_BUTTON", "com.kodiak.intent.action.PTT_BUTTON" -> {
            // A missing extra, or one that is not a KeyEvent, gives false; only ACTION_DOWN events
            // are consumed.
            val event = (intent.extras?.get("android.intent.extra.KEY_EVENT") as? KeyEvent)
            if (event != null) {
                event.action == KeyEvent.ACTION_DOWN
            } else {
                false
            }
        }
        else -> false
    }

    override fun isRejected(keyCode: Int): Boolean {
        return isAccepted(keyCode) || keyCode == getSonimPttKeyCode() || keyCode == getSonimSosKeyCode()
    }

    /**
     * Accepted keys skip debouncing. Example: a press at 1000 returns true; one at 1300 returns
     * false (1000+500 > 1300) and moves the stamp to 1300, so repeats keep failing until a 500 ms
     * gap.
     */
    override fun handleKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        if (isAccepted(keyCode)) {
            return false
        }
        val now = SystemClock.elapsedRealtime()
        val handle = lastPressTimes[keyCode] ?: 0L
        lastPressTimes[keyCode] = now
        return handle == 0L || (handle + 500L <= now)
    }

    override fun dispatchKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        if (isAccepted(keyCode)) {
            return false
        } else {
            lastPressTimes.remove(keyCode)
            return true
        }
    }

    override fun dispatchAction(action: String, intent: Intent): Boolean {
        // The first two actions fall through to the KeyEvent handling below; all other actions
        // return from inside the when.
        when (action) {
            "com.kyocera.android.intent.action.PTT_BUTTON", "com.kodiak.intent.action.PTT_BUTTON" -> {
                // Handled below
            }
            "com.sonim.intent.action.PTT_KEY_UP", "com.sonim.intent.action.PTT_KEY_DOWN" -> {
                // Once the flag is set, PTT_KEY intents are refused on every model except the one
                // isActive accepts.
                if (getSonimModel() != "xp3900" && AppState.getConfig().getBoolean("ignoreSonimPttButton")) {
                    AppGlobals.logSink.warn("(SONIM) Skip sonim ptt intent")
                    return false
                }
                return true
            }
            else -> {
                return true
            }
        }

        val keyEvent = (intent.extras?.get("android.intent.extra.KEY_EVENT") as? KeyEvent)
        if (keyEvent != null && getSonimModel() != "xp3900") {
            val config = AppState.getConfig()
            // The flag is written before any lookup, so this block runs once per config value,
            // even if the lookup below finds no button and returns false.
            if (!config.getBoolean("ignoreSonimPttButton")) {
                config.putBoolean("ignoreSonimPttButton", true)
                AppGlobals.logSink.warn("(SONIM) Switched to kodiak ptt intents")
                val pttButtons = AppState.getPttButtons()
                // Looks up the button for key action -1, and separately one for the intent's key
                // code, handing each one found to isButtonPressed.
                val pttButton = pttButtons.findKeyAction(-1) ?: return false
                pttButtons.isButtonPressed(pttButton)
                val key = pttButtons.findKeyAction(keyEvent.keyCode)
                if (key != null) {
                    pttButtons.isButtonPressed(key)
                }
                // Keeps the found button's id, mode, background flag and contacts but uses the
                // intent's key code as the key string, then passes the copy to isButtonActive.
                val copyButton = HardwareButton(
                    pttButton.id,
                    keyEvent.keyCode.toString(),
                    pttButton.getMode(),
                    pttButton.isHandleInBackground()
                )
                copyButton.setButtonContacts(pttButton.getButtonContacts())
                pttButtons.isButtonActive(copyButton)
                AppGlobals.logSink.warn("(SONIM) Replaced sonim ptt button with a kodiak button")
                return false
            }
        }
        return true
    }

    override fun showPopup(popupDialog: BaseDialog, buttons: ArrayList<HardwareSoftButton>) {
        buttons.forEach {
            // Buttons whose buttonType is not 1, 2 or 3 match no position and are skipped.
            val location = SonimKeyHandler.SoftKeyPosition.values().find { n -> n.id == it.buttonType }
            if (location != null) {
                broadcastSoftKeyLabel(location, it.buttonText)
                softKeyLabels[location] = it.buttonText
                softKeyCallbacks[location] = it.clickListener
            }
        }
        // Labels are broadcast and stored even without a dialog; only the listeners need one.
        if (popupDialog.getDialog() != null) {
            popupDialog.addKeyListener(keyListener)
            popupDialog.addDismissListener(dismissListener)
            popupDialog.addShowCallback(restoreAction)
        }
    }

    override fun resolveAction(action: String, intent: Intent) = when (action) {
        "com.kyocera.android.intent.action.PTT_BUTTON", "com.kodiak.intent.action.PTT_BUTTON",
        "com.sonim.intent.action.PTT_KEY_DOWN", "com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY",
        "com.sonim.intent.action.PTT_KEY_UP" -> {
           val keyEvent = intent.extras?.get("android.intent.extra.KEY_EVENT") as? KeyEvent
            keyEvent?.keyCode ?: getSonimPttKeyCode()
        }
        "com.sonim.intent.action.SOS_KEY_DOWN", "com.sonim.intent.action.SOS_KEY_UP",
        "com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY" -> getSonimSosKeyCode()
        else -> -1
    }

    /**
     * Runs the stored callback for the matching soft key and returns true whenever a position
     * matched, even if no callback is stored; the key event's action is not checked.
     */
    fun onSoftKeyCode(keyCode: Int): Boolean {
        val position = SonimKeyHandler.SoftKeyPosition.values().find { it.keycode.keyCode == keyCode }
        if (position != null) {
            softKeyCallbacks[position]?.invoke()
        }
        return position != null
    }

    /**
     * Passing null broadcasts an empty label, which blanks all three positions, including ones
     * that never had a label.
     */
    fun clearSoftKeys() {
        softKeyLabels.clear()
        softKeyCallbacks.clear()
        broadcastSoftKeyLabel(SonimKeyHandler.SoftKeyPosition.LEFT, null)
        broadcastSoftKeyLabel(SonimKeyHandler.SoftKeyPosition.CENTER, null)
        broadcastSoftKeyLabel(SonimKeyHandler.SoftKeyPosition.RIGHT, null)
    }

    fun restoreSoftKeys() {
        softKeyLabels.entries.forEach{
            broadcastSoftKeyLabel(it.key, it.value)
        }
    }

    /**
     * A null model becomes ""; Locale.ROOT keeps lowercasing independent of the device locale.
     * Example: " ABC " becomes "abc", which matches no case below, giving PTT 223 and SOS 284.
     */
    private fun getSonimModel(): String = (Build.MODEL ?: "").trim().lowercase(Locale.ROOT)

    private fun getSonimPttKeyCode(): Int = when (getSonimModel()) {
        "xp3800" -> 286
        "xp8800" -> 228
        "xp3900" -> 289
        else -> 223
    }

    private fun getSonimSosKeyCode(): Int = when (getSonimModel()) {
        "xp5800" -> 285
        "xp6700" -> 224
        "xp3900" -> 291
        else -> 284
    }

    private fun broadcastSoftKeyLabel(position: SonimKeyHandler.SoftKeyPosition, label: String?) {
        val intent = Intent("android.intent.action.CHANGE_NAV_BAR")
        // The extra's key is the position label, such as "left", and its value is the text, with
        // null sent as "".
        intent.putExtra(position.label, label ?: "")
        AppGlobals.appContext.sendBroadcast(intent)
    }

    private val lastPressTimes = HashMap<Int, Long>()

    /**
     * Callbacks and labels are keyed by position, filled by showPopup and emptied by
     * clearSoftKeys.
     */
    private val softKeyCallbacks = HashMap<SonimKeyHandler.SoftKeyPosition, (() -> Unit)?>()

    private val softKeyLabels = HashMap<SonimKeyHandler.SoftKeyPosition, String?>()

    private val keyListener by lazy { PopupKeyListener(this) }

    private val dismissListener by lazy { PopupDismissListener(this) }

    private val restoreAction by lazy { SoftKeyRestoreAction(this) }

    companion object

    /**
     * keyCodeFromString returns KEYCODE_UNKNOWN for names the platform doesn't know; if all three
     * names are unknown they share that code, and a keyCode of KEYCODE_UNKNOWN then matches LEFT
     * first.
     */
    private enum class SoftKeyKeycode constructor(val keyCode: Int) {
        LEFT(KeyEvent.keyCodeFromString("KEYCODE_LSK")),
        CENTER(KeyEvent.keyCodeFromString("KEYCODE_CSK")),
        RIGHT(KeyEvent.keyCodeFromString("KEYCODE_RSK"))
    }

    private enum class SoftKeyPosition(val label: String, val id: Int, val keycode: SonimKeyHandler.SoftKeyKeycode) {
        LEFT("left", 1, SonimKeyHandler.SoftKeyKeycode.LEFT),
        CENTER("center", 2, SonimKeyHandler.SoftKeyKeycode.CENTER),
        RIGHT("right", 3, SonimKeyHandler.SoftKeyKeycode.RIGHT)
    }
}
