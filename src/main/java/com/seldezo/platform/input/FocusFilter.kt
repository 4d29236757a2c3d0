/*
 * Lets a button through when it matches the route of the outgoing talk message. Otherwise, while
 * the app is in Background mode, it ignores buttons without isHandleInBackground. Without a
 * session or an outgoing message, isSameAs receives null.
 */
package com.seldezo.platform.input

import app.lifecycle.AppMode
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.Contact
import com.seldezo.platform.AppGlobals

class FocusFilter(private val session: ClientCore?) {

    fun handleFocus(button: Contact): ButtonHandleResult {
        val buttonHandleResult = ButtonHandleResult.HANDLED
        val talkState = session?.talkState
        var route: Contact? = null
        if (talkState != null) {
            val activeMessage = talkState.outgoingMessage
            if (activeMessage != null) {
                route = activeMessage.route
            }
        }
        if (button.isSameAs(route)) {
            return buttonHandleResult
        }
        if (AppGlobals.getLazyHelper().mode == AppMode.Background && !button.isHandleInBackground) {
            return ButtonHandleResult.IGNORED
        }
        return buttonHandleResult
    }
}
