package contact

import org.json.JSONObject

interface ContactSnapshot {
    /**
     * All fields except timestamp may be null, so readers must check.
     */
    val id: String?
    val displayName: String?
    val color: String?
    val phone: String?
    val subtitle: String?
    val timestamp: Long

    fun fromJson(json: JSONObject?)

    /**
     * Returns contact's properties as a JSON object.
     */
    fun toJson(): JSONObject
}
