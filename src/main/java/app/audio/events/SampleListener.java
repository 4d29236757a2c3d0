/*
 * Callback interface for a sample stream: a start notice, its sample rate, and blocks of 16-bit
 * samples.
 */
package app.audio.events;

public interface SampleListener {
	void onStart();
	void onSampleRate(int sampleRate);
	void onSamples(short[] shorts);
}
