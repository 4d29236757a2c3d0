/*
 * Base class for LED indicators. update reduces the client's talk state to an IndicatorState and
 * passes it to the applyState a subclass implements.
 */
package com.seldezo.ui

import com.seldezo.platform.AppGlobals

abstract class LedController : Updatable {
    override fun update() {
        val client = AppGlobals.getClient()
        if (client == null) {
            applyState(IndicatorState.NONE)
            return
        }
        val state = client.talkState
        val result: IndicatorState
        // Checks run in priority order: playing with a current contact, then an outgoing message,
        // then connecting, the last two needing a selected contact. Playing while connecting
        // therefore shows INCOMING.
        if (state.isPlaying() && (state.currentContact != null)) {
            result = IndicatorState.INCOMING
        } else {
            if (state.getOutgoingMessage() != null && (state.selectedContact != null)) {
                result = IndicatorState.OUTGOING
            } else if (state.isConnecting && (state.selectedContact != null)) {
                result = IndicatorState.CONNECTING_TO_SEND
            } else {
                result = IndicatorState.NONE
            }
        }
        applyState(result)
    }

    abstract fun applyState(state: IndicatorState)

    enum class IndicatorState {
        NONE, INCOMING, OUTGOING, CONNECTING_TO_SEND
    }
}
