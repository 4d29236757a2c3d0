package com.seldezo.platform.audio;

import app.audio.stream.AudioEventListener;


public interface AudioPlayback {

	void setEnabled(boolean isEnabled);

	void prepare();

	void setDeviceName(String deviceName);

	void flush();

	int getPosition();

	void setCallback(AudioEventListener callbackListener, Object callbackSource);

	void setVolume(double value);

	boolean isReady();

	void seek(int duration);

	/**
	 * Sample rate, buffer length and count, channel count and vox are applied together, and a flag
	 * is returned.
	 */
	boolean configure(int sampleRate, int bufferLength, int bufferCount, int channelCount, boolean useVox);

	void setBufferSize(int value);

	void reset();

	void start();

	void stop();

}
