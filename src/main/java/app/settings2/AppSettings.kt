package app.settings2

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Members have no default bodies, so adding or removing an entry changes every implementation.
 */
interface AppSettings {
    /**
     * One hundred three boolean entries, numbered from 1 without gaps.
     */
    val settingBoolean1: SettingEntry<Boolean>
    val settingBoolean2: SettingEntry<Boolean>
    val settingBoolean3: SettingEntry<Boolean>
    val settingBoolean4: SettingEntry<Boolean>
    val settingBoolean5: SettingEntry<Boolean>
    val settingBoolean6: SettingEntry<Boolean>
    val settingBoolean7: SettingEntry<Boolean>
    val settingBoolean8: SettingEntry<Boolean>
    val settingBoolean9: SettingEntry<Boolean>
    val settingBoolean10: SettingEntry<Boolean>
    val settingBoolean11: SettingEntry<Boolean>
    val settingBoolean12: SettingEntry<Boolean>
    val settingBoolean13: SettingEntry<Boolean>
    val settingBoolean14: SettingEntry<Boolean>
    val settingBoolean15: SettingEntry<Boolean>
    val settingBoolean16: SettingEntry<Boolean>
    val settingBoolean17: SettingEntry<Boolean>
    val settingBoolean18: SettingEntry<Boolean>
    val settingBoolean19: SettingEntry<Boolean>
    val settingBoolean20: SettingEntry<Boolean>
    val settingBoolean21: SettingEntry<Boolean>
    val settingBoolean22: SettingEntry<Boolean>
    val settingBoolean23: SettingEntry<Boolean>
    val settingBoolean24: SettingEntry<Boolean>
    val settingBoolean25: SettingEntry<Boolean>
    val settingBoolean26: SettingEntry<Boolean>
    val settingBoolean27: SettingEntry<Boolean>
    val settingBoolean28: SettingEntry<Boolean>
    val settingBoolean29: SettingEntry<Boolean>
    val settingBoolean30: SettingEntry<Boolean>
    val settingBoolean31: SettingEntry<Boolean>
    val settingBoolean32: SettingEntry<Boolean>
    val settingBoolean33: SettingEntry<Boolean>
    val settingBoolean34: SettingEntry<Boolean>
    val settingBoolean35: SettingEntry<Boolean>
    val settingBoolean36: SettingEntry<Boolean>
    val settingBoolean37: SettingEntry<Boolean>
    val settingBoolean38: SettingEntry<Boolean>
    val settingBoolean39: SettingEntry<Boolean>
    val settingBoolean40: SettingEntry<Boolean>
    val settingBoolean41: SettingEntry<Boolean>
    val settingBoolean42: SettingEntry<Boolean>
    val settingBoolean43: SettingEntry<Boolean>
    val settingBoolean44: SettingEntry<Boolean>
    val settingBoolean45: SettingEntry<Boolean>
    val settingBoolean46: SettingEntry<Boolean>
    val settingBoolean47: SettingEntry<Boolean>
    val settingBoolean48: SettingEntry<Boolean>
    val settingBoolean49: SettingEntry<Boolean>
    val settingBoolean50: SettingEntry<Boolean>
    val settingBoolean51: SettingEntry<Boolean>
    val settingBoolean52: SettingEntry<Boolean>
    val settingBoolean53: SettingEntry<Boolean>
    val settingBoolean54: SettingEntry<Boolean>
    val settingBoolean55: SettingEntry<Boolean>
    val settingBoolean56: SettingEntry<Boolean>
    val settingBoolean57: SettingEntry<Boolean>
    val settingBoolean58: SettingEntry<Boolean>
    val settingBoolean59: SettingEntry<Boolean>
    val settingBoolean60: SettingEntry<Boolean>
    val settingBoolean61: SettingEntry<Boolean>
    val settingBoolean62: SettingEntry<Boolean>
    val settingBoolean63: SettingEntry<Boolean>
    val settingBoolean64: SettingEntry<Boolean>
    val settingBoolean65: SettingEntry<Boolean>
    val settingBoolean66: SettingEntry<Boolean>
    val settingBoolean67: SettingEntry<Boolean>
    val settingBoolean68: SettingEntry<Boolean>
    val settingBoolean69: SettingEntry<Boolean>
    val settingBoolean70: SettingEntry<Boolean>
    val settingBoolean71: SettingEntry<Boolean>
    val settingBoolean72: SettingEntry<Boolean>
    val settingBoolean73: SettingEntry<Boolean>
    val settingBoolean74: SettingEntry<Boolean>
    val settingBoolean75: SettingEntry<Boolean>
    val settingBoolean76: SettingEntry<Boolean>
    val settingBoolean77: SettingEntry<Boolean>
    val settingBoolean78: SettingEntry<Boolean>
    val settingBoolean79: SettingEntry<Boolean>
    val settingBoolean80: SettingEntry<Boolean>
    val settingBoolean81: SettingEntry<Boolean>
    val settingBoolean82: SettingEntry<Boolean>
    val settingBoolean83: SettingEntry<Boolean>
    val settingBoolean84: SettingEntry<Boolean>
    val settingBoolean85: SettingEntry<Boolean>
    val settingBoolean86: SettingEntry<Boolean>
    val settingBoolean87: SettingEntry<Boolean>
    val settingBoolean88: SettingEntry<Boolean>
    val settingBoolean89: SettingEntry<Boolean>
    val settingBoolean90: SettingEntry<Boolean>
    val settingBoolean91: SettingEntry<Boolean>
    val settingBoolean92: SettingEntry<Boolean>
    val settingBoolean93: SettingEntry<Boolean>
    val settingBoolean94: SettingEntry<Boolean>
    val settingBoolean95: SettingEntry<Boolean>
    val settingBoolean96: SettingEntry<Boolean>
    val settingBoolean97: SettingEntry<Boolean>
    val settingBoolean98: SettingEntry<Boolean>
    val settingBoolean99: SettingEntry<Boolean>
    val settingBoolean100: SettingEntry<Boolean>
    val settingBoolean101: SettingEntry<Boolean>
    val settingBoolean102: SettingEntry<Boolean>
    val settingBoolean103: SettingEntry<Boolean>

    /**
     * Forty-five int entries, numbered from 1 without gaps.
     */
    val settingInt1: SettingEntry<Int>
    val settingInt2: SettingEntry<Int>
    val settingInt3: SettingEntry<Int>
    val settingInt4: SettingEntry<Int>
    val settingInt5: SettingEntry<Int>
    val settingInt6: SettingEntry<Int>
    val settingInt7: SettingEntry<Int>
    val settingInt8: SettingEntry<Int>
    val settingInt9: SettingEntry<Int>
    val settingInt10: SettingEntry<Int>
    val settingInt11: SettingEntry<Int>
    val settingInt12: SettingEntry<Int>
    val settingInt13: SettingEntry<Int>
    val settingInt14: SettingEntry<Int>
    val settingInt15: SettingEntry<Int>
    val settingInt16: SettingEntry<Int>
    val settingInt17: SettingEntry<Int>
    val settingInt18: SettingEntry<Int>
    val settingInt19: SettingEntry<Int>
    val settingInt20: SettingEntry<Int>
    val settingInt21: SettingEntry<Int>
    val settingInt22: SettingEntry<Int>
    val settingInt23: SettingEntry<Int>
    val settingInt24: SettingEntry<Int>
    val settingInt25: SettingEntry<Int>
    val settingInt26: SettingEntry<Int>
    val settingInt27: SettingEntry<Int>
    val settingInt28: SettingEntry<Int>
    val settingInt29: SettingEntry<Int>
    val settingInt30: SettingEntry<Int>
    val settingInt31: SettingEntry<Int>
    val settingInt32: SettingEntry<Int>
    val settingInt33: SettingEntry<Int>
    val settingInt34: SettingEntry<Int>
    val settingInt35: SettingEntry<Int>
    val settingInt36: SettingEntry<Int>
    val settingInt37: SettingEntry<Int>
    val settingInt38: SettingEntry<Int>
    val settingInt39: SettingEntry<Int>
    val settingInt40: SettingEntry<Int>
    val settingInt41: SettingEntry<Int>
    val settingInt42: SettingEntry<Int>
    val settingInt43: SettingEntry<Int>
    val settingInt44: SettingEntry<Int>
    val settingInt45: SettingEntry<Int>

    /**
     * Thirty-five string entries; findStringSetting looks one up by key.
     */
    val settingString1: SettingEntry<String>
    val settingString2: SettingEntry<String>
    val settingString3: SettingEntry<String>
    val settingString4: SettingEntry<String>
    val settingString5: SettingEntry<String>
    val settingString6: SettingEntry<String>
    val settingString7: SettingEntry<String>
    val settingString8: SettingEntry<String>
    val settingString9: SettingEntry<String>
    val settingString10: SettingEntry<String>
    val settingString11: SettingEntry<String>
    val settingString12: SettingEntry<String>
    val settingString13: SettingEntry<String>
    val settingString14: SettingEntry<String>
    val settingString15: SettingEntry<String>
    val settingString16: SettingEntry<String>
    val settingString17: SettingEntry<String>
    val settingString18: SettingEntry<String>
    val settingString19: SettingEntry<String>
    val settingString20: SettingEntry<String>
    val settingString21: SettingEntry<String>
    val settingString22: SettingEntry<String>
    val settingString23: SettingEntry<String>
    val settingString24: SettingEntry<String>
    val settingString25: SettingEntry<String>
    val settingString26: SettingEntry<String>
    val settingString27: SettingEntry<String>
    val settingString28: SettingEntry<String>
    val settingString29: SettingEntry<String>
    val settingString30: SettingEntry<String>
    val settingString31: SettingEntry<String>
    val settingString32: SettingEntry<String>
    val settingString33: SettingEntry<String>
    val settingString34: SettingEntry<String>
    val settingString35: SettingEntry<String>

    // looks up a string setting by its key
    fun findStringSetting(key: String?): SettingEntry<String>?

    fun store(): SettingsStore
    /**
     * Exposes the values as untyped MutableValue objects keyed by string.
     */
    fun values(): ValueMap
    fun describe(): String

    //get
    fun getBoolean(entryName: String): Boolean
    /**
     * These getters take only a name, unlike the SettingsStore ones, which also need a default and
     * a SettingSource.
     */
    fun getInt(entryName: String): Int
    /**
     * No long-typed entries are declared here, so long values go through these name-based calls.
     */
    fun getLong(entryName: String): Long
    fun getString(entryName: String): String?
    fun getJsonArray(entryName: String): JSONArray?
    fun isSet(entryName: String): Boolean

    // runtime permissions, by the name that PermissionChecker maps them to
    fun isAllowed(permission: String): Boolean
    fun isRequested(permission: String): Boolean
    fun setRequested(permission: String, requested: Boolean)

    //set
    fun putBoolean(key: String, value: Boolean)
    /**
     * putString and putJsonArray accept null; the primitive setters do not.
     */
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun putString(key: String, value: String?)
    fun putJsonArray(key: String, value: JSONArray?)

    //remove
    fun remove(key: String)

    //json
    fun importJson(json: JSONObject)
    /**
     * mergeJson accepts a null object, unlike importJson.
     */
    fun mergeJson(json: JSONObject?)

    /**
     * Only exportJson declares JSONException, which Java callers then must catch or declare.
     */
    @Throws(JSONException::class)
    fun exportJson(): JSONObject
}
