package app.history2

import org.json.JSONObject

// Replaces the legacy boolean `history` key with `historyRetention` (-2 when it was enabled, else 0) unless one is already set.
class LegacyHistoryConverter(private val json: JSONObject) {

    /**
     * Returns true only when the legacy key existed; it is removed even if historyRetention is
     * already set and kept.
     */
    fun convert(): Boolean {
        if (!json.has("history")) {
            return false
        }
        val historyEnabled = json.optBoolean("history", true)
        json.remove("history")
        if (!json.has("historyRetention")) {
            json.put("historyRetention", if (historyEnabled) -2 else 0)
        }
        return true
    }
}
