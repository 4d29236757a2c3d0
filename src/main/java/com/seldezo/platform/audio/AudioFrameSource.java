package com.seldezo.platform.audio;

/**
 * Source of buffered audio frames.
 */
public interface AudioFrameSource {

	/**
	 * Buffered frames are cleared, flushed or stopped by separate calls.
	 */
	void clearBuffers();

	void flushBuffers();

	void stopBuffering();

	/**
	 * Returns the buffered data as a byte array.
	 */
	byte[] takeBytes();

	/**
	 * Returns the buffered data as a sample array.
	 */
	short[] takeSamples();

}
