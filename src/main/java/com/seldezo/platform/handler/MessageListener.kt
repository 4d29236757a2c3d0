/*
 * Callback that CallbackHandler invokes with each non-null message it handles.
 */
package com.seldezo.platform.handler

import android.os.Message

interface MessageListener {
    fun onMessage(msg: Message)
}
