/*
 * Button bound to the app's client service: getConnection returns that service itself, and
 * disconnect asks it to disconnect, so the button holds no connection object of its own. The mode
 * is always hold-to-talk. clone rebuilds the button from id, name and the background flag, and
 * copyTo copies the rest.
 */
package com.seldezo.platform.buttons

import androidx.annotation.CallSuper
import app.ptt.connection.util.defaultConnectionType
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.Contact
import com.seldezo.pttbuttons.ButtonSourceType
import com.seldezo.pttbuttons.Connection
import com.seldezo.pttbuttons.ConnectionProvider
import org.json.JSONObject

class RennoTiaButton : Contact, ConnectionProvider {

    constructor(id: String, name: String, handleInBackground: Boolean) :
            super(id, name, Contact.Mode.HOLD_TO_TALK, ButtonSourceType.RennoTia, handleInBackground)

    override fun getConnection(): Connection {
        // Throws when no client service is available, whereas disconnect below skips the call in
        // that case.
        return Analytics.getClientService()!!
    }

    override fun getConnectionType(): Int {
        return defaultConnectionType(this)
    }

    override fun disconnect() {
        val clientService = Analytics.getClientService()
        clientService?.disconnect()
    }

    @CallSuper
    override fun equals(other: Any?): Boolean {
        // Requires the other object to be a RennoTiaButton before the base comparison runs.
        return other is RennoTiaButton && super.equals(other)
    }

    override fun clone(): Contact {
        val result = RennoTiaButton(id, name, handleInBackground)
        copyTo(result)
        return result
    }

    override fun getSortKey(): String? {
        // Falls back to an empty string when name is null, so this sort key is never null.
        return name ?: ""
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
        fun loadFromJson(b: RennoTiaButton, `object`: JSONObject) {
            b.readButtonContacts(`object`)
        }
    }
}
