/*
 * Key-driven PTT button for media keys. Its connection state comes from an AudioConnectionMonitor
 * that is built over the audio router's transport on first use and cached in controller. isSameAs
 * widens the base identity check: two media buttons also count as the same when their normalized
 * key codes are equal. clone copies state through copyTo, and loadFromJson reads the stored
 * contacts.
 */
package com.seldezo.platform.buttons

import androidx.annotation.CallSuper
import app.ptt.connection.util.defaultConnectionType
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.Contact
import com.seldezo.pttbuttons.AudioConnectionMonitor
import com.seldezo.pttbuttons.ButtonSourceType
import com.seldezo.pttbuttons.Connection
import com.seldezo.pttbuttons.ConnectionProvider
import org.json.JSONObject

class MediaButton : KeyPttButton, ConnectionProvider {

    private var controller: Connection? = null

    constructor(id: String, name: String, mode: Contact.Mode, handleInBackground: Boolean)
            : super(id, name, mode, ButtonSourceType.Media, handleInBackground)

    override fun isSameAs(other: Contact?): Boolean {
        // Example: if normalizeKeyCode maps two different raw codes to one value, buttons with
        // those codes count as the same even when their ids differ.
        return super.isSameAs(other) || (other is MediaButton && KeyPttButton.normalizeKeyCode(keyCode) == KeyPttButton.normalizeKeyCode(other.keyCode))
    }

    override fun getConnection(): Connection {
        var result: Connection? = controller
        if (result != null) {
            return result
        }
        val audioManager = Analytics.getAudioRouter().getTransport()
        // No address is passed, unlike a non-shared AudioPttButton, which ties its monitor to its
        // id.
        result = AudioConnectionMonitor(audioManager)
        controller = result
        return result
    }

    override fun getConnectionType(): Int {
        return defaultConnectionType(this)
    }

    override fun disconnect() {
        // Nothing to disconnect.
    }

    @CallSuper
    override fun equals(other: Any?): Boolean {
        return other is MediaButton && super.equals(other)
    }

    public override fun clone(): Contact {
        val result = MediaButton(id, name, mode, handleInBackground)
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
        return !matchesCurrentKey()
    }

    companion object {
        @JvmStatic
        fun loadFromJson(button: MediaButton, `object`: JSONObject) {
            button.readButtonContacts(`object`)
        }
    }
}
