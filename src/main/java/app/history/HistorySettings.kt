/*
 * Migrates a boolean history flag in a JSON config to the numeric historyRetention key, and
 * returns whether the flag was present.
 */
package app.history

import org.json.JSONObject

class HistorySettings(private val json: JSONObject) {
    fun migrateHistoryRetention(): Boolean {
        if (!json.has("history")) {
            return false
        }
        val wasEnabled = json.optBoolean("history", true)
        json.remove("history")
        if (!json.has("historyRetention")) {
            // A true or non-boolean flag maps to -2 and false maps to 0; an existing
            // historyRetention value is kept.
            json.put("historyRetention", if (wasEnabled) -2 else 0)
        }
        return true
    }
}
