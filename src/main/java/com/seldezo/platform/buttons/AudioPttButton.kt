/*
 * Base for buttons whose connection state comes from the audio router's transport. getConnection
 * builds one AudioConnectionMonitor on first use and caches it in controller, so later calls and
 * getConnectionType share that monitor. The shared flag decides whether the monitor is tied to
 * this button's id or to no address. The same flag is returned by compareNameAsId, and copyTo
 * carries it to a destination of the same kind.
 */
package com.seldezo.platform.buttons

import androidx.annotation.CallSuper
import com.seldezo.client.core.Analytics
import com.seldezo.client.core.Contact
import com.seldezo.pttbuttons.AudioConnectionMonitor
import com.seldezo.pttbuttons.ButtonSourceType
import com.seldezo.pttbuttons.Connection
import com.seldezo.pttbuttons.ConnectionProvider

internal abstract class AudioPttButton : Contact, ConnectionProvider {

    private var shared = false
    private var controller: AudioConnectionMonitor? = null

    protected constructor(id: String, name: String, mode: Mode, type: ButtonSourceType,
                       handleInBackground: Boolean, shared: Boolean)
            : super(id, name, mode, type, handleInBackground) {
        this.shared = shared
    }

    override fun getConnection(): Connection {
        var result: AudioConnectionMonitor? = controller
        if (result != null) {
            return result
        }
        // Shared buttons pass no device address.
        var address: String? = id
        if (shared) {
            address = null
        }
        val audioManager = Analytics.getAudioRouter().getTransport()
        result = AudioConnectionMonitor(audioManager, address)
        controller = result
        return result
    }

    override fun getConnectionType(): Int {
        // The cast holds because getConnection only returns an AudioConnectionMonitor here,
        // creating it on the first call; the result is 4 while it reports connected and -1
        // otherwise.
        return if ((getConnection() as AudioConnectionMonitor).isConnected) 4 else -1
    }

    override fun disconnect() {
        // Nothing to disconnect.
    }

    @CallSuper
    override fun equals(other: Any?): Boolean {
        return other is AudioPttButton && super.equals(other)
    }

    override fun copyTo(destination: Contact) {
        super.copyTo(destination)
        if (destination !is AudioPttButton) {
            return
        }
        destination.shared = shared
    }

    override fun compareNameAsId(): Boolean {
        return shared
    }

    override fun isEnabled(): Boolean {
        return true
    }
}
