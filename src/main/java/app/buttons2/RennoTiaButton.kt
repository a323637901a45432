package app.buttons2

import androidx.annotation.CallSuper
import app.buttons.ButtonOrigin
import app.buttons.TalkMode
import app.chat.ContactBase
import org.json.JSONObject

/**
 * A button of the vendor headset that RennoTiaController reaches through its SDK. The id is
 * "RennoTia" plus the SDK's button index; it always talks while held.
 */
class RennoTiaButton(id: String?, name: String?, background: Boolean) :
    ContactBase(id, name, TalkMode.HOLD_TO_TALK, ButtonOrigin.RennoTia, background) {

    override val label: String?
        get() = contactName

    override fun isAvailable(): Boolean = true

    override fun supportsButtons(): Boolean = true

    override fun isGroup(): Boolean = false

    override fun isCompareNameAsId(): Boolean = false

    override fun isEditable(): Boolean = true

    @CallSuper
    override fun equals(other: Any?): Boolean {
        return (other is RennoTiaButton) && super.equals(other)
    }

    override fun clone(): ContactBase {
        val result = RennoTiaButton(id, name, handleInBackground)
        copyTo(result)
        return result
    }

    fun applyJson(json: JSONObject) {
        readButtonContacts(json)
    }

    companion object {
        @JvmStatic
        fun applyJson(result: RennoTiaButton, json: JSONObject) {
            result.applyJson(json)
        }
    }
}
