/*
 * Models a Bluetooth SPP push-to-talk button as a contact and picks a subclass by device name.
 * Names starting with "APTT" become PttButton, one exact name becomes BluSkyePttButton, and any
 * other name stays a plain BluetoothSppButton. create and fromJson apply the same name rules, and
 * fromJson then reads the stored contacts through loadFromJson. Each getConnection call builds a
 * new SppConnectionMonitor over the shared SPP client for this id. Subclasses override the two
 * key-code hooks, which return 0 in this class.
 */
package com.seldezo.platform.buttons

import androidx.annotation.CallSuper
import app.ptt.connection.util.defaultConnectionType
import com.seldezo.client.core.Contact
import com.seldezo.pttbuttons.ButtonSourceType
import com.seldezo.pttbuttons.Connection
import com.seldezo.pttbuttons.ConnectionProvider
import com.seldezo.pttbuttons.SppConnectionMonitor
import com.seldezo.platform.AppGlobals
import org.json.JSONException
import org.json.JSONObject

open class BluetoothSppButton : Contact, ConnectionProvider {

    constructor(id: String, name: String, mode: Contact.Mode, handleInBackground: Boolean)
            : super(id, name, mode, ButtonSourceType.BluetoothSpp, handleInBackground)

    override fun getConnection(): Connection {
        // Not cached: every call returns a fresh monitor for this id, unlike the audio buttons,
        // which keep one.
        return SppConnectionMonitor(id, AppGlobals.sppClient)
    }

    override fun getConnectionType(): Int {
        return defaultConnectionType(this)
    }

    override fun disconnect() {
        AppGlobals.sppClient.selectDevice(id)
    }

    @CallSuper
    override fun equals(other: Any?): Boolean {
        return other is BluetoothSppButton && super.equals(other)
    }

    override fun clone(): Contact {
        // A subclass that does not override clone gets a copy of the base type here.
        val result = BluetoothSppButton(id, name, mode, handleInBackground)
        copyTo(result)
        return result
    }

    override fun getSortKey(): String? {
        return name
    }

    /**
     * Translates a device value into an Android key code; the base class maps none.
     */
    open fun keyCodeForValue(value: Int): Int {
        return 0
    }

    /**
     * Translates an action into an Android key code; the base class maps none.
     */
    open fun keyCodeForAction(action: String?): Int {
        return 0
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
        return false
    }

    override fun isAvailableNow(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        fun loadFromJson(j: BluetoothSppButton, `object`: JSONObject) {
            j.readButtonContacts(`object`)
        }

        @JvmStatic
        fun create(id: String, name: String, mode: Contact.Mode, handleInBackground: Boolean): BluetoothSppButton {
            // The checks run in order, so a name starting with "APTT" never reaches the exact-name
            // match; keep this list in step with the one in fromJson.
            when {
                name.startsWith("APTT") -> {
                    return PttButton(id, name, mode, handleInBackground)
                }

                name == "Stone Mountain BluSkye PTT" -> {
                    return BluSkyePttButton(id, mode, handleInBackground)
                }
            }
            return BluetoothSppButton(id, name, mode, handleInBackground)
        }

        /**
         * Parses a button from JSON; returns null when the JSON is missing or invalid.
         */
        @JvmStatic
        fun fromJson(json: JSONObject?): BluetoothSppButton? {
            try {
                var result: BluetoothSppButton? = null
                if (json != null) {
                    // A missing mode falls back to hold-to-talk, but id, name and
                    // handleInBackground are required: getString and getBoolean throw
                    // JSONException when a key is absent, and the catch below turns that into a
                    // null result.
                    val mode = Contact.Mode.fromValue(json.optInt("mode", Contact.Mode.HOLD_TO_TALK.toValue()))
                    val id: String = json.getString("id")
                    val name: String = json.getString("name")
                    val handleInBackground: Boolean = json.getBoolean("handleInBackground")
                    val button: BluetoothSppButton = when {
                        name.startsWith("APTT") -> {
                            PttButton(id, name, mode, handleInBackground)
                        }

                        name == "Stone Mountain BluSkye PTT" -> {
                            BluSkyePttButton(id, mode, handleInBackground)
                        }

                        else -> {
                            BluetoothSppButton(id, name, mode, handleInBackground)
                        }
                    }

                    // Contacts are read only after the subclass is chosen, so they are stored on
                    // the object that is returned.
                    loadFromJson(button, json)

                    result = button
                }
                return result
            } catch (ex: JSONException) {
            }
            return null
        }
    }
}
