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
     * Each typed getter takes its own fallback value. For getString that fallback may itself be
     * null.
     */
    fun getBoolean(
        key: String,
        defaultValue: Boolean,
    ): Boolean

    /**
     * The account's recents switch ("recents"), on unless turned off.
     */
    fun isEnabled(): Boolean = getBoolean("recents", true)

    fun getGain(
        name: String,
        defaultGain: Int,
    ): Int

    fun getInt(
        key: String,
        defaultValue: Int,
    ): Int

    /**
     * May return null, whereas getJson's return type is always non-null.
     */
    fun getJsonArray(key: String): JSONArray?
    fun getJsonObject(): JSONObject?
    fun getJson(): JSONObject

    /**
     * Lists are nullable on both read and write, so null is a storable value distinct from an
     * empty list.
     */
    fun getConversationIds(id: String): List<String>?
    fun getLong(key: String, defaultValue: Long): Long
    fun getString(
        key: String,
        defaultValue: String?,
    ): String?

    fun getVersion(): Int

    fun getStringKeys(): List<String>

    fun isPersisted(): Boolean
    fun isDirty(): Boolean

    fun setFlag(
        key: String,
        default: Boolean,
    )

    fun setBoolean(
        key: String,
        value: Boolean,
    )

    fun setCachedString(value: String)
    fun setCount(
        key: String,
        count: Int,
    )

    fun setInt(
        key: String,
        value: Int,
    )

    /** The server itself ends an older session of the account when a new one subscribes. */
    fun isServerKickEnabled(): Boolean = getBoolean("serverKick", false)

    /** The largest packet (bytes) the server takes, as the last subscribe gave it ("mps"). */
    fun setAudioPacketSize(size: Int) = setInt("maxPacketSize", size)

    fun setEntry(element: String, action: Int, enabled: Boolean)
    fun hasKey(name: String): Boolean
    fun removeKey(conversationId: String)
    fun setIntValue(
        key: String,
        default: Int,
    )

    fun setJsonArray(
        key: String,
        name: JSONArray?,
    )

    fun setJson(config: JSONObject?)

    fun setStringList(
        key: String,
        values: List<String>?,
    )

    fun setLong(
        key: String,
        default: Long,
    )

    fun setLongValue(ts: Long)

    fun hasPending(): Boolean
    /**
     * val is a Kotlin keyword, so this parameter name needs backticks.
     */
    fun setString(
        key: String,
        `val`: String?,
    )

    fun getSelectedId(): String?
    fun clearKey(enabled: String)
    fun setToken(value: String?)
    fun isUpgradeNeeded(): Boolean
    fun applyFlags(
        enabled: Long,
        disabled: Long,
    ): Boolean

    fun setRange(
        enabled: String,
        min: Int,
        max: Int,
        speed: Long,
        digit: Long,
    )

    /**
     * Takes the same arguments as updateState, but reports a result through the Boolean.
     */
    fun shouldNotify(
        contactName: String,
        contactChannel: Boolean,
        messageTs: Long,
        messageType: Int,
    ): Boolean

    fun updateState(
        name: String,
        channel: Boolean,
        ts: Long,
        type: Int,
    )

    fun setVersion(value: Int)
    fun deleteKey(key: String)
    fun setActiveConversation(contactList: ContactList)
    fun removeConversation(contactList: ContactList)
    fun reset()
    fun save()
    /** The device powers off: the preferences are written out first. */
    fun onPowerOff() = save()
    fun loadConversation(
        contactList: ContactList,
        flag: Boolean,
        disabled: ChannelController,
    )
}
