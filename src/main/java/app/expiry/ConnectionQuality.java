/*
 * Turns delay samples in milliseconds into a connection quality level for subclasses. Latency,
 * send-delay and round-trip reports all go through addSample, which stores each value in a
 * five-slot window and averages the window. It maps the mean to a level and calls the abstract
 * onQualityChanged hook when the level or mean changes, or on a first report. Reconnect and reset
 * calls change the reported state and call the hook directly.
 */
package app.expiry;

import com.seldezo.client.core.LogKt;
import com.seldezo.platform.DeviceInfo;

public abstract class ConnectionQuality {
    /**
     * Mean of the window at the last report, in ms.
     */
    private int delay;
    /**
     * Set by the first sample taken outside a reconnect; reset() clears it.
     */
    private boolean initialized;
    private int lastSample;
    private boolean reconnecting;
    private ConnectionQualityLevel quality = ConnectionQualityLevel.EXCELLENT;
    private final DelayWindow window = new DelayWindow(5);

    // Ring buffer of the most recent delay samples.
    private static class DelayWindow {
        private int count;
        private int head;
        private boolean wrapped;
        private int[] samples;

        DelayWindow(int size) {
            this.samples = new int[size];
        }

        /**
         * Once five samples are held, each new one overwrites the oldest slot; count stops at the
         * capacity.
         */
        synchronized void add(int value) {
            if (this.wrapped) {
                this.count = 0;
                this.head = 0;
                this.wrapped = false;
            }
            this.samples[this.head] = value;
            int next = this.head + 1;
            this.head = next;
            if (next == this.samples.length) {
                this.head = 0;
            }
            int size = this.count;
            if (size < this.samples.length) {
                this.count = size + 1;
            }
        }

        // The next sample starts a new window.
        synchronized void markReset() {
            this.wrapped = true;
        }

        // Average delay; negative samples count as 5000 ms.
        synchronized int average() {
            // Walks back from head over the count newest samples: 100, 200 and -1 average to (100
            // + 200 + 5000) / 3 = 1766.
            int result;
            int index;
            result = this.count;
            if (result > 0) {
                index = this.head;
                long sum = 0;
                for (int left = result; left > 0; left--) {
                    index--;
                    if (index < 0) {
                        index = this.samples.length - 1;
                    }
                    sum += this.samples[index] < 0 ? 5000L : this.samples[index];
                }
                result = (int) (sum / this.count);
            }
            return result;
        }

        /**
         * Empties the window at once, unlike markReset(), which waits for the next sample.
         */
        synchronized void clear() {
            this.head = 0;
            this.count = 0;
        }
    }

    private void addSample(int delay) {
        this.lastSample = delay;
        this.window.add(delay);
        int average = this.window.average();
        // An average of 0 (an empty window or all-zero samples) neither changes nor reports
        // anything.
        if (average > 0) {
            // Upper bounds are inclusive: a mean of 600 ms is MEDIUM, and anything over 4000 ms
            // falls through to ERROR.
            ConnectionQualityLevel level = ConnectionQualityLevel.ERROR;
            if (average <= 250) {
                level = ConnectionQualityLevel.EXCELLENT;
            } else if (average <= 500) {
                level = ConnectionQualityLevel.GOOD;
            } else if (average <= 1000) {
                level = ConnectionQualityLevel.MEDIUM;
            } else if (average <= 2000) {
                level = ConnectionQualityLevel.POOR;
            } else if (average <= 4000) {
                level = ConnectionQualityLevel.BAD;
            }
            boolean firstReport = false;
            boolean changed = true;
            // Samples taken during a reconnect still update the level but never mark the tracker
            // as initialized.
            if (!this.reconnecting) {
                firstReport = !this.initialized;
                this.initialized = true;
            }
            if (this.quality != level || this.delay != average) {
                this.quality = level;
                this.delay = average;
            } else {
                // An unchanged level and mean is still reported when this is the first report
                // since construction or reset().
                changed = firstReport;
            }
            if (changed) {
                LogKt.logVerbose(new StringBuilder("(QOS) Connection is ").append(level.getDisplayName()).append("; network delay is ").append(this.delay).append(" ms; battery is ").append(DeviceInfo.getBatteryStatus()).toString());
                onQualityChanged();
            }
        }
    }

    public void resetWindow() {
        this.window.markReset();
    }

    public int getLastSample() {
        return this.lastSample;
    }

    public int getDelay() {
        return this.delay;
    }

    public ConnectionQualityLevel getQuality() {
        if (!this.initialized) {
            return ConnectionQualityLevel.UNKNOWN;
        }
        if (this.reconnecting) {
            return ConnectionQualityLevel.RECONNECTING;
        }
        return this.quality;
    }

    public boolean isReconnecting() {
        return this.reconnecting;
    }

    public void onLatency(int delay) {
        addSample(delay);
    }

    public void beginReconnect() {
        this.reconnecting = true;
        // Drops old samples so the level after reconnecting reflects only new ones.
        this.window.clear();
        onQualityChanged();
    }

    public void onSendDelay(int delay) {
        addSample(delay);
    }

    public void endReconnect() {
        this.reconnecting = false;
        onQualityChanged();
    }

    protected abstract void onQualityChanged();

    public void reset() {
        // Keeps the last level and mean; the next sample is reported even if they match.
        this.initialized = false;
        this.reconnecting = false;
        this.window.clear();
        onQualityChanged();
    }

    public void onRoundTrip(int delay) {
        addSample(delay);
    }
}
