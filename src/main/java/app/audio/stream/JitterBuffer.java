/*
 * Estimates a playout delay for an audio session from the arrival times of numbered frames. update
 * measures each frame's lateness against a reference frame and adds it to the current histogram in
 * 50 ms bins. resize folds that histogram into a per-session long-term histogram held in a static
 * map, takes the configured percentile, and stores the result as the session's buffer size in ms.
 * Because that state is keyed by session id and shared, a later JitterBuffer for the same session
 * starts from the size the last resize chose. isStalled becomes true once the frame budgets set in
 * the constructor run out, or too much time passes after the first frame.
 */
package app.audio.stream;

import android.os.SystemClock;

import app.session.KeyValueStore;

import com.seldezo.client.core.LogKt;
import com.seldezo.platform.SessionStateTable;

public class JitterBuffer {
    /**
     * Shared by every instance and keyed by session id. It maps to the BufferState that carries
     * the buffer size and the long-term histogram across JitterBuffer instances.
     */
    private static KeyValueStore sessionStates = new SessionStateTable();
    private long baseLocalTime;
    private long baseRemoteTime;
    private BufferState state;
    /**
     * Histogram for the current interval only. resize folds it into state.histogram and then
     * clears it.
     */
    public Histogram histogram = new Histogram();
    /**
     * -1 means no frame has been seen yet. The first update stores its local timestamp here.
     */
    private long firstTimestamp;
    /**
     * After the first update, this holds the smallest fpsn seen, because it is only ever lowered.
     */
    private long latestTimestamp;
    private int frameMs;
    private int percentile;
    private boolean ended;
    /**
     * Frame budgets that update counts down until ended is set. isStalled ends the buffer when
     * either one reaches zero.
     */
    private int lowGapCount;
    private int highGapCount;

    /**
     * Per-session state: size is the buffer length in ms, and histogram is the decayed long-term
     * delay distribution.
     */
    class BufferState {
        public Histogram histogram;
        public int size;

        public BufferState(int size) {
            this.size = size;
            this.histogram = new Histogram();
        }
    }

    /**
     * Cell i counts the samples whose value equals base + i. It covers 256 consecutive values
     * starting at base.
     */
    private class Histogram {
        public int[] bins;
        private int base = 0;

        public Histogram() {
            this.bins = new int[256];
            reset();
        }

        public void reset() {
            this.base = 0;
            for (int i = 0; i < 256; i++) {
                this.bins[i] = 0;
            }
        }

        public void add(int value) {
            // When a value falls below base, the cells move up by the gap and the freed low cells
            // are zeroed. Example: base 3, add(1) gives delta 2, bins[k] = bins[k-2] for k from
            // 255 down to 2, bins[0] and bins[1] become 0, and base becomes 1. A delta above 255
            // clears every cell.
            if (value < this.base) {
                // Shift the bins up so that the new value becomes the base
                int delta = this.base - value;
                int k;
                for (k = 255; k >= delta; k--) {
                    this.bins[k] = this.bins[k - delta];
                }
                for (; k >= 0; k--) {
                    this.bins[k] = 0;
                }
                this.base = value;
            }
            // A value 256 or more above base is not counted at all.
            if (value - this.base < 256) {
                int[] iArr = this.bins;
                int i = value - this.base;
                iArr[i] = iArr[i] + 1;
            }
        }

        public int total() {
            int sum = this.bins[0];
            for (int i = 1; i < 256; i++) {
                sum += this.bins[i];
            }
            return sum;
        }
    }

    public JitterBuffer(String sessionId, int defaultSize, int frameMs, int percentile) {
        // A session seen before keeps its earlier size and long-term histogram. Only a new session
        // starts from defaultSize.
        if (sessionStates.containsKey(sessionId)) {
            this.state = (BufferState) sessionStates.get(sessionId);
        } else {
            this.state = new BufferState(defaultSize);
            sessionStates.put(sessionId, this.state);
        }
        // A frame length of 0 would make the divisions below throw, so 100 ms is used instead.
        if (frameMs == 0) {
            frameMs = 100;
        }
        this.frameMs = frameMs;
        this.histogram.reset();
        this.firstTimestamp = -1L;
        this.latestTimestamp = -1L;
        this.percentile = percentile;
        this.ended = false;
        // Example: size 400 and frameMs 100 give lowGapCount 4 and highGapCount (400 + 800) / 100
        // = 12.
        this.lowGapCount = this.state.size / this.frameMs;
        this.highGapCount = (this.state.size + 800) / this.frameMs;
        LogKt.logVerbose(new StringBuilder("Jitter length ").append(this.state.size).append(" ms; HPG: ").append(this.lowGapCount).append(", TPG: ").append(this.highGapCount).toString());
    }

    public long getLatestTimestamp() {
        return this.latestTimestamp;
    }

    public int getBufferLength() {
        return this.state.size / this.frameMs;
    }

    /**
     * ended is sticky. Nothing after the constructor sets it back to false, so once stalled, the
     * buffer stays stalled.
     */
    public boolean isStalled() {
        if (this.lowGapCount <= 0) {
            this.ended = true;
        } else if (this.highGapCount <= 0) {
            this.ended = true;
        } else if (this.firstTimestamp > 0 && this.state.size + 1600 < SystemClock.elapsedRealtime() - this.firstTimestamp) {
            this.ended = true;
        }
        return this.ended;
    }

    public void markEnded() {
        this.ended = true;
    }

    public void update(long timestamp, long fpsn) {
        // The first frame fixes both reference points: local time timestamp and remote frame
        // number fpsn.
        if (this.firstTimestamp < 0) {
            this.firstTimestamp = timestamp;
            this.latestTimestamp = fpsn;
            this.baseRemoteTime = this.latestTimestamp;
            this.baseLocalTime = timestamp;
        } else if (fpsn < this.latestTimestamp) {
            LogKt.logVerbose(new StringBuilder("fpsn: ").append(this.latestTimestamp).append(" => ").append(fpsn).toString());
            this.latestTimestamp = fpsn;
        }
        // Each frame spends one unit of both budgets until ended is set.
        if (!this.ended) {
            this.highGapCount--;
            this.lowGapCount--;
        }
        // Delay of this frame against the reference point, capped at 5 s
        double diff = Math.min(timestamp - this.baseLocalTime - (fpsn - this.baseRemoteTime) * this.frameMs, 5000.0d);
        // A frame earlier than the reference becomes the new reference. This keeps every diff at
        // zero or above, so histogram values start at 0.
        if (diff < 0.0d) {
            this.baseLocalTime = timestamp;
            this.baseRemoteTime = fpsn;
            diff = 0.0d;
        }
        // Rounds to the nearest 50 ms bin. Example: baseLocal 1000, baseRemote 10, frameMs 20,
        // timestamp 1300 and fpsn 20 give diff 300 - 200 = 100, so h = 2. The 5000 cap keeps h at
        // 100 or less.
        int h = (int) Math.floor((diff / 50.0d) + 0.5d);
        this.histogram.add(h);
    }

    /**
     * Call this after a run of update calls. It does nothing if no frame arrived since the last
     * resize.
     */
    public void resize() {
        int percentileBin;
        if (this.histogram.total() == 0) {
            return;
        }
        Histogram prev = this.state.histogram;
        // Older samples fade by integer three-quarters each resize. For example, a count of 5
        // becomes 3, and a count of 1 becomes 0.
        for (int i = 0; i < prev.bins.length; i++) {
            prev.bins[i] = (prev.bins[i] * 3) / 4;
        }
        Histogram now = this.histogram;
        int lowestNonzero = 0;
        int index = 0;
        while (true) {
            if (index >= now.bins.length) {
                break;
            } else if (now.bins[index] > 0) {
                lowestNonzero = index;
                break;
            } else {
                index++;
            }
        }
        // Moves the interval's lowest occupied bin to bin 0, so only delay relative to the fastest
        // frame counts. The total is unchanged.
        if (lowestNonzero > 0 && lowestNonzero < now.bins.length) {
            for (int j = 0; j < now.bins.length - lowestNonzero; j++) {
                now.bins[j] = now.bins[lowestNonzero + j];
            }
            for (int j = now.bins.length - lowestNonzero; j < now.bins.length; j++) {
                now.bins[j] = 0;
            }
        }

        // Both histograms have 256 cells, so they are added cell by cell.
        for (int i = 0; i < prev.bins.length; i++) {
            prev.bins[i] = prev.bins[i] + now.bins[i];
        }

        this.histogram.reset();
        // Pick the bin at which the requested percentile of samples is reached
        int remaining = prev.total() * this.percentile / 100;
        int n = 0;
        while (true) {
            if (n < prev.bins.length) {
                remaining = remaining - prev.bins[n];
                if (remaining <= 0) {
                    percentileBin = n;
                    break;
                }
                n++;
            } else {
                // If the walk never reaches zero, bin 0 is chosen, and the clamp below then
                // applies.
                percentileBin = 0;
                break;
            }
        }
        this.state.size = percentileBin * 50;
        // The buffer never drops below two frames. For example, frameMs 20 gives a minimum of 40
        // ms.
        if (this.state.size < this.frameMs * 2) {
            this.state.size = this.frameMs * 2;
        }
        LogKt.logVerbose(new StringBuilder("JitterBuffer new size ").append(this.state.size).append(" ms").toString());
    }
}
