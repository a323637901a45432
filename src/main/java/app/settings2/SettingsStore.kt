/*
 * Stores settings by name. Each typed read takes a fallback default and a SettingSource, while
 * writes and removal go by key alone. Change notice comes two ways: a SettingListener added to the
 * store, or an Action observer registered against one SettingEntry.
 */
package app.settings2

import org.json.JSONArray

interface SettingsStore {
    //get
    fun getBoolean(entryName: String, defaultValue: Boolean, source: SettingSource): Boolean
    fun getInt(entryName: String, defaultValue: Int, source: SettingSource): Int
    fun getLong(entryName: String, defaultValue: Long, source: SettingSource): Long
    fun getString(entryName: String, defaultValue: String?, source: SettingSource): String?
    fun getJsonArray(entryName: String, defaultValue: JSONArray?, source: SettingSource): JSONArray?

    //set
    fun putBoolean(key: String, value: Boolean)
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun putString(key: String, value: String?)
    fun putJsonArray(key: String, value: JSONArray?)

    //remove
    fun remove(key: String)

    //listeners
    fun addListener(listener: SettingListener)
    fun removeListener(listener: SettingListener)

    //registry
    /**
     * Drops every observer added for setting.
     */
    fun removeObservers(setting: SettingEntry<*>)

    /**
     * Differs from isSet, which is documented to report only the server config.
     */
    fun contains(entryName: String): Boolean
    /**
     * True while the server config holds entryName.
     */
    fun isSet(entryName: String): Boolean

    /**
     * Observers are filed under the SettingEntry given here. removeObserver takes the same entry
     * and Action, and removeObservers clears them all for that entry.
     */
    fun addObserver(setting: SettingEntry<*>, action: Action)
    fun removeObserver(setting: SettingEntry<*>, action: Action)
}
