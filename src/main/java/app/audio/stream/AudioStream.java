/*
 * Contract for a playable audio stream. It is configured through setters such as gain, looping,
 * mute, offset, priority, timeout and tag, fed bytes through writeBuffer, and driven by start,
 * stop and flush. It reports to an AudioStreamListener or to an AudioEventListener.
 */
package app.audio.stream;

import app.audio.events.SortableName;

public interface AudioStream {
    byte[] getBuffer();

    Object getContext();

    int getFrameCount();

    String getName();

    int getPosition();

    boolean isActive();

    boolean isPaused();

    void flush();

    void release();

    void setCallback(AudioEventListener listener, Object tag);

    void setEventHandler(AudioStreamListener listener);

    void setGain(double gain);

    void setListener(SortableName sortableName);

    void setLooping(boolean looping);

    void setMuted(boolean muted);

    void setName(String name);

    void setOffset(int offset);

    void setPriority(int priority);

    void setTag(Object tag);

    void setTimeout(int timeout);

    void start();

    void stop();

    void writeBuffer(byte[] data, int length, boolean complete);
}
