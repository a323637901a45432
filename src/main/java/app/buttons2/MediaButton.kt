/*
 * A key-code button with origin Media whose connection status wraps the media sink's Bluetooth
 * controller. The status object is built on first access and then reused, so this instance does
 * not pick up later changes to the sink. Matching also pairs two media buttons whose priorities
 * normalize to the same key code. applyJson loads contacts into a button that has already been
 * constructed.
 */
package app.buttons2

import androidx.annotation.CallSuper
import app.buttons.ButtonBinding
import app.buttons.ButtonOrigin
import app.buttons.ChannelButton
import app.buttons.Connectable
import app.buttons.ConnectionState
import app.buttons.TalkMode
import app.chat.AppServices
import app.chat.ContactBase
import org.json.JSONObject

class MediaButton : KeyCodeButton, Connectable {
    // Constructors
    constructor(id: String?, name: String?, mode: TalkMode, background: Boolean)
    : super(id, name, mode, ButtonOrigin.Media, background)

    override fun isGroup(): Boolean = false

    override fun isEditable(): Boolean = !isActiveButton()

    override fun isCompareNameAsId(): Boolean {
        return true
    }

    override fun supportsButtons(): Boolean {
        return true
    }

    override val connectionCode: Int
        get() = super<Connectable>.connectionCode

    /**
     * The first call wraps whatever controller the sink has, which is null when there is no sink.
     * The result is stored in cachedStatus and returned on every later call.
     */
    override val connection: ConnectionState
        get() {
            val cached = cachedStatus
            if (cached != null) {
                return cached
            }

            val status = ChannelButton(AppServices.getMediaSink()?.bluetoothController)
            cachedStatus = status

            return status
        }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun matchesBinding(other: ButtonBinding?): Boolean {
        return super.matchesBinding(other) || (
            (other) is MediaButton &&
            normalizeKeyCode(priority) == normalizeKeyCode(other.priority));
    }

    @CallSuper
    override fun equals(other: Any?): Boolean {
        return (other is MediaButton) && super.equals(other)
    }

    override fun disconnect() {
    }

    override fun clone(): ContactBase {
        // The clone starts with an empty cache, so its status is built again on first access.
        val result = MediaButton(id, name, mode, handleInBackground)
        copyTo(result)
        return result
    }

    private var cachedStatus: ChannelButton? = null

    companion object {
        @JvmStatic
        fun applyJson(result: MediaButton, json: JSONObject) {
            result.readButtonContacts(json)
        }
    }
}
