/*
 * Turns a JSON object string into a flat map. Null or unparsable text gives an empty map, and
 * nested objects or arrays stay as org.json values.
 */
package app.core

import org.json.JSONException
import org.json.JSONObject

object JsonUtils {
    @JvmStatic
    fun parseJsonToMap(source: String?): MutableMap<String, Any> {
        val result = HashMap<String, Any>()
        val data = try { JSONObject(source ?: "{}") } catch (ignored: JSONException) { JSONObject() }
        for (key in data.keys()) {
            val value = data.opt(key)
            value ?: continue
            result[key] = value
        }
        return result
    }
}
