/*
 * Package-private callbacks for audio lifecycle changes, progress deltas, errors and sample data.
 */
package com.seldezo.platform.audio;

interface AudioEventListener {
	void onStart();
	void onStop();
	void onProgress(int delta);
	void onReady();
	void onError();
	void onData(short[] result);
	void onEnd();
}
