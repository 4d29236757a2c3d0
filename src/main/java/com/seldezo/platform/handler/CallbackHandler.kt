/*
 * Runs tasks on an Android Handler and passes incoming messages to a listener. submit and
 * submitDelayed post runnables to that handler, and handleMessage forwards each non-null message
 * only while the listener is still reachable.
 */
package com.seldezo.platform.handler

import android.os.Handler
import android.os.Message
import app.device.TaskExecutor
import com.seldezo.platform.BleEventSink
import com.seldezo.platform.HandlerPosts
import com.seldezo.platform.HandlerTimer
import java.lang.ref.WeakReference

class CallbackHandler(events: MessageListener) : TaskExecutor, BleEventSink {
    /**
     * The reference is weak, so this object does not keep the listener alive. Once the listener is
     * collected, messages are dropped without notice.
     */
    private val listenerRef: WeakReference<MessageListener?> = WeakReference<MessageListener?>(events)
    val handler: Handler = HandlerTimer(this)

    /**
     * A null action is ignored. Otherwise it is posted with zero delay, so it runs later rather
     * than inline.
     */
    override fun submit(action: Runnable?) {
        if (action != null) {
            handler.postDelayed(action, 0.toLong())
        }
    }

    override fun handleMessage(msg: Message?) {
        if (msg != null) {
            val listener = listenerRef.get()
            if (listener != null) {
                listener.onMessage(msg)
            }
        }
    }

    override fun submitDelayed(action: Runnable, delay: Int) {
        handler.postDelayed(action, delay.toLong())
    }

    override fun postToUi(action: Runnable?) {
        HandlerPosts.post(this, action)
    }
}
