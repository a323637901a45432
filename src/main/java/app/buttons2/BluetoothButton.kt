/*
 * Base button for devices reached through the Bluetooth serial client, built as a ContactBase with
 * the BluetoothSpp origin. The companion factory picks the subclass from the device name, both for
 * new buttons and when restoring from JSON, and clone uses it too, so copies keep their subclass.
 * Connection state and disconnect both use the SPP client from AppState with the button id.
 */
package app.buttons2

import app.core2.AppState
import android.view.KeyEvent
import androidx.annotation.CallSuper
import app.buttons.ButtonOrigin
import app.buttons.Connectable
import app.buttons.ConnectionState
import app.buttons.StatusButton
import app.buttons.TalkMode
import app.chat.ContactBase
import org.json.JSONException
import org.json.JSONObject

open class BluetoothButton(
    contactId: String?,
    contactName: String?,
    mode: TalkMode,
    handleInBackground: Boolean
) : ContactBase(contactId, contactName, mode, ButtonOrigin.BluetoothSpp, handleInBackground), Connectable {
    final override val label: String?
        get() = contactName

    final override fun isEditable(): Boolean = true

    final override fun disconnect() {
        // The connection is keyed by this button's id, the same id that connection hands
        // to StatusButton.
        AppState.getSppClient().setDeviceAddress(id)
    }

    open fun keyCodeFor(key: String?): Int {
        return KeyEvent.KEYCODE_UNKNOWN
    }

    @CallSuper
    override fun equals(other: Any?): Boolean {
        return other is BluetoothButton && super.equals(other)
    }

    /**
     * A new StatusButton is created on every read rather than kept in a field.
     */
    final override val connection: ConnectionState
        get() = StatusButton(id, AppState.getSppClient())

    final override fun isGroup(): Boolean {
        return false
    }

    final override fun isAvailable(): Boolean {
        return true
    }

    final override fun isCompareNameAsId(): Boolean {
        return false
    }

    final override fun supportsButtons(): Boolean {
        return true
    }

    final override fun clone(): ContactBase {
        val cid = contactId
        val cname = contactName
        // With both id and name present the factory rebuilds the matching subclass; if either is
        // null only the base type can be made, since create needs non-null strings.
        val copy = if (cid != null && cname != null) create(cid, cname, mode, isHandleInBackground) else BluetoothButton(
            cid,
            cname,
            mode,
            isHandleInBackground
        )
        copyTo(copy)
        return copy
    }

    companion object FACTORY {
        @JvmStatic
        fun create(id: String, name: String, mode: TalkMode, handleInBackground: Boolean): BluetoothButton {
            // Order decides the type: a name starting with "APTT" becomes AptTalkButton before the
            // exact-name check runs, and any other unmatched name gives the base class.
            return if (name.startsWith("APTT")) {
                AptTalkButton(id, name, mode, handleInBackground)
            } else if (BluSkyeButton.deviceNames.contains(name)) {
                BluSkyeButton(id, name, mode, handleInBackground)
            } else {
                BluetoothButton(
                    id,
                    name,
                    mode,
                    handleInBackground
                )
            }
        }

        @JvmStatic
        fun fromJson(json: JSONObject?): BluetoothButton? {
            try {
                var mode = TalkMode.HOLD_TO_TALK
                if (json != null) {
                    val modeCode = json.optInt("mode", mode.code)
                    // A missing "mode" falls back to HOLD_TO_TALK's own code; code 0 keeps
                    // HOLD_TO_TALK, 1 to 3 pick TOGGLE, SPECIAL or DISABLED, and any other code,
                    // such as 7, gives NONE.
                    if (modeCode != 0) {
                        mode = when (modeCode) {
                            1 -> TalkMode.TOGGLE
                            2 -> TalkMode.SPECIAL
                            3 -> TalkMode.DISABLED
                            else -> TalkMode.NONE
                        }
                    }
                    // getString and getBoolean throw JSONException when "id", "name" or
                    // "handleInBackground" is absent, and the catch turns that into null, as with
                    // a null json.
                    val button = create(
                        json.getString("id"),
                        json.getString("name"),
                        mode,
                        json.getBoolean("handleInBackground")
                    )
                    button.readButtonContacts(json)
                    return button
                }
            } catch (ignored: JSONException) {
            }
            return null
        }
    }
}
