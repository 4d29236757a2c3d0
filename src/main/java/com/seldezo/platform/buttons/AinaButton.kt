/*
 * A Bluetooth LE PTT button variant that allows three contacts and hides key code 2. writeJson
 * marks it with "isAINA", which fromJson checks before rebuilding one, and equals and clone keep
 * it distinct from other buttons of the base class.
 */
package com.seldezo.platform.buttons

import androidx.annotation.CallSuper
import com.seldezo.client.core.Contact
import org.json.JSONException
import org.json.JSONObject

class AinaButton : BluetoothLePttButton {

    constructor(
            id: String?,
            name: String?,
            mode: Contact.Mode,
            handleInBackground: Boolean
    ) : super(id, name, mode, handleInBackground)

    override fun getContactLimit(): Int {
        return 3
    }

    override fun isDefaultSort(): Boolean {
        return true
    }

    override fun isHidden(keyCode: Int): Boolean {
        return keyCode == 2
    }

    @CallSuper
    @Throws(JSONException::class)
    override fun writeJson(json: JSONObject) {
        super.writeJson(json)
        json.put("isAINA", true)
    }

    @CallSuper
    override fun equals(obj: Any?): Boolean {
        // Also requires the other object to be an AinaButton, so a base-class button with the same
        // fields is not equal.
        return obj is AinaButton && super.equals(obj)
    }

    override fun clone(): Contact {
        // Builds the copy from the four constructor values, then hands it to copyTo.
        val clone = AinaButton(id, name, mode, handleInBackground)
        copyTo(clone)
        return clone
    }

    companion object {

        @JvmStatic
        fun fromJson(json: JSONObject): AinaButton? {
            // Returns null when "isAINA" is missing or false, or when any required field is
            // missing or mistyped or readButtonContacts throws a JSONException, since that
            // exception is swallowed.
            if (json.optBoolean("isAINA", false)) {
                try {
                    val id = json.getString("id")
                    val name = json.getString("name")
                    val mode = Contact.Mode.fromValue(json.getInt("mode"))
                    val button = AinaButton(
                            id,
                            name,
                            mode,
                            json.getBoolean("handleInBackground")
                    )
                    button.readButtonContacts(json)
                    return button
                } catch (ignored: JSONException) {
                }
            }
            return null
        }
    }
}
