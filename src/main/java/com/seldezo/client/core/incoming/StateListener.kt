package com.seldezo.client.core.incoming

/**
 * Receives state changes.
 */
interface StateListener {
    /**
     * Reports whether the state is enabled and whether the inbox is full.
     */
    fun onStateChanged(enabled: Boolean, inboxFull: Boolean)
}
