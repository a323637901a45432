package accounts

import app.contacts.model.ContactList
import app.controls.ChannelController
import org.json.JSONArray
import org.json.JSONObject
import app.settings2.AddressConfig

/**
 * Extends AddressConfig, so these preferences can go wherever an AddressConfig is expected.
 */
interface AccountPreferences : AddressConfig {
    fun addConversation(tag: ContactList)
    fun contains(name: String): Boolean
    fun clearAll()

    /**
     * Each typed getter takes its own fallback value. For getStrValue that fallback may itself be
     * null.
     */
    fun getBoolValue(
        key: String,
        defaultValue: Boolean,
    ): Boolean

    fun getGain(
        name: String,
        defaultGain: Int,
    ): Int

    fun getIntValue(
        key: String,
        defaultValue: Int,
    ): Int

    /**
     * May return null, whereas getRawJson's return type is always non-null.
     */
    fun getJsonArrayData(key: String): JSONArray?
    fun getJsonData(): JSONObject?
    fun getRawJson(): JSONObject

    /**
     * Lists are nullable on both read and write, so null is a storable value distinct from an
     * empty list.
     */
    fun getList(id: String): List<String>?
    fun getLongValue(key: String, defaultValue: Long): Long
    fun getStrValue(
        key: String,
        defaultValue: String?,
    ): String?

    fun getVersion(): Int

    fun getKeys(): List<String?>

    fun isLoaded(): Boolean
    fun isModified(): Boolean

    fun setBoolValue(
        key: String,
        default: Boolean,
    )

    fun storeBoolean(
        key: String,
        value: Boolean,
    )

    fun setCachedStr(value: String?)
    fun setCount(
        key: String,
        count: Int,
    )

    fun storeInt(
        key: String,
        value: Int,
    )

    fun setEntry(element: String, action: Int, enabled: Boolean)
    fun hasKey(name: String): Boolean
    fun setValue(conversationId: String)
    fun setIntValue(
        key: String,
        default: Int,
    )

    fun setJsonArray(
        key: String,
        name: JSONArray?,
    )

    fun setJsonData(config: JSONObject?)

    fun setList(
        key: String,
        values: List<String>?,
    )

    fun setLongValue(
        key: String,
        default: Long,
    )

    fun setTimestamp(ts: Long)

    fun unused(): Boolean
    /**
     * val is a Kotlin keyword, so this parameter name needs backticks.
     */
    fun setStrValue(
        key: String,
        `val`: String?,
    )

    fun getToken(): String?
    fun unsubscribe(enabled: String)
    fun setToken(value: String)
    fun setUpgradeNeeded()
    fun applyResult(
        enabled: Long,
        disabled: Long,
    ): Boolean

    fun updateBounds(
        enabled: String,
        min: Int,
        max: Int,
        speed: Long,
        digit: Long,
    )

    /**
     * Takes the same arguments as setMessageState, but reports a result through the Boolean.
     */
    fun updateState(
        contactName: String,
        contactChannel: Boolean,
        messageTs: Long,
        messageType: Int,
    ): Boolean

    fun setMessageState(
        name: String,
        channel: Boolean,
        ts: Long,
        type: Int,
    )

    fun pendingCount(value: Int)
    fun deleteKey(key: String)
    fun load(contactList: ContactList)
    fun update(contactList: ContactList)
    fun reset()
    /**
     * Unlike the setters, persisting reports success or failure as a Boolean.
     */
    fun persist(): Boolean
    fun refresh(
        contactList: ContactList,
        flag: Boolean,
        disabled: ChannelController,
    )
}
