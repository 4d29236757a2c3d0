/*
 * Keeps contact profiles as JSON files in a Storage and mirrors their file names in two sorted
 * in-memory lists: one ordered by the string comparator for lookup, and one by the timestamp
 * comparator for eviction, capped at 1000 keys. open records the storage and starts initialize in
 * the background. initialize scans the existing files, drops empty, repeated and overflow files,
 * then publishes the lists and wakes threads blocked in awaitIdle or drainQueue. write, read and
 * evict change the lists under the lock and do file I/O outside it. Before undoing any list change
 * they check that diskCache still holds the same storage. Requests queued through enqueue are
 * served by a single background drainQueue run.
 */
package app.cache;

import app.contacts.avatar.ContactRecord;
import app.device.Clock;
import app.device.Gate;
import app.device.ObjectComparator;
import app.device.Storage;
import app.device.StorageWrapper;
import app.device.TaskExecutor;
import app.device.TaskRunner;
import app.session.BooleanHolder;
import app.session.ObjectArrayList;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.FileLock;
import com.seldezo.platform.TimerManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static app.session.StringUtils.decodeUtf8;
import static app.session.StringUtils.toUtf8Bytes;
import static app.text.TextBuilders.concatPair;
import static com.seldezo.core.AudioUtils.allocateBytes;
import static com.seldezo.core.AudioUtils.indexOfSortedWith;
import static com.seldezo.core.AudioUtils.insertIfAbsent;
import static com.seldezo.core.AudioUtils.removeSortedMatch;
import static com.seldezo.platform.ImageUtils.isEmpty;

public class DiskProfileCache {
    /**
     * Cap on keys kept. It is checked after each new key in write and during the initial scan;
     * when exceeded, the key first in diskEntries is removed.
     */
    private final int maxDiskEntries = 1000;
    private Storage diskCache;
    /**
     * Each open that accepts a storage creates a fresh holder set to false. Every public operation
     * treats a null or enabled holder as closed, and initialize stops scanning once it is enabled.
     */
    private BooleanHolder cancellation;
    /**
     * True from open until initialize publishes its lists. While it is set, write, read and evict
     * do nothing, and awaitIdle and drainQueue block.
     */
    private boolean initializing;
    private final ObjectArrayList diskKeys = new ButtonList(); // the list includes storage keys sorted by the contact name (ascending)
    /**
     * write, read, evict and initialize change both lists together under the lock, adding or
     * removing the same key string in each.
     */
    private final ObjectArrayList diskEntries = new ButtonList(); // the list includes storage keys sorted by the last usage time (ascending)
    /**
     * Pending disk reads. enqueue schedules a drain only when it finds this empty; later items are
     * picked up by that same run.
     */
    private final ArrayList<PendingProfile> queue = new ArrayList<>();
    /**
     * Monitor for every field above, also used with wait and notifyAll to signal the end of
     * initialization.
     */
    private final Gate lock = new Gate();

    public DiskProfileCache() {
    }

    public void write(ContactBase profile, String account) {
        // adds the profile to the disk store
        String name = profile.name;
        if (isEmpty(name))
            return;

        // The key carries the name, the account, a type flag (0 for UserInfo, 1 otherwise), the
        // current base time in seconds and the profile's creation time, so each rewrite produces a
        // new key string.
        String key = ContactKeys.buildKey(
            name,
            account,
            !(profile instanceof UserInfo) ? 1 : 0,
            Clock.getBaseTime() / 1000,
            profile.getCreatedTime());
        String keyToRemove = null;
        String keyToUpdate = null;
        Storage storage;
        ObjectComparator timeComparator = ContactKeys.obtainTimestampComparator();
        ObjectComparator nameComparator = ContactKeys.obtainStringComparator();

        synchronized (lock) {
            // A closed, still scanning or cancelled cache drops the write rather than deferring
            // it.
            if (initializing || (diskCache == null) || (cancellation == null) || cancellation.isEnabled())
                return;
            storage = diskCache;

            // When no equal key exists, index serves as the insertion point for the insertAt
            // below.
            int index = diskKeys.binarySearch(nameComparator, key);
            if ((index > -1) && (index < diskKeys.size())) {
                Object item = diskKeys.get(index);
                // A match under the string comparator counts as the same profile. The stored key
                // is replaced in place by the new one, which keeps diskKeys sorted.
                if (nameComparator.compare(key, item) == 0) {
                    keyToUpdate = (String)item;
                    long timestamp = ContactKeys.parseTrailingTime(keyToUpdate);
                    // An equal creation time means the file already holds this version, so nothing
                    // is rewritten or re-timed.
                    if (timestamp == profile.getCreatedTime())
                        return;

                    // The old key leaves diskEntries before the new one is inserted, because its
                    // position there depends on the time part being replaced.
                    removeSortedMatch(timeComparator, diskEntries, keyToUpdate);
                    diskKeys.set(index, key);
                }
            }
            if (keyToUpdate == null)
                diskKeys.insertAt(key, index);
            insertIfAbsent(timeComparator, diskEntries, key);
        }

        // Serializing and writing run outside the lock, using the storage captured under it.
        JSONObject json = profile.toJson();
        if (json != null) {
            boolean success = storage.writeBytes(key, toUtf8Bytes(json.toString()));
            // A failed write takes the new key back out of both lists, but only if the cache was
            // not reopened with another storage in the meantime.
            if (!success) {
                synchronized (lock) {
                    if (diskCache == storage) {
                        removeSortedMatch(timeComparator, diskEntries, key);
                        removeSortedMatch(nameComparator, diskKeys, key);
                    }
                }
            }
        }

        // On an update, the file under the replaced key is deleted after the new file is written.
        if (keyToUpdate != null)
            storage.deleteFile(keyToUpdate);
        else {
            synchronized (lock) {
                if (diskCache == storage) {
                    // Only a new key can push the count past the cap. Example: with 1000 keys,
                    // adding one makes 1001. The first key in diskEntries, the earliest under the
                    // timestamp comparator, is then dropped from both lists, and its file is
                    // deleted outside the lock.
                    if (diskKeys.size() > maxDiskEntries) {
                        keyToRemove = (String)diskEntries.get(0);
                        diskEntries.remove(0);
                        removeSortedMatch(nameComparator, diskKeys, keyToRemove);
                    }
                }
            }

            if (keyToRemove != null)
                storage.deleteFile(keyToRemove);
        }
    }

    /**
     * Each write takes and releases the lock on its own, so calls from other threads may
     * interleave with these.
     */
    public void writeAll(List<ContactBase> items, String account) {
        for (ContactBase i : items) {
            write(i, account);
        }
    }

    public void awaitIdle(Gate gate) {
        // waits until the initialization is complete;
        // with a gate, stops waiting once the gate is signaled
        while (true) {
            synchronized (lock) {
                // Returns at once when no storage is open or the scan has finished.
                if ((diskCache == null) || !initializing)
                    break;
                if (gate == null) {
                    try {
                        // Without a gate, the thread sleeps on the lock until initialize calls
                        // notifyAll; wait releases the lock meanwhile.
                        lock.wait(Long.MAX_VALUE);
                    } catch (Throwable ignore) { }
                }
            }

            // With a gate, the loop polls every 100 ms outside the lock, so a signaled gate ends
            // the wait even if initialization never finishes.
            if (gate != null) {
                gate.waitFor(100);
                if (gate.isSignaled())
                    break;
            }
        }
    }

    public void clear(String account) {
        // clears the cache
        synchronized (lock) {
            // Both lists are emptied together, so lookups miss right away, before the task below
            // runs.
            diskEntries.reset();
            diskKeys.reset();
        }

        TimerManager.getInstance().execute(new TokenTask(account), "clear profiles");
    }

    public void evict(ContactRecord contact, String account) {
        // removes the profile from the cache

        String fileToRemove;
        Storage storage;
        synchronized (lock) {
            if (initializing || (diskCache == null) || (cancellation == null) || cancellation.isEnabled())
                return;

            storage = diskCache;

            String name = ((ContactBase)contact).name;
            if (isEmpty(name))
                return;

            // The key is built with a zero time. removeSortedMatch returns the stored key matching
            // under the string comparator, and that stored name, not the built key, is the file
            // deleted.
            String key = ContactKeys.buildKey(name, account, !(contact instanceof UserInfo) ? 1 : 0, 0, contact.getCreatedTime());

            fileToRemove = (String)removeSortedMatch(ContactKeys.obtainStringComparator(), diskKeys, key);
            // Nothing is known under this name, so no file is deleted.
            if (fileToRemove == null)
                return;
            removeSortedMatch(ContactKeys.obtainTimestampComparator(), diskEntries, fileToRemove);
        }

        storage.deleteFile(fileToRemove);
    }

    public ContactBase read(String name, String account, int type) {
        // returns the profile from the storage

        if (isEmpty(name))
            return null;
        // Any non-zero type becomes 1, the same flag write derives from a non-UserInfo profile.
        if (type != 0)
            type = 1;
        String searchKey = ContactKeys.buildKey(name, account, type, 0, 0);

        ObjectComparator timeComparator = ContactKeys.obtainTimestampComparator();
        ObjectComparator nameComparator = ContactKeys.obtainStringComparator();

        boolean touch = false;
        String keyToTouch = null;
        String touchedKey = null;
        Storage storage;
        BooleanHolder token;
        synchronized (lock) {
            if (initializing || (diskCache == null) || (cancellation == null) || cancellation.isEnabled())
                return null;
            storage = diskCache;
            token = cancellation;

            int search = indexOfSortedWith(nameComparator, diskKeys, searchKey);
            if (search < 0)
                return null;

            keyToTouch = (String)diskKeys.get(search);

            // The leading time is the seconds value used when the key was last built. Example:
            // leading 600000 and now 1000000 give an age of 400000, which exceeds 300000, so the
            // key is rebuilt with now and the same trailing time, then re-sorted in diskEntries. A
            // negative age, from a clock set back, also triggers this.
            long createTime = ContactKeys.parseLeadingTime(keyToTouch);
            long now = Clock.getBaseTime() / 1000;
            long howOldIs = now - createTime;
            touch = ((howOldIs < 0) || (howOldIs > 300000));
            if (touch) {
                touchedKey = ContactKeys.buildKey(name, account, type, now, ContactKeys.parseTrailingTime(keyToTouch));
                removeSortedMatch(timeComparator, diskEntries, keyToTouch);
                insertIfAbsent(timeComparator, diskEntries, touchedKey);
                diskKeys.set(search, touchedKey);
            } else
                touchedKey = keyToTouch;
        }

        // The rename runs outside the lock. The lists already name touchedKey, so if the rename
        // fails the file still sits under the old key.
        boolean renamed = true;
        if (touch)
            renamed = storage.renameFile(keyToTouch, touchedKey);

        ContactBase profile = null;
        if (renamed) {
            // The file path is the storage path plus the key, with a '/' added only when the path
            // does not already end in one.
            String storagePath = storage.getPath();
            String filePath = "";
            if (storagePath != null) {
                storagePath = concatPair("", storagePath);
                if ((storagePath.length() > 0) && (storagePath.charAt(storagePath.length() - 1) != '/'))
                    storagePath += "/";
                filePath = concatPair(storagePath, touchedKey);
            }
            FileLock file = new FileLock(filePath, 0);
            if (file.isOpen()) {
                int length = file.length();
                if (length > 0) {
                    // The file is read once for its reported length; a short read decodes only the
                    // bytes returned.
                    byte[] fileData = allocateBytes(length);
                    int read = file.read(fileData, 0, fileData.length);
                    if (read > 0) {
                        String profileAsJson = decodeUtf8(fileData, 0, read);
                        // Type 0 is parsed as UserInfo and type 1 as ChannelInfo.
                        switch (type) {
                            case 0:
                                profile = UserInfo.fromJsonString(profileAsJson);
                                break;
                            case 1:
                                profile = ChannelInfo.fromJsonString(profileAsJson);
                                break;
                        }
                    }
                }

                file.close();
            }
        }

        // A missing, empty or unparsable file removes the key from both lists, unless the cache
        // was reopened or cancelled. The file is then deleted under whichever name it holds after
        // the rename attempt.
        if (profile == null) {
            synchronized (lock) {
                if ((diskCache == storage) && !token.isEnabled()) {
                    removeSortedMatch(nameComparator, diskKeys, touchedKey);
                    removeSortedMatch(timeComparator, diskEntries, touchedKey);
                }
            }

            storage.deleteFile(renamed ? touchedKey : keyToTouch);

            return null;
        }

        // The returned profile takes the requested name, replacing whatever name the JSON held.
        profile.name = name;
        return profile;
    }

    /**
     * Unlike read, this also queues while the scan is running, because drainQueue waits for the
     * scan to finish. The cancellation argument belongs to the request and is separate from this
     * cache's own token.
     */
    public void enqueue(String name, String account, int type, ProfileListener listener, Object context, BooleanHolder cancellation) {
        synchronized (lock) {
            if ((diskCache == null) || (this.cancellation == null) || this.cancellation.isEnabled())
                return;
            // Only the item that finds the queue empty schedules drainQueue; later items are taken
            // by that same run.
            if (queue.isEmpty()) {
                PendingProfile item = new PendingProfile(name, account, type, listener, context, cancellation);
                queue.add(item);

                TimerManager.getInstance().execute(
                    this::drainQueue,
                    "run disk profile requests"
                );
            } else {
                queue.add(new PendingProfile(name, account, type, listener, context, cancellation));
            }
        }
    }

    public boolean isOpen() {
        synchronized (lock) {
            return (diskCache != null);
        }
    }

    /**
     * isOpen is true as soon as open accepts a storage, while isReady also needs the scan to have
     * finished.
     */
    public boolean isReady() {
        synchronized (lock) {
            return ((diskCache != null) && !initializing);
        }
    }

    public void drainQueue() {
        // processes the queue
        Storage storage = diskCache;
        BooleanHolder cancellation = this.cancellation;

        while (!cancellation.isEnabled()) {
            PendingProfile item;
            synchronized (lock) {
                if ((diskCache != storage) || cancellation.isEnabled())
                    return;
                // Blocks until initialize publishes the keys and calls notifyAll.
                while (initializing) {
                    try {
                        lock.wait(Long.MAX_VALUE);
                    } catch (Throwable ignore) {
                    }
                }
                if (queue.isEmpty())
                    return;

                // Items are taken in arrival order and handed to their own deliver outside the
                // lock, so enqueue can keep adding meanwhile.
                item = queue.get(0);
                queue.remove(0);
            }

            item.deliver(this);
        }
    }

    /**
     * The callback runs through the executor on every path: at once when the storage is
     * unavailable or a storage is already open, and otherwise at the end of initialize.
     */
    public void open(Storage storage, TaskExecutor executor, Runnable cidoCallback) {
        // opens the storage and loads its keys in the background

        if (!((StorageWrapper)storage).isAvailable())
            TaskRunner.runWith(cidoCallback, executor);
        else {
            synchronized (lock) {
                if (diskCache != null)
                    TaskRunner.runWith(cidoCallback, executor);
                else {
                    diskCache = storage;
                    // A new token for each open lets initialize and drainQueue tell, by comparing
                    // diskCache and the token, whether they belong to an older open.
                    cancellation = new BooleanHolder(false);
                    diskEntries.reset();
                    initializing = true;

                    // initialize receives this storage and token so it can check on finishing
                    // whether this open is still current.
                    TimerManager.getInstance().execute(
                        () -> initialize(storage, cancellation, executor, cidoCallback),
                        "disk profile cache init"
                    );
                }
            }
        }
    }

    private void initialize(Storage storage, BooleanHolder cancellation, TaskExecutor executor, Runnable ciDoDone) {
        // Opening and listing run without the lock. Results collect in temporary lists that no
        // other thread sees.
        storage.open();
        ObjectArrayList tempEntries = new ButtonList();
        ObjectArrayList tempKeys = new ButtonList();

        String[] files = storage.listFiles();
        if (files != null) {
            ObjectComparator timeComparator = ContactKeys.obtainTimestampComparator();
            ObjectComparator nameComparator = ContactKeys.obtainStringComparator();

            // The scan stops early once the token is enabled, leaving the remaining files
            // untouched.
            for (int i = 0; (i < files.length) && !cancellation.isEnabled(); ++i) {
                String item = files[i];
                String keyToRemove = null;

                // Valid cache keys with data are kept, unless repeated or over the limit.
                // Other files are removed unless the storage is persistent.
                if (ContactKeys.isValidKey(item)) {
                    if (storage.getFileSize(item) <= 0)
                        storage.deleteFile(item); // zero-length files useless for everyone
                    else {
                        // this is a valid file with a non-zero length
                        int search = tempKeys.binarySearch(nameComparator, item);
                        // Two files matching under the string comparator are treated as one
                        // profile. The one listed later is deleted and the first is kept.
                        if ((search > -1) && (search < tempKeys.size()) && (nameComparator.compare(item, tempKeys.get(search)) == 0)) {
                            // this is a repeated key; need to remove this one
                            storage.deleteFile(item);
                        } else {
                            tempKeys.insertAt(item, search);
                            search = tempEntries.binarySearch(timeComparator, item);
                            tempEntries.insertAt(item, search);
                            // The cap applies during the scan too: past 1000 keys, the earliest
                            // key in time order is dropped and its file deleted.
                            if (tempKeys.size() > maxDiskEntries) {
                                keyToRemove = (String)tempEntries.get(0);
                                tempEntries.remove(0);
                                removeSortedMatch(nameComparator, tempKeys, keyToRemove);
                            }
                        }
                    }
                } else if (!storage.isPersistent())
                    storage.deleteFile(item);
                if (keyToRemove != null)
                    storage.deleteFile(keyToRemove);
            }
        }

        synchronized (lock) {
            // Results are published only if this open is still current and not cancelled.
            // appendAll keeps the temporary lists' order, which already matches each list's
            // comparator.
            if ((diskCache == storage) && !cancellation.isEnabled()) {
                initializing = false;
                diskEntries.appendAll(tempEntries);
                diskKeys.appendAll(tempKeys);
                try {
                    // Wakes threads in awaitIdle and drainQueue that are waiting on the lock.
                    lock.notifyAll();
                } catch (Throwable ignore) { }
            }
        }

        // The callback runs even when the scan results were discarded.
        TaskRunner.runWith(ciDoDone, executor);
    }
}
