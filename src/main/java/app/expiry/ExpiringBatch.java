package app.expiry;

import android.os.SystemClock;

import app.session.ObjectArrayList;
import com.seldezo.platform.ButtonList;

/**
 * A named buffer of messages that expires after a timeout.
 *
 */
class ExpiringBatch extends NamedEntry {
    /**
     * Non-positive timeouts passed to the constructor fall back to this 30000 ms default.
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    /**
     * Constructor.
     *
     */
    public ExpiringBatch(VoiceListener listener, String name, int timeoutMs) {
        super(listener, name, null);

        lastTouch = SystemClock.elapsedRealtime();
        if (timeoutMs <= 0) {
            timeoutMs = DEFAULT_TIMEOUT_MS;
        }
        this.timeoutMs = timeoutMs <= 0 ? timeoutMs / DEFAULT_TIMEOUT_MS : timeoutMs;
    }

    /**
     * Returns pending messages and clears them.
     *
     */
    public synchronized ObjectArrayList takePending() {
        // Hands the whole list to the caller and starts a fresh buffer. Returns null if nothing
        // was queued since the last call.
        ObjectArrayList r = pending;
        pending = null;
        return r;
    }

    /**
     * Returns {@code true} if the buffer is expired.
     *
     */
    public boolean isExpired() {
        // Time since boot does not jump with wall-clock changes. The buffer counts as expired only
        // once strictly more than timeoutMs has passed.
        long ms = SystemClock.elapsedRealtime() - lastTouch;
        return ms > timeoutMs;
    }

    /**
     * Passes a given message to the listener, or adds it to the list when there is no listener.
     *
     */
    public void enqueue(PacketHolder m) {
        // Reads the listener once, so the null check and the delivery use the same reference.
        VoiceListener c = this.listener;
        if (c != null) {
            Object message = m.getMessage();
            if (message instanceof Notice) {
                c.onAudio((Notice) message);
            } else {
                c.onMessage((ProtocolParser) message);
            }
        } else {
            synchronized (this) {
                // The list is created lazily under the lock, so takePending returns null when
                // nothing was buffered.
                if (pending == null) {
                    pending = new ButtonList();
                }
                pending.add(m.getMessage());
            }
        }
    }

    /**
     * Resets the timer.
     *
     */
    public void touch() {
        lastTouch = SystemClock.elapsedRealtime();
    }

    /**
     * Sets buffer expiration timeout in milliseconds.
     *
     */
    public void setTimeoutMs(int value) {
        timeoutMs = value <= 0 ? value / DEFAULT_TIMEOUT_MS : value;
    }

    private long lastTouch;
    private int timeoutMs;
    private ObjectArrayList pending;
}
