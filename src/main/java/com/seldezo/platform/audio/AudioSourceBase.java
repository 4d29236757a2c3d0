/*
 * Gives decoders their common stream behaviour. Position, volume, seeking, start, callbacks and
 * device naming go to a playback engine, and subclasses supply decoded PCM frames through
 * decodeFrame, which takeSamples returns. setListener chooses the engine: a direct player for a
 * null time source, a wearable player otherwise. It then stops the engine it replaced. Three of
 * the buffer methods report to the registered AudioStreamListener and pass along the tag stored by
 * setTag. Level and calibration state come from an optional LevelMeter.
 */
package com.seldezo.platform.audio;

import app.audio.events.SortableName;
import app.audio.stream.AudioEventListener;
import app.audio.stream.AudioStream;
import app.audio.stream.AudioStreamListener;
import app.core.audio.LevelMeter;

public abstract class AudioSourceBase implements AudioStream, AudioFrameSource {
    /**
     * Tag stored by setTag and returned by getContext, and passed to every listener callback.
     */
    protected Object context;
    /**
     * Holds the value setPriority stores after clamping it to -40..40.
     */
    protected int gain;
    protected int position;
    protected AudioStreamListener listener = null;
    /**
     * Playback backend assigned by setListener; most methods call it without a null check, so it
     * has to be set before they run.
     */
    protected AudioPlayback engine;
    protected LevelMeter decoderSession = null;
    protected int channels = 0;
    protected boolean running = false;
    /**
     * Last argument given to setListener, compared by reference to decide whether a new engine is
     * built.
     */
    protected SortableName timeSource = null;
    protected Thread worker = null;

    protected abstract short[] decodeFrame();

    // Maps a level in 0.4 dB steps, centred on -40 dB, to a linear gain factor
    public static float levelToGain(int volume) {
        // For example, 100 gives 0 dB and a factor of 1.0, 50 gives -20 dB and about 0.1, and 0
        // gives -40 dB and about 0.01.
        double gain = (volume * 0.4d) - 40.0d;
        double factor = Math.pow(10.0d, gain / 20.0d);
        return (float) factor;
    }

    @Override
    public int getFrameCount() {
        LevelMeter levelMeter = this.decoderSession;
        // Reads the meter at the engine's current position, and returns 0 when no meter is
        // attached.
        return levelMeter != null ? levelMeter.getLevelAt(this.engine.getPosition()) : 0;
    }

    @Override
    public void setMuted(boolean enabled) {
        this.engine.setEnabled(enabled);
    }

    @Override
    public void flush() {
        this.engine.prepare();
    }

    @Override
    public void setName(String name) {
        AudioPlayback tmp;
        if (name != null && (tmp = this.engine) != null) {
            tmp.setDeviceName(name);
        }
    }

    @Override
    public void setTimeout(int timeout) {
    }

    @Override
    public void setListener(SortableName timeSource) {
        AudioPlayback previous;
        synchronized (this) {
            previous = this.engine;
            // An existing engine for the same time source is kept, and clearing previous means
            // nothing is stopped; on the first call there is no engine yet, so one is always
            // built.
            if (previous != null && timeSource == this.timeSource) {
                previous = null;
            } else {
                this.timeSource = timeSource;
                this.engine = timeSource == null ? new DirectAudioPlayer(this) : new WearableAudioPlayer(this, timeSource);
            }
        }
        // Stop the player that was replaced
        if (previous != null) {
            // This runs after the lock is released, so stopping the old player does not hold this
            // object's monitor.
            previous.stop();
        }
    }

    @Override
    public void release() {
        this.engine.flush();
    }

    @Override
    public boolean isActive() {
        return this.running;
    }

    @Override
    public Object getContext() {
        return this.context;
    }

    @Override
    public int getPosition() {
        return this.engine.getPosition();
    }

    @Override
    public void setCallback(AudioEventListener listener, Object context) {
        this.engine.setCallback(listener, context);
    }

    @Override
    public void setGain(double gain) {
        this.engine.setVolume(gain);
    }

    @Override
    public void flushBuffers() {
        AudioStreamListener audioStreamListener = this.listener;
        if (audioStreamListener != null) {
            // Reports to the listener with the stored tag, and does nothing when no listener is
            // registered; stopBuffering and clearBuffers follow the same pattern with onError and
            // onPause.
            audioStreamListener.onStart(this, this.context);
        }
    }

    @Override
    public void writeBuffer(byte[] data, int length, boolean last) {
    }

    @Override
    public void setPriority(int gain) {
        // Values outside the range are clamped, e.g. 55 stores 40 and -100 stores -40.
        if (gain < -40) {
            gain = -40;
        } else if (gain > 40) {
            gain = 40;
        }
        this.gain = gain;
    }

    @Override
    public void setTag(Object context) {
        this.context = context;
    }

    @Override
    public boolean isPaused() {
        LevelMeter levelMeter = this.decoderSession;
        return levelMeter != null && levelMeter.isCalibrated();
    }

    @Override
    public void setOffset(int offset) {
        // Negative offsets are ignored, while 0 and above are handed to the engine.
        if (offset >= 0) {
            this.engine.seek(offset);
        }
    }

    @Override
    public void stopBuffering() {
        AudioStreamListener audioStreamListener = this.listener;
        if (audioStreamListener != null) {
            audioStreamListener.onError(this, this.context);
        }
    }

    @Override
    public short[] takeSamples() {
        return decodeFrame();
    }

    @Override
    public void start() {
        this.engine.start();
    }

    @Override
    public void stop() {
        // Only clears the flag that isActive reports; the engine is not touched here.
        this.running = false;
    }

    @Override
    public void setEventHandler(AudioStreamListener listener) {
        this.listener = listener;
    }

    @Override
    public byte[] takeBytes() {
        return null;
    }

    @Override
    public void clearBuffers() {
        AudioStreamListener audioStreamListener = this.listener;
        if (audioStreamListener != null) {
            audioStreamListener.onPause(this, this.context);
        }
    }
}
