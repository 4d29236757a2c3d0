/*
 * A single callback that receives an integer event code and an untyped payload.
 */
package app.audio.stream;

public interface AudioEventListener {
    void onEvent(int event, Object data);
}
