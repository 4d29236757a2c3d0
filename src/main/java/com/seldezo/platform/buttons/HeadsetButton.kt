/*
 * Key-driven PTT button for headsets. Its connection state comes from one
 * HeadsetConnectionMonitor, created with the object and kept for its lifetime. getConnection and
 * getConnectionType both read that monitor, and disconnect does nothing. fromJson rebuilds a
 * button from its stored fields and then reads its contacts.
 */
package com.seldezo.platform.buttons

import androidx.annotation.CallSuper
import com.seldezo.client.core.Contact
import com.seldezo.pttbuttons.ButtonSourceType
import com.seldezo.pttbuttons.Connection
import com.seldezo.pttbuttons.ConnectionProvider
import com.seldezo.pttbuttons.HeadsetConnectionMonitor
import org.json.JSONException
import org.json.JSONObject

open class HeadsetButton(id: String, name: String, supportedModes: Contact.Mode, type: ButtonSourceType,
                          handleInBackground: Boolean) : KeyPttButton(id, name, supportedModes, type, handleInBackground), ConnectionProvider {

    private val monitor: Connection

    init {
        monitor = HeadsetConnectionMonitor()
    }

    override fun disconnect() {
        // Not applicable
    }

    override fun getConnection(): Connection? {
        return monitor
    }

    override fun getConnectionType(): Int {
        return if (monitor.isConnected) 4 else -1
    }

    @CallSuper
    override fun equals(other: Any?): Boolean {
        return other is HeadsetButton && super.equals(other)
    }

    public override fun clone(): Contact {
        // The copy keeps this button's source type because the constructor takes the type
        // directly.
        val result = HeadsetButton(id, name, mode, type, handleInBackground)
        copyTo(result)
        return result
    }

    override fun isAvailable(): Boolean {
        return false
    }

    override fun isEnabled(): Boolean {
        return true
    }

    override fun supportsContacts(): Boolean {
        return true
    }

    override fun compareNameAsId(): Boolean {
        return true
    }

    override fun isAvailableNow(): Boolean {
        // False whenever matchesCurrentKey is true.
        return !matchesCurrentKey()
    }

    companion object {
        /**
         * Parses a button from JSON; returns null when the JSON is missing or invalid.
         */
        @JvmStatic
        fun fromJson(json: JSONObject?): HeadsetButton? {
            try {
                if (json != null) {
                    val typeString = json.optString("type")
                    // Any type string that byName does not map falls back to Headset1.
                    val sourceType = ButtonSourceType.byName.get(typeString) ?: ButtonSourceType.Headset1
                    // Unlike the SPP parser, mode is required here: getInt throws when it is
                    // absent, and the catch turns that into null.
                    val button = HeadsetButton(json.getString("id"), json.getString("name"), Contact.Mode.fromValue(json.getInt("mode")), sourceType, json.getBoolean("handleInBackground"))
                    button.readButtonContacts(json)
                    return button
                }
            } catch (ex: JSONException) {
            }
            return null
        }
    }
}
