/*
 * Interface with prepare, start and stop operations for a playback object.
 */
package app.core.audio;

public interface Playback {
	void prepare();
	void start();
	void stop();
}
