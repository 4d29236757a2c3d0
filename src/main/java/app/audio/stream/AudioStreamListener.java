/*
 * Callbacks from an AudioStream, each given the stream and an opaque tag. onRead is the only one
 * that returns data, as a byte array.
 */
package app.audio.stream;

public interface AudioStreamListener {
    byte[] onRead(AudioStream stream, Object tag);

    void onStart(AudioStream stream, Object tag);

    void onStop(AudioStream stream, Object tag);

    void onError(AudioStream stream, Object tag);

    void onPause(AudioStream stream, Object tag);

    void onResume(AudioStream stream, Object tag);
}
