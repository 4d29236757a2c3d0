/*
 * Storage for history entries and messages: it creates entries of several kinds by path, looks
 * them up, deletes them and runs queries with Counter arguments. bindMessage links a MessageItem
 * to a RingBufferFile and an ImageDiskCache.
 */
package app.history;

import app.session.Counter;
import app.session.ObjectArrayList;

public interface MessageStore {
    Entry createEntry(String path, boolean shouldCreate, int sizeA, int sizeB, String magicNumber);

    Entry createEntryWithTime(String path, boolean shouldCreate, int sizeA, String magicNumber, long timestamp);

    Entry createImageEntry(String path, boolean shouldCreate, int width, int heightA, String magicNumber);

    Entry createThumbEntry(String path, boolean shouldCreate, int heightA, int widthA, String magicNumber);

    Entry createAudioEntry(String path, boolean shouldCreate, int magicNumber, int heightA, String longValue);

    /**
     * Mutable result holder with public fields: a path and a size in whatever unit the implementer
     * uses.
     */
    public static class Entry {
        public String path;
        public long size;
    }

    Entry getEntry(String path);

    ObjectArrayList createQuery(Counter table, Counter sortBy, Counter start,
                            Counter end, Counter filter, Counter userNameFilter, Counter extra);

    void deleteEntry(String key);

    void update(ObjectArrayList items);

    void close();

    void deleteMessage(MessageItem item);

    void clear();

    void bindMessage(MessageItem item, RingBufferFile file, ImageDiskCache cache);
}
