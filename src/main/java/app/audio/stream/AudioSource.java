/*
 * Contract for an audio source that is attached to a SortableName, started and stopped, and that
 * hands its output to the AudioDataSink given through setSink. It reports its format (sample rate,
 * bits per sample, channel count), its buffer, data and delay. It can also build an
 * AudioListenerRegistry decoder for a given name.
 */
package app.audio.stream;

import app.audio.events.SortableName;

import com.seldezo.platform.audio.AudioListenerRegistry;
import com.seldezo.platform.audio.AudioParams;

public interface AudioSource {
    void attach(SortableName sortableName);

    void start();

    void stop();

    void reset();

    void setSink(AudioDataSink sink);

    void processSamples(short[] samples);

    AudioListenerRegistry createDecoder(SortableName sortableName);

    boolean isEnabled();

    boolean isReady();

    int getId();

    String getName();

    int getLength();

    int getBufferSize();

    byte[] getData();

    int getSampleRate();

    int getBitsPerSample();

    int getChannels();

    AudioParams getJitterBuffer();

    int getDelay();

    boolean isEnabledFor(int id, boolean isTransmitting);
}
