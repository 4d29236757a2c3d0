/*
 * Callback interface for playback events: pause, reset, elapsed progress, level updates and
 * finish.
 */
package app.audio.events;

public interface PlaybackListener {
	void onPause();
	void onReset();
	void onProgress(int elapsed);
	void onLevel(int level);
	void onFinish();
}
