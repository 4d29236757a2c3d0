/*
 * Describes a button by its source type and string id, and can write itself to a JSON object,
 * which may throw JSONException.
 */
package com.seldezo.pttbuttons

import org.json.JSONException
import org.json.JSONObject

interface ButtonData {
    val type: ButtonSourceType
    val id: String
    @Throws(JSONException::class) fun toJson(): JSONObject
}
