/*
 * Maps hardware keys and key intents to key codes for a fixed family of device models, recognized
 * by a substring of Build.MODEL. Each per-model key getter re-reads the model and returns -1 when
 * it is not one of the six. Intents go through resolveAction for a key code, consumeAction to say
 * whether each is consumed, and dispatchAction into the ButtonHandler hooks. After start creates
 * the SDK object, setListener passes it the selected contact and reset steps it through the
 * contact-list modes.
 */
package app.buttons2

import app.core2.AppState
import android.content.Intent
import android.os.Build
import app.buttons.ButtonHandler
import app.buttons.ButtonKind
import app.buttons.ContactFilter
import app.buttons.HardwareSoftButton
import com.seldezo.ui.BaseDialog
import app.contacts.model.Contact
import app.core2.ImageUtils
import app.telo.TeloSdk
import app.ui.AppGlobals

class TeloKeyHandler : ButtonHandler {
    companion object {
        private val KNOWN_MODELS = listOf(
            "telo_m5",
            "telo_m6",
            "telo_te300",
            "telo_te390",
            "telo_te580",
            "telo_te590"
        )

        /**
         * On models in MODELS_WITH_PACKAGE_CHECK these actions count only when the intent's
         * "pkgname" extra names this app; see resolveAction.
         */
        private val CHECKED_INTENT_ACTIONS = listOf(
            "com.android.action.KEYCODE_FORWARD_NEW",
            "com.android.action.KEYCODE_BACKWARD",
            "com.android.action.KEYCODE_SURE"
        )

        private val MODELS_WITH_PACKAGE_CHECK = listOf(
            "telo_te390"
        )

        @JvmStatic
        val isKnownModel: Boolean
            get() {
                return KNOWN_MODELS.contains(modelName)
            }

        // Lower-cased device model, reduced to a known model name when it contains one
        private val modelName: String
            get() {
                // Read fresh on every access, with a null model treated as empty. A normalized
                // model containing a listed name is cut down to the first match in list order;
                // otherwise the whole string comes back and matches no branch in the getters.
                var model = ImageUtils.toLowerCaseChars((Build.MODEL ?: "").trim())
                if (model.contains("telo_m5")) {
                    model = "telo_m5"
                } else if (model.contains("telo_m6")) {
                    model = "telo_m6"
                } else if (model.contains("telo_te300")) {
                    model = "telo_te300"
                } else if (model.contains("telo_te390")) {
                    model = "telo_te390"
                } else if (model.contains("telo_te580")) {
                    model = "telo_te580"
                } else if (model.contains("telo_te590")) {
                    model = "telo_te590"
                }
                return model
            }
    }

    /**
     * Cycled by reset through keyModes; callers only see it through getFilter on the single model
     * in MODELS_WITH_PACKAGE_CHECK, while others always get DEFAULT.
     */
    private var currentKeyMode: ContactFilter
    /**
     * Null until start succeeds; each use goes through ?., so setListener and reset skip the SDK
     * before then.
     */
    private var sdk: TeloSdk? = null
    private val keyModes = arrayOf(
        ContactFilter.RECENTS,
        ContactFilter.CHANNELS,
        ContactFilter.USERS
    )

    /**
     * The first two KNOWN_MODELS share one code and the other four another; resolveAction hands
     * this out for both PTT intents.
     */
    private val pttKeyCode: Int
        private get() {
            return when (modelName) {
                "telo_m5",
                "telo_m6" -> 283
                "telo_te580",
                "telo_te590",
                "telo_te390",
                "telo_te300" -> 266
                else -> -1
            }
        }

    /**
     * One model of the larger group uses its own code, 272, instead of the 11287 shared by the
     * other three.
     */
    private val previousKeyCode: Int
        private get() {
            return when (modelName) {
                "telo_m5",
                "telo_m6" -> 284
                "telo_te580" -> 272
                "telo_te590",
                "telo_te390",
                "telo_te300" -> 11287
                else -> -1
            }
        }

    private val nextKeyCode: Int
        private get() {
            return when (modelName) {
                "telo_m5",
                "telo_m6" -> 285
                "telo_te580" -> 271
                "telo_te590",
                "telo_te390",
                "telo_te300" -> 11286
                else -> -1
            }
        }

    private val sosKeyCode: Int
        private get() {
            return when (modelName) {
                "telo_te580",
                "telo_te590",
                "telo_te390",
                "telo_te300" -> 267
                "telo_m5",
                "telo_m6" -> 281
                else -> -1
            }
        }

    /**
     * Unknown models accept nothing; 271 is the only code accepted by both groups.
     */
    override fun isAccepted(keyCode: Int): Boolean {
        when (modelName) {
            "telo_te590",
            "telo_te580",
            "telo_te390",
            "telo_te300" -> return keyCode == 272 ||
                    keyCode == 271 ||
                    keyCode == 11286 ||
                    keyCode == 11287 ||
                    keyCode == 11288
            "telo_m6",
            "telo_m5" -> return keyCode == 284 ||
                    keyCode == 285 ||
                    keyCode == 280 ||
                    keyCode == 271 ||
                    keyCode == 270
        }
        return false
    }

    /**
     * Covers every code resolveAction can return other than -1 (PTT, SOS, next, previous and
     * 11288), plus 280 on the first two models and 271 or 270 on one of them.
     */
    override fun isRejected(keyCode: Int): Boolean {
        return (keyCode == pttKeyCode ||
                keyCode == sosKeyCode ||
                keyCode == previousKeyCode ||
                keyCode == nextKeyCode ||
                keyCode == 11288 || (
                (modelName == "telo_m5" || modelName == "telo_m6") &&
                        keyCode == 280) || (
                modelName == "telo_m6" &&
                        (keyCode == 271 ||
                                keyCode == 270)
                ))
    }

    override fun isActive(): Boolean {
        return false
    }

    override fun isEnabled(): Boolean {
        return modelName == "telo_te300" ||
                modelName == "telo_te390"
    }

    override fun getFilter(): ContactFilter {
        return if (modelName == "telo_te390") currentKeyMode else ContactFilter.DEFAULT
    }

    override fun getButtonFor(keyCode: Int): ButtonKind? {
        if (keyCode == 11288) {
            return ButtonKind.ContactSwitchMode
        }
        if (keyCode == previousKeyCode) {
            return ButtonKind.Previous
        }
        return if (keyCode == nextKeyCode) {
            ButtonKind.Next
        } else null
    }

    override fun reset() {
        // Advances cyclically, RECENTS to CHANNELS to USERS and back, the modulo wrapping index 2
        // to 0; the SDK then gets the localized label for the new mode's value.
        currentKeyMode = keyModes[(keyModes.indexOf(currentKeyMode) + 1) % keyModes.size]
        sdk?.setMode(AppState.getLanguageManager().lookupString(currentKeyMode.value))
    }

    override fun dispatchKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        return true
    }

    override fun resolveAction(action: String, intent: Intent): Int {
        var isAccepted = true
        // On some models these actions are only ours when addressed to this package
        if (CHECKED_INTENT_ACTIONS.contains(action) &&
            MODELS_WITH_PACKAGE_CHECK.contains(modelName)) {
            // Missing extras or "pkgname" give null, which never equals the package name, so the
            // action is refused with -1.
            isAccepted = intent.extras?.getString("pkgname") == AppGlobals.appContext.packageName
        }
        if (!isAccepted) {
            return -1
        }
        // Up and down actions share one code, so the code alone does not say which; "KEYCODE_SURE"
        // gives 11288 on every model.
        when (action) {
            "android.intent.action.PTT.down",
            "android.intent.action.PTT.up" -> return pttKeyCode
            "android.intent.action.SOS.up",
            "android.intent.action.SOS.down",
            "android.intent.action.FUNC_LONG_PRESS" -> return sosKeyCode
            "com.android.action.KEYCODE_FORWARD_NEW" -> return nextKeyCode
            "com.android.action.KEYCODE_BACKWARD" -> return previousKeyCode
            "com.android.action.KEYCODE_SURE" -> return 11288
        }
        return -1
    }

    override fun consumeAction(action: String, intent: Intent): Boolean {
        // Down and one-shot actions return true, while the PTT and SOS up actions fall through to
        // false.
        when (action) {
            "android.intent.action.PTT.down",
            "android.intent.action.SOS.down",
            "com.android.action.KEYCODE_FORWARD_NEW",
            "com.android.action.KEYCODE_BACKWARD",
            "com.android.action.KEYCODE_SURE",
            "android.intent.action.FUNC_LONG_PRESS" -> return true
        }
        return false
    }

    override fun dispatchAction(action: String, intent: Intent): Boolean {
        ButtonHandler.ButtonHooks.checkActionIntent(action, intent)
        return true
    }

    override fun showPopup(popup: BaseDialog, hwButtons: ArrayList<HardwareSoftButton>) {
        ButtonHandler.ButtonHooks.checkPopupButtons(popup, hwButtons)
    }

    /**
     * EmergencyButton.shouldWrap asks this when a handler is present, so under this handler a
     * button not already marked emergency is wrapped only for the model's SOS code.
     */
    override fun isKeyHandled(keyCode: Int): Boolean {
        return sosKeyCode == keyCode
    }

    override fun handleKey(keyCode: Int, isBroadcast: Boolean): Boolean {
        return true
    }

    override fun setListener(contact: Contact?) {
        sdk?.setContact(contact)
    }

    override fun start() {
        try {
            // If construction throws, the error is logged and sdk keeps its earlier value, null on
            // the first call.
            sdk = TeloSdk(
                AppGlobals.appContext,
                AppState.getUiRunner(),
                AppState.getLazyContacts(),
                AppGlobals.logSink
            )
        } catch (ex: Throwable) {
            AppGlobals.logSink.error("(TELO) Failed to open the SDK connection", ex)
        }
    }

    init {
        // Starts at RECENTS, so the first reset selects CHANNELS.
        currentKeyMode = keyModes[0]
    }
}
