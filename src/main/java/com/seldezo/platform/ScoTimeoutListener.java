/*
 * Timer listener that, on timeout, removes the Runnable stored under the timer's id in the shared
 * map and runs it after logging the SCO timeout.
 */
package com.seldezo.platform;

import com.seldezo.core.Timers;

import java.util.Map;

public final class ScoTimeoutListener implements Timers.Listener {
    public final Map callbacks;

    @Override
    public final void onTimeout(long id) {
        Map callbacks = this.callbacks;
        Runnable callback;
        synchronized(callbacks) {
            // id is boxed to a Long, so entries must be keyed by Long; an Integer key with the
            // same value would not match.
            callback = (Runnable)callbacks.remove(id);
        }

        if(callback != null) {
            App.getCoreSettings().d("(AUDIO) SCO timed out");
            callback.run();
        }

    }

    public ScoTimeoutListener(Map callbacks) {
        this.callbacks = callbacks;
    }
}
