/*
 * Buffers audio samples pushed in by wearable events and hands them to registered listeners in
 * fixed-size chunks, resampling when the reported input rate differs from the configured rate.
 * configure sets the sizes, arms a 2000 ms start timer and launches a worker thread. onSamples
 * queues arrays in pendingBuffers and wakes that worker, which drains the queue. onSampleRate
 * records the real input rate and zeroes timerId so a later timer firing is ignored. stopCapture
 * clears the callback, which ends the worker loop.
 */
package com.seldezo.platform.audio;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;
import com.seldezo.platform.TaskScheduler;

import app.audio.events.SampleListener;
import app.audio.events.SortableName;
import app.device.BackgroundTask;
import app.text.TextBuilders;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WearableRecorder extends AudioListenerRegistry implements SampleListener, Session.Timer {
    private SortableName callback;
    private int inputRate;
    int outputRate;
    private int chunkSize;
    private short[] buffer;
    /**
     * Number of leftover samples held in buffer from earlier arrays; after each array is processed
     * it is below chunkSize.
     */
    private int bufferFill;
    /**
     * Peak of the latest array as a percentage of the largest short value, updated only when
     * measureLevel is set.
     */
    private int level;
    private boolean measureLevel;
    /**
     * hasListeners and recordReady are guarded by this monitor; each side sets its own flag and
     * reads the other, so only the later of the two starts the prepare task.
     */
    private boolean hasListeners;
    private boolean recordReady;
    /**
     * Id of the armed start timer, or 0 once onSampleRate or onStart has consumed it; guarded by
     * this monitor.
     */
    private long timerId;
    /**
     * Arrays queued by onSamples for the worker; its monitor is also the wait/notify object
     * between them.
     */
    private final ConcurrentLinkedQueue<short[]> pendingBuffers = new ConcurrentLinkedQueue<short[]>();

    public WearableRecorder(SortableName callback) {
        this.callback = callback;
    }

    @Override
    public int getBufferSize() {
        return level;
    }

    @Override
    public int getChannelCount() {
        return outputRate;
    }

    @Override
    public boolean configure(int sampleRate, int bufferSize, boolean measureLevel, boolean unused1, boolean unused2) {
        // Returns false before any state changes when there is no callback or the size or rate is
        // not positive.
        if ((callback == null) || (bufferSize < 1) || (sampleRate < 1)) {
            return false;
        }
        chunkSize = bufferSize;
        buffer = new short[chunkSize];
        inputRate = sampleRate;
        outputRate = inputRate;
        this.measureLevel = measureLevel;
        synchronized (this) {
            // onTimerFired reports onError only while this id is still current; onSampleRate and
            // onStart set it to 0.
            timerId = TaskScheduler.getInstance().scheduleTask(2000L, 0L, this, "wearable record start");
        }
        new BackgroundTask("wearable record") {
            @Override
            protected void doWork() {
                // The worker keeps using this one list for the rest of its run.
                ArrayList<AudioEventListener> listeners = copyListeners();
                if (!listeners.isEmpty()) {
                    boolean shouldPrepare = false;
                    // Marks the worker as ready; if onSampleRate already set hasListeners, this
                    // thread starts the prepare task, otherwise onSampleRate will.
                    synchronized (WearableRecorder.this) {
                        if (!recordReady) {
                            recordReady = true;
                            shouldPrepare = hasListeners;
                        }
                    }
                    if (shouldPrepare) {
                        tryPrepareRecord(WearableRecorder.this);
                    }
                }
                AudioConverter converter = null;
                while (callback != null) {
                    synchronized (pendingBuffers) {
                        // Checking and waiting under the lock onSamples uses to add and notify
                        // means a queued array cannot arrive between the check and the wait;
                        // stopCapture's notify also wakes it, so the loop sees the null callback.
                        if (pendingBuffers.isEmpty()) {
                            try {
                                pendingBuffers.wait();
                            } catch (InterruptedException ignore) {
                            }
                        }
                    }
                    if (listeners.isEmpty()) {
                        break;
                    }
                    if (chunkSize <= 0) {
                        break;
                    }
                    while (true) {
                        short[] samples;
                        synchronized (pendingBuffers) {
                            samples = pendingBuffers.poll();
                        }
                        if (samples == null) {
                            break;
                        }
                        // The converter is built once, from the rates in effect when the first
                        // array with differing rates is processed, and reused until the worker
                        // ends.
                        if ((converter == null) && (outputRate != inputRate)) {
                            converter = new AudioConverter(inputRate, outputRate);
                            LogKt.logVerbose(TextBuilders.newBuilderWith("(AUDIO) Created wearable recorder converter: ").append(inputRate).append(" Hz to ").append(sampleRate).append(" Hz").toString());
                        }
                        if (converter != null) {
                            samples = converter.convert(samples);
                        }
                        if (samples != null) {
                            if (WearableRecorder.this.measureLevel) {
                                int max = Short.MIN_VALUE;
                                for (short s : samples) {
                                    max = Math.max(max, s);
                                }
                                // Example: a peak sample of 16383 gives 100 * 16383 / 32767, about
                                // 49.998, truncated to 49.
                                level = (int) (100.0 * max / 0x7fff);
                            }
                            int processed = 0;
                            int unprocessed = samples.length;
                            if (bufferFill > 0) { // fill up leftover buffer with as much data as it takes
                                // Example with chunkSize 4, bufferFill 3 and a 6-sample array:
                                // toCopy is 1, the full buffer goes out, one chunk of samples 1 to
                                // 4 is sent below, and the last sample becomes a 1-sample
                                // leftover.
                                int toCopy = unprocessed > chunkSize - bufferFill ? chunkSize - bufferFill : unprocessed;
                                System.arraycopy(samples, processed, buffer, bufferFill, toCopy);
                                bufferFill += toCopy;
                                processed += toCopy;
                                unprocessed -= toCopy;
                                if (bufferFill == chunkSize) {
                                    for (AudioEventListener listener : listeners) {
                                        // The buffer array is refilled for later chunks, so
                                        // listeners get a copy, like the copies sent below.
                                        listener.onData(AudioUtils.copyShortRange(buffer, 0, chunkSize));
                                    }
                                    bufferFill = 0;
                                }
                            }
                            while (unprocessed >= chunkSize) {
                                for (AudioEventListener listener : listeners) {
                                    listener.onData(AudioUtils.copyShortRange(samples, processed, chunkSize));
                                }
                                processed += chunkSize;
                                unprocessed -= chunkSize;
                            }
                            if (unprocessed > 0) {
                                if (buffer == null) {
                                    buffer = new short[chunkSize];
                                }
                                System.arraycopy(samples, processed, buffer, 0, unprocessed);
                                bufferFill = unprocessed;
                            }
                        }
                    }
                }
                // Reached when the loop ends through a null callback, an empty listener list or a
                // non-positive chunk size.
                if (converter != null) {
                    converter.close();
                }
            }
        }.start();
        return true;
    }

    @Override
    public void onTimerFired(long j) { // timer
        synchronized (this) {
            // Ignores firings whose id is no longer current, such as after onSampleRate or onStart
            // reset timerId to 0.
            if (j != timerId) {
                return;
            }
        }
        ArrayList<AudioEventListener> listeners = copyListeners();
        for (AudioEventListener listener : listeners) {
            listener.onError();
        }
    }

    @Override
    public void onStart() { // wearable event
        synchronized (this) {
            // Proceeds only while the start timer is still armed, so it runs its loop at most once
            // per armed timer.
            if (timerId == 0) {
                return;
            }
            TaskScheduler.getInstance().isPending(timerId);
            timerId = 0;
        }
        for (AudioEventListener listener : copyListeners()) {
            listener.onError();
        }
    }

    @Override
    public void onSampleRate(int i) { // wearable event
        ArrayList<AudioEventListener> listeners = copyListeners();
        boolean shouldPrepare = false;
        synchronized (this) {
            // Only the first of onSampleRate and onStart after configure gets past this check.
            if (timerId == 0) {
                return;
            }
            TaskScheduler.getInstance().isPending(timerId);
            timerId = 0;
            inputRate = i;
            // Sets hasListeners once; if the worker already set recordReady, this thread starts
            // the prepare task.
            if (!listeners.isEmpty() && !hasListeners) {
                hasListeners = true;
                shouldPrepare = recordReady;
            }
        }
        if (shouldPrepare) {
            new PrepareRecordTask(this, "prepare record ready").start();
        }
    }

    @Override
    public void onSamples(short[] samples) { // wearable event
        // Adding and notifying under the lock pairs with the worker's empty check and wait.
        synchronized (pendingBuffers) {
            pendingBuffers.add(samples);
            pendingBuffers.notifyAll();
        }
    }

    @Override
    public void startCapture() {
        SortableName c = callback;
    }

    @Override
    public void stopCapture() {
        SortableName c = callback;
        // With the callback null, the worker's outer loop stops once the notify below wakes it.
        callback = null;
        synchronized (pendingBuffers) {
            pendingBuffers.notifyAll();
        }
        for (AudioEventListener listener : copyListeners()) {
            listener.onReady();
        }
        clearListeners();
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onTimerEvent(long id) {
        EventDispatcher.dispatch(this, id);
    }

    /**
     * Starts the prepare task only when both flags are set; the worker calls it after setting
     * recordReady.
     */
    static void tryPrepareRecord(WearableRecorder recorder) {
        if (recorder.hasListeners && recorder.recordReady) {
            final PrepareRecordTask task = new PrepareRecordTask(recorder, "prepare record ready");
            task.start();
        }
    }
}
