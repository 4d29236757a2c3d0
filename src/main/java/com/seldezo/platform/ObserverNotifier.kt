/*
 * Handler for FcmTokenManager's timer. Message 1 calls onChanged on each registered observer under
 * the observers lock; postToUi does nothing.
 */
package com.seldezo.platform

import android.os.Message

class ObserverNotifier internal constructor(private val owner: FcmTokenManager): BleEventSink {
    override fun postToUi(action: Runnable?) {
    }

    override fun handleMessage(msg: Message?) {
        if (msg?.what == 1) {
            synchronized(owner.observers) { owner.observers.forEach { it.onChanged() } }
        }
    }
}
