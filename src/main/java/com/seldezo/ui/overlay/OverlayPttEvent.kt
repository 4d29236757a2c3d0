/*
 * Defines the PTT button that overlays dispatch; it is always enabled, never reported as
 * available, sorts under a fixed key and compares names as ids.
 */
package com.seldezo.ui.overlay

import com.seldezo.client.core.Contact as PttButton
import com.seldezo.pttbuttons.ButtonSourceType

/**
 * Toggle PTT button used by an overlay to talk to its contact.
 */
class OverlayPttEvent(id: String?, name: String?) : PttButton(
    id,
    name,
    PttButton.Mode.TOGGLE,
    ButtonSourceType.Overlay,
    true
) {
    /**
     * Builds a new instance from the id and name, then lets copyTo fill the copy from this button.
     */
    override fun clone(): PttButton {
        val copy = OverlayPttEvent(id, name)
        copyTo(copy)
        return copy
    }

    override fun isEnabled(): Boolean = true
    override fun isAvailable(): Boolean = false
    override fun isAvailableNow(): Boolean = false
    override fun getSortKey(): String? = "XOLO"
    override fun compareNameAsId(): Boolean = true

    override fun supportsContacts(): Boolean = true
}
