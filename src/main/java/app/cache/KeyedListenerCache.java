/*
 * Holds IconNode listeners in a list kept sorted by an image flag and then by key, so add and find
 * can use binary search. Lookups pass the cache itself as the search key: pendingKey and
 * pendingFlag are set under the instance lock just before each search and read by the shared Entry
 * comparator. add keeps the first listener for a given key and flag and ignores later duplicates.
 * find returns that entry's listener, and clear releases every entry and empties the list.
 */
package app.cache;

import app.device.ObjectComparator;
import app.session.ObjectArrayList;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.cache.IconNode;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

public class KeyedListenerCache {
    /**
     * One stored listener with its key and image flag; the constructor calls into the listener, so
     * the listener must be non-null, which add guarantees.
     */
    private static class Entry {
        private static ObjectComparator comparator;

        Entry(String k, boolean i, IconNode l) {
            key = k;
            image = i;
            listener = l;
            l.getParent();
        }

        private String key;

        private boolean image;

        private IconNode listener;

        /**
         * Entries whose flag is false sort before those whose flag is true. Within the same flag,
         * keys compare case-sensitively by String.compareTo, with null treated as empty. For
         * example, (b, false) comes before (a, true).
         */
        static ObjectComparator getComparator() {
            ObjectComparator c = comparator;
            if (c == null) {
                c = new ObjectComparator() {
                    @Override
                    public int compare(Object x, Object y) {
                        String xs = null;
                        String ys = null;
                        boolean xi = false;
                        boolean yi = false;
                        if (x != null) {
                            if (x instanceof KeyedListenerCache) {
                                KeyedListenerCache c = (KeyedListenerCache) x;
                                xs = c.pendingKey;
                                xi = c.pendingFlag;
                            } else if (x instanceof Entry) {
                                Entry e = (Entry) x;
                                xs = e.key;
                                xi = e.image;
                            }
                        }
                        if (y != null) {
                            if (y instanceof KeyedListenerCache) {
                                KeyedListenerCache c = (KeyedListenerCache) y;
                                ys = c.pendingKey;
                                yi = c.pendingFlag;
                            } else if (y instanceof Entry) {
                                Entry e = (Entry) y;
                                ys = e.key;
                                yi = e.image;
                            }
                        }
                        if (xi == yi) {
                            return (xs != null ? xs : "").compareTo(ys != null ? ys : "");
                        }
                        return yi ? -1 : 1;
                    }
                };
                comparator = c;
            }
            return c;
        }

        /**
         * Returns null once release has run.
         */
        IconNode acquireListener() {
            IconNode l = listener;
            if (l != null) {
                listener.getParent();
                return listener;
            }
            return null;
        }

        /**
         * Drops both the key and the listener.
         */
        void release() {
            IconNode l = listener;
            if (l != null) {
                l.getFirstChild();
                listener = null;
            }
            key = null;
        }
    }

    // Search probe: the comparator reads these when this instance is passed as the key
    private String pendingKey;
    private boolean pendingFlag;
    /**
     * Created lazily on the first add and never set back to null; clear only resets it.
     */
    private ObjectArrayList entries;

    /**
     * Empty keys and null listeners are ignored.
     */
    public void add(String key, boolean image, IconNode listener) {
        if (!ImageUtils.isEmpty(key) && listener != null) {
            synchronized (this) {
                if (entries == null) {
                    entries = new ButtonList();
                }
                if (entries.empty()) {
                    entries.add(new Entry(key, image, listener));
                } else {
                    ObjectComparator c = Entry.getComparator();
                    pendingKey = key;
                    pendingFlag = image;

                    // The result is used as an insertion index from 0 to size. A new entry goes
                    // there unless the entry already at that index compares equal, which skips
                    // duplicates.
                    int i = entries.binarySearch(c, this);
                    if (i >= 0 && i <= entries.size()) {
                        if (i == entries.size() || c.compare(this, entries.get(i)) != 0) {
                            entries.insertAt(new Entry(key, image, listener), i);
                        }
                    }
                }
            }
        }
    }

    public IconNode find(String key, boolean image) {
        if (!ImageUtils.isEmpty(key)) {
            synchronized (this) {
                if (entries != null) {
                    ObjectComparator c = Entry.getComparator();

                    pendingKey = key;
                    pendingFlag = image;
                    // An index outside the list means no match.
                    int i = AudioUtils.indexOfSortedWith(c, entries, this);
                    if (i >= 0 && i < entries.size()) {
                        return ((Entry) entries.get(i)).acquireListener();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Releases each entry before emptying the list.
     */
    public void clear() {
        synchronized (this) {
            if (entries != null) {
                for (int i = 0; i < entries.size(); i++) {
                    ((Entry) entries.get(i)).release();
                }
                entries.reset();
            }
        }
    }
}
