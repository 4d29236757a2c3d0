/*
 * Callbacks that receive audio bytes as slices of an array, along with stream lifecycle signals.
 */
package app.audio.stream;

public interface AudioDataSink {
    void onCancel();

    void onClose();

    void onComplete();

    void onData(byte[] data, int position, int length);

    void onFinish();

    void onFlush();

    void onReady();
}
