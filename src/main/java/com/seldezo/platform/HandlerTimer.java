/*
 * Handler that holds its BleEventSink only through a weak reference and forwards each message to
 * it, dropping messages once the sink has been collected. With wrapCallbacks on, sendMessageAtTime
 * uses reflection to swap a message's Runnable callback for a CallbackRunnable. When that message
 * runs, the original task goes to the sink's postToUi, or runs directly if the sink is gone.
 */
package com.seldezo.platform;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

@SuppressWarnings("deprecation")
public class HandlerTimer extends Handler {

    static class CallbackRunnable implements Runnable {

        Runnable pending;
        WeakReference<BleEventSink> listenerRef;

        CallbackRunnable(WeakReference<BleEventSink> listenerRef) {
            this.listenerRef = listenerRef;
        }

        @Override
        public void run() {
            BleEventSink listener = listenerRef.get();
            if (listener != null) {
                listener.postToUi(pending);
            } else {
                try {
                    pending.run();
                } catch (Throwable ignore) {
                }
            }
            // Clearing the task after it runs stops the wrapper from keeping it reachable.
            pending = null;
        }
    }

	private final WeakReference<BleEventSink> listenerRef;
    private boolean wrapCallbacks = false;

	public HandlerTimer(final BleEventSink listener) {
		super();
		// The weak reference keeps queued messages from holding the sink alive.
		listenerRef = new WeakReference<>(listener);
	}
	
	public HandlerTimer(final BleEventSink listener, final Looper looper) {
		super(looper);
		listenerRef = new WeakReference<>(listener);
	}
	
	public HandlerTimer(final BleEventSink listener, boolean wrapCallbacks) {
	    super();
        this.wrapCallbacks = wrapCallbacks;
        listenerRef = new WeakReference<>(listener);
	}

	@Override
	public void handleMessage(Message msg) {
		final BleEventSink listener = listenerRef.get();
		if (listener != null) {
			listener.handleMessage(msg);
		}
	}

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
	    // Without wrapping, or for a plain message that has no callback, the message is sent
	    // unchanged.
	    if (!wrapCallbacks || msg.getCallback() == null) {
	        return super.sendMessageAtTime(msg, uptimeMillis);
        }
        Runnable pending = null;
	    CallbackRunnable wrapper = new CallbackRunnable(listenerRef);
	    try {
            Field field = Message.class.getDeclaredField("callback");
            field.setAccessible(true);
            pending = (Runnable)field.get(msg);
            // Message.callback is not public; if the field lookup or write throws, the message
            // keeps its original callback.
            field.set(msg, wrapper);
        } catch (Throwable ignore) {
        }
        if (pending != null) {
            wrapper.pending = pending;
        }
        return super.sendMessageAtTime(msg, uptimeMillis);
    }
}
