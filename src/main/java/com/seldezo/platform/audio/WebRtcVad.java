package com.seldezo.platform.audio;

/**
 * Wraps a native voice-activity detector that is created with the object. A frame is the first
 * length samples of the array, recorded at sampleRate.
 */
class WebRtcVad {
    private int handle = newInstance();

    private static native int newInstance();

    private native int process(int handle, short[] samples, int length, int sampleRate);

    private native void setMode(int handle, int mode);

    public int processFrame(short[] data, int length, int sampleRate) {
        return process(this.handle, data, length, sampleRate);
    }

    public void setAggressiveness(int value) {
        setMode(this.handle, value);
    }
}
