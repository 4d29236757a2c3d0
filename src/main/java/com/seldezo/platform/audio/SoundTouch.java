/*
 * Wraps a native tempo changer reached through an integer handle. The setters pass channel count,
 * sample rate and tempo to it. processAudio runs samples through changeTempo, and finish calls the
 * native flush.
 */
package com.seldezo.platform.audio;

class SoundTouch {
    /**
     * Created in the field initializer, so each instance owns one native object until release
     * deletes it and sets the handle to 0.
     */
    private int handle = newInstance();

    public SoundTouch() {
    }

    private native short[] changeTempo(int handle, short[] samples);

    private native void deleteInstance(int handle);

    private native void flush(int handle);

    private static native int newInstance();

    private native void setChannels(int handle, int channels);

    private native void setSampleRate(int handle, int sampleRate);

    private native void setTempo(int handle, double tempo);

    public short[] processAudio(short[] data) {
        return changeTempo(this.handle, data);
    }

    public void release() {
        deleteInstance(this.handle);
        this.handle = 0;
    }

    public void finish() {
        flush(this.handle);
    }

    public void setChannelCount(int value) {
        setChannels(this.handle, value);
    }

    public void setSampleRate2(int value) {
        setSampleRate(this.handle, value);
    }

    public void applyTempo(double value) {
        setTempo(this.handle, value);
    }
}
