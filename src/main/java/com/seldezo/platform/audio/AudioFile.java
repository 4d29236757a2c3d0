package com.seldezo.platform.audio;

/**
 * A readable audio file: samples in 16- or 8-bit form and the format of the open file.
 */
public abstract class AudioFile {
	public abstract short[] readPcm(int count);

	public abstract byte[] readBytes(int count);

	public abstract void close();

	public abstract int getChannelCount();

	public abstract int getSampleRate();

	public abstract int getSampleSize();
}
