package com.seldezo.platform.audio;

/**
 * Wraps a native voice-activity detector that is created with the object. The offset and length
 * let a frame be read from inside a larger buffer.
 */
class WebRtcVad {
    private int handle = newInstance();

    private static native int newInstance();

    private native int process(int handle, short[] samples, int offset, int length);

    private native void setMode(int handle, int mode);

    public int processFrame(short[] data, int offset, int length) {
        return process(this.handle, data, offset, length);
    }

    public void setAggressiveness(int value) {
        setMode(this.handle, value);
    }
}
