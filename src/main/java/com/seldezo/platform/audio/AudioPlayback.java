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
	 * Channel count, sample rate, bits a sample, buffer length (ms) and the playback flag are applied
	 * together; true when the output is open.
	 */
	boolean configure(int channelCount, int sampleRate, int bitDepth, int bufferMs, boolean playbackEnabled);

	void setBufferSize(int value);

	void reset();

	void start();

	void stop();

}
