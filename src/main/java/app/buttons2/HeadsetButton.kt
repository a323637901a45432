/*
 * A key-code button for a headset that reports its connection state through its own
 * HeadsetConnectionMonitor, which is created with each instance. fromJson rebuilds a button from
 * JSON and then loads its contacts. clone builds a fresh instance with a new monitor before copyTo
 * carries over the remaining state. Equality requires both sides to be headset buttons and to pass
 * the inherited comparison.
 */
package app.buttons2

import androidx.annotation.CallSuper
import app.buttons.ButtonOrigin
import app.buttons.Connectable
import app.buttons.ConnectionState
import app.buttons.TalkMode
import app.chat.ContactBase
import com.seldezo.pttbuttons.HeadsetConnectionMonitor
import org.json.JSONException
import org.json.JSONObject

class HeadsetButton
constructor(
    id: String?,
    name: String?,
    mode: TalkMode,
    type: ButtonOrigin,
    background: Boolean
) : KeyCodeButton(id, name, mode, type, background), Connectable {

    override val connection: ConnectionState
        get() = connectionMonitor

    override val connectionCode: Int
        get() = if (connectionMonitor.isConnected) 4 else -1

    override fun isAvailable(): Boolean {
        return true
    }

    override fun isGroup(): Boolean = false

    override fun isEditable(): Boolean = !isActiveButton()

    override fun isCompareNameAsId(): Boolean {
        return true
    }

    override fun supportsButtons(): Boolean {
        return true
    }

    @CallSuper
    override fun equals(other: Any?): Boolean {
        return (other is HeadsetButton) && super.equals(other)
    }

    override fun disconnect() {
    }

    override fun clone(): ContactBase {
        val result = HeadsetButton(id, name, mode, type, handleInBackground)
        copyTo(result)
        return result
    }

    private val connectionMonitor: HeadsetConnectionMonitor = HeadsetConnectionMonitor()

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject?): HeadsetButton? {
            if (json == null) {
                return null
            }

            try {
                // An absent or unrecognized type falls back to Headset1 instead of failing.
                val type = ButtonOrigin.byName[json.optString("type")] ?: ButtonOrigin.Headset1
                // getString, getInt and getBoolean throw JSONException when a key is missing or
                // has the wrong type, so any such field makes fromJson return null rather than a
                // partial button.
                val hs = HeadsetButton(
                    json.getString("id"),
                    json.getString("name"),
                    TalkMode.fromCode(json.getInt("mode")),
                    type,
                    json.getBoolean("handleInBackground")
                )
                hs.readButtonContacts(json)
                return hs
            } catch (je: JSONException) {
                return null
            }
        }
    }
}
