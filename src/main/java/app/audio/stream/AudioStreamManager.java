/*
 * Lookup surface over audio channels and sources: it opens a source by id with parameters, indexes
 * channels, and reports the id range and count.
 */
package app.audio.stream;

import com.seldezo.platform.audio.AudioParams;

public interface AudioStreamManager {
    AudioSource openStream(int id, AudioParams params);

    AudioStream getChannel(int index);

    int getCount();

    int getFirstId();

    int getLastId();

    AudioSource getStream(int id, int index);

    String getStreamName(int id);
}
