/*
 * Abstract audio input whose subclasses report their format and return captured audio as PCM
 * samples or raw bytes.
 */
package com.seldezo.platform.audio;

public abstract class AudioSource 
{
	public abstract int getSampleRate();
	
	public abstract int getChannelCount();
	
	public abstract int getFrameSize();
	
	public abstract short[] readPcm(int skipBuffers);
	
	public abstract byte[] readBytes(int skipBuffers);
	
	public abstract void flush();
}
