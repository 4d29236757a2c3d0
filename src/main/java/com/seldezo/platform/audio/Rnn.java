/*
 * Wraps a native model reached through an integer handle that the constructor creates from action.
 * process denoises samples and getVoiceActivity scores them. release frees the native instance and
 * sets the handle to 0.
 */
package com.seldezo.platform.audio;

public class Rnn {
    private int handle;

    private native float calculateVoiceActivity(int handle, short[] samples);

    private native void deleteInstance(int handle);

    private native short[] denoise(int handle, short[] samples, float[] data);

    private static native int newInstance(int action);

    public Rnn(int action) {
        this.handle = newInstance(action);
    }

    public void release() {
        deleteInstance(this.handle);
        this.handle = 0;
    }

    public short[] process(short[] data) {
        // Null or empty input comes back unchanged without a native call.
        return (data == null || data.length == 0) ? data : denoise(this.handle, data, null);
    }

    public float getVoiceActivity(short[] data) {
        return calculateVoiceActivity(this.handle, data);
    }
}
