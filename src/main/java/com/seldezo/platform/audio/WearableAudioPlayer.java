/*
 * Plays audio to a wearable on a background thread that pulls one frame from an AudioFrameSource
 * for each progress notification queued by onProgress. configure validates the format, starts that
 * thread and blocks until the watch reports ready or a timer, reset or finish ends the attempt,
 * then returns whether it failed. Readiness needs two flags kept under the object lock: started,
 * set by the thread, and ready, set by onPause while the 6-second prepare timer is pending. The
 * timer, reset and finish callbacks clear running and wake both the thread and the waiting
 * configure call.
 */
package com.seldezo.platform.audio;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;
import com.seldezo.platform.TaskScheduler;

import app.device.BackgroundTask;
import app.device.Gate;
import app.audio.events.PlaybackListener;
import app.audio.events.SortableName;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WearableAudioPlayer implements AudioPlayback, PlaybackListener, Session.Listener {

    /**
     * Id of the 6-second prepare timer scheduled by the player thread; 0 means none is pending,
     * which onPause treats as the watch answering too late.
     */
    private long prepareTaskId;
    private long pendingTaskId;
    /**
     * Guarded by this: ready comes from the watch through onPause, started from the player thread;
     * playback is ready only when both are true.
     */
    private boolean ready;
    private boolean started;
    /**
     * Set when the prepare timer expires or onReset runs; makes configure return false and the
     * loop stop buffering instead of flushing.
     */
    private boolean failed;
    private boolean running;
    private int bitDepth;
    private int sampleRate;
    private int outputSampleRate;
    private AudioFrameSource source;
    private int volumeLeft = 100;
    private int volumeRight = 100;
    private int position;
    private app.audio.stream.AudioEventListener listener;
    private Object listenerArg;
    private BackgroundTask playerThread;
    private final Gate playbackLock = new Gate();
    /**
     * One entry per onProgress call; the player loop takes one frame per entry and never reads the
     * value. The queue also serves as the monitor the loop waits on.
     */
    private final ConcurrentLinkedQueue<Integer> pendingChunks = new ConcurrentLinkedQueue<>();
    private WeakReference<SortableName> owner;

    public WearableAudioPlayer(AudioFrameSource source, SortableName wearable) {
        this.source = source;
        owner = new WeakReference<>(wearable);
    }

    @Override
    public void setDeviceName(String value) {
    }

    @Override
    public void setVolume(double volume) {
    }

    // Playback begins once both the player thread has started and the watch has reported ready.
    private void setReadyState(boolean ready) {
        synchronized (this) {
            // Only a change in the combined ready-and-started state clears the buffers and wakes
            // configure. Example: the thread calls with false while the watch is not ready, so
            // both states are false and it returns early; the later call with true flips the state
            // and signals.
            boolean wasReady = this.ready && started;
            if (!ready && !started) {
                started = true;
            }
            if (ready && !this.ready) {
                this.ready = ready;
            }
            boolean isReady = this.ready && started;
            if (wasReady == isReady) {
                return;
            }
        }
        AudioFrameSource frameSource = source;
        if (frameSource != null) {
            frameSource.clearBuffers();
        }
        playbackLock.signalAll();
    }

    @Override // com.seldezo.core.Session.Listener
    public void onTimerFired(long uid) {
        synchronized (this) {
            // An expired prepare timer means the watch never reported ready, so the attempt fails;
            // an unknown uid is ignored.
            if (prepareTaskId == uid) {
                prepareTaskId = 0;
                failed = true;
                LogKt.logWarning("Wearable playback 0 prepare takes too long");
            } else if (pendingTaskId == uid) {
                pendingTaskId = 0;
            } else {
                return;
            }
        }
        synchronized (this) {
        }
        SortableName wearable = owner.get();
        // Stops the player loop and wakes both its wait on pendingChunks and the configure wait on
        // playbackLock.
        running = false;
        synchronized (pendingChunks) {
            pendingChunks.notifyAll();
        }
        playbackLock.signalAll();
    }

    @Override // com.seldezo.core.Session.Listener
    public void onTimerTick(long uid) {
        EventDispatcher.dispatch(this, uid);
    }

    @Override
    public void onReset() {
        synchronized (this) {
            // Acts only while the prepare timer is pending; once it is cleared, a reset does
            // nothing.
            if (prepareTaskId != 0) {
                TaskScheduler.getInstance().isPending(prepareTaskId);
                prepareTaskId = 0;
            } else {
                return;
            }
        }
        failed = true;
        running = false;
        synchronized (pendingChunks) {
            pendingChunks.notifyAll();
        }
        playbackLock.signalAll();
    }

    @Override
    public void onFinish() {
        synchronized (this) {
            if (pendingTaskId != 0) {
                pendingTaskId = 0;
            }
        }
        synchronized (this) {
        }
        // Ends the loop without setting failed, so on exit the source buffers are flushed.
        running = false;
        SortableName wearable = owner.get();
        synchronized (pendingChunks) {
            pendingChunks.notifyAll();
        }
        playbackLock.signalAll();
    }

    @Override
    public void start() {
        synchronized (this) {
        }
        SortableName wearable = owner.get();
    }

    @Override
    public void onLevel(int level) {
        // Copied to locals so the null check and the call use the same listener even if
        // setCallback or reset runs meanwhile.
        position = level;
        Object lsnrArg = listenerArg;
        app.audio.stream.AudioEventListener lsnr = listener;
        if (lsnr != null) {
            lsnr.onEvent(level, lsnrArg);
        }
    }

    @Override
    public void prepare() {
    }

    @Override
    public void onPause() {
        synchronized (this) {
            // Serves as the watch's ready report; it counts only while the prepare timer is
            // pending, otherwise it is logged and ignored.
            if (prepareTaskId == 0) {
                LogKt.logWarning("Wearable playback 0 watch reports ready too late");
                return;
            }
            TaskScheduler.getInstance().isPending(prepareTaskId);
            prepareTaskId = 0;
        }
        setReadyState(true);
    }

    @Override
    public void onProgress(int delta) {
        synchronized (pendingChunks) {
            // Queues one frame request and wakes the loop if it is inside its 3-second wait.
            pendingChunks.add(Integer.valueOf(delta));
            pendingChunks.notifyAll();
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void stop() {
        synchronized (pendingChunks) {
            pendingChunks.notifyAll();
        }
        synchronized (this) {
        }
        SortableName wearable = owner.get();
    }

    @Override
    public void seek(int value) {
        volumeLeft = value;
        synchronized (this) {
        }
        SortableName wearable = owner.get();
    }

    @Override
    public void setEnabled(boolean enable) {
        synchronized (this) {
        }
        SortableName wearable = owner.get();
    }

    @Override
    public void setBufferSize(int value) {
        volumeRight = value;
        synchronized (this) {
        }
        SortableName wearable = owner.get();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setCallback(app.audio.stream.AudioEventListener listener, Object arg) {
        listenerArg = arg;
        this.listener = listener;
    }

    @Override
    public boolean configure(int channelCount, int outputSampleRate, int bitDepth, int bufferType, boolean playbackEnabled) {
        SortableName wearable = owner.get();
        // A collected wearable throws, while an unsupported format only returns false.
        if (wearable == null) {
            throw new RuntimeException("wearable does not exist");
        }
        if ((channelCount != 1 && channelCount != 2) || ((bitDepth != 8 && bitDepth != 16) || outputSampleRate <= 0)) {
            return false;
        }
        this.bitDepth = bitDepth;
        sampleRate = outputSampleRate;
        // Example: 16-bit at 44100 Hz gives 8000, so the loop builds a 44100-to-8000 converter on
        // its first frame; 8-bit at 22050 keeps 22050 and takes raw bytes with no conversion.
        this.outputSampleRate = bitDepth == 16 ? 8000 : outputSampleRate;
        running = true;
        synchronized (this) {
            ready = false;
            started = false;
            failed = false;
        }
        playerThread = new BackgroundTask("wearable playback 0") {
            @Override
            protected void doWork() {
                synchronized (WearableAudioPlayer.this) {
                    // The thread can enter playbackLock only after the configure wait releases it,
                    // so the prepare timer starts once configure is already waiting.
                    synchronized (playbackLock) {
                        prepareTaskId = TaskScheduler.getInstance().scheduleTask(6000L, 0L, WearableAudioPlayer.this, "wearable playback start");
                    }
                }
                boolean ended = false;
                // Marks the thread as started; if the watch already reported ready, this completes
                // readiness and wakes configure.
                setReadyState(false);
                AudioFrameSource frameSource = source;
                if (frameSource != null) {
                    AudioConverter converter = null;
                    while (running) {
                        synchronized (pendingChunks) {
                            if (pendingChunks.isEmpty()) {
                                try {
                                    // Timed so the loop rechecks running at least every 3 seconds
                                    // without notifications.
                                    pendingChunks.wait(3000L);
                                } catch (InterruptedException e) {
                                    // ignored
                                }
                            }
                        }
                        // Drains queued requests, one frame each; a null frame marks the end and
                        // stops draining, while the outer loop still runs until running is
                        // cleared.
                        while (running && !ended && pendingChunks.poll() != null) {
                            if (bitDepth == 8) {
                                if (frameSource.takeBytes() == null) {
                                    ended = true;
                                }
                            } else {
                                short[] samples = frameSource.takeSamples();
                                if (samples != null) {
                                    if (converter == null && sampleRate != WearableAudioPlayer.this.outputSampleRate) {
                                        converter = new AudioConverter(sampleRate, WearableAudioPlayer.this.outputSampleRate);
                                        LogKt.logDiag(new StringBuilder().append("(AUDIO) Created wearable player converter: ").append(sampleRate).append(" Hz to ").append(WearableAudioPlayer.this.outputSampleRate).append(" Hz").toString());
                                    }
                                    if (converter != null) {
                                        converter.convert(samples);
                                    }
                                } else {
                                    ended = true;
                                }
                            }
                        }
                    }
                    // After a failure the source stops buffering; on a normal end its buffers are
                    // flushed.
                    if (failed) {
                        frameSource.stopBuffering();
                    } else {
                        frameSource.flushBuffers();
                    }
                    if (converter != null) {
                        converter.close();
                    }
                }
            }
        };
        synchronized (playbackLock) {
            playerThread.start();
            try {
                // Waits with no practical timeout and releases the monitor the player thread
                // needs; interrupts and other throwables are swallowed, so the result rests only
                // on failed.
                playbackLock.wait(Long.MAX_VALUE);
            } catch (Throwable ignored) {
            }
        }
        return !failed;
    }

    @Override
    public boolean isReady() {
        BackgroundTask thread = playerThread;
        return thread != null && thread.isAlive();
    }

    @Override
    public void reset() {
        listener = null;
        listenerArg = null;
        // The running loop keeps the source it read at start, so clearing this field affects only
        // setReadyState and later configure calls.
        source = null;
    }
}
