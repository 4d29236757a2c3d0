/*
 * Acts as a timer listener that detects a stalled microphone recorder. When the timer finishes and
 * idleCheck is not enabled, it logs a deadlock, sets stopFlag and wakes threads waiting on the
 * AudioRecord's monitor so they can observe the flag. Timer ticks are handed on to
 * EventDispatcher.
 */
package com.seldezo.platform.audio;

import android.media.AudioRecord;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.LogWriter;
import com.seldezo.core.Session;

import app.session.BooleanHolder;

public final class RecorderWatchdog implements Session.Listener {
    public final BooleanHolder idleCheck;
    public final AudioRecord recorder;
    public final MicrophoneRecorder owner;
    public final BooleanHolder stopFlag;

    public RecorderWatchdog(MicrophoneRecorder owner, BooleanHolder idleCheck, BooleanHolder stopFlag, AudioRecord recorder) {
        this.owner = owner;
        this.idleCheck = idleCheck;
        this.stopFlag = stopFlag;
        this.recorder = recorder;
    }

    @Override
    public final void onTimerDone(long id) {
        MicrophoneRecorder owner = this.owner;
        BooleanHolder idleCheck = this.idleCheck;
        BooleanHolder stopFlag = this.stopFlag;
        AudioRecord recorder = this.recorder;
        // If idleCheck is enabled by the time the timer ends, nothing happens.
        if (!idleCheck.isEnabled()) {
            LogWriter logger = owner.logger;
            if (logger != null) {
                logger.logDebug("(AUDIO) Recorder is deadlocked");
            }
            // The flag is set before notifyAll, so a woken waiter already sees it.
            stopFlag.setEnabled(true);
            // Wake the thread waiting on the recorder
            synchronized (recorder) {
                // notifyAll needs the recorder's monitor, which the enclosing synchronized block
                // holds; without it, IllegalMonitorStateException is thrown.
                recorder.notifyAll();
            }
        }
    }

    @Override
    public void onTimerTick(long id) {
        EventDispatcher.onTimerTick(this, id);
    }
}
