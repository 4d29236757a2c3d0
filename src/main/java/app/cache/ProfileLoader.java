/*
 * Keeps an in-memory cache of user and channel profiles, capped at 200 entries and indexed twice:
 * entriesByKey by type and normalized name for lookup, and entriesByTime by last use for eviction.
 * lookupProfile returns what is cached, records a weakly held listener, and marks unknown or stale
 * entries as pending. flushPending then sends the pending names in one ProfilesConnection request,
 * either at once or after a 500 ms timer. Results come back through postProfiles and deliverAll to
 * deliver, which may write profiles to the host's DiskProfileCache and calls onProfileLoaded or
 * onProfileMissing. Lookups do nothing until start is called, and stop resets all state.
 */
package app.cache;

import android.os.SystemClock;

import app.device.ObjectComparator;
import app.roster.Contact;
import app.session.BooleanHolder;
import app.session.ObjectArrayList;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ProfilesConnection;
import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.TimerManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static com.seldezo.core.AudioUtils.findSortedWith;
import static com.seldezo.core.AudioUtils.insertIfAbsent;
import static com.seldezo.core.AudioUtils.removeSortedMatch;
import static com.seldezo.platform.ImageUtils.isEmpty;
import static com.seldezo.platform.ImageUtils.toLowerCaseNormalized;

public class ProfileLoader implements Session.Listener {

    public ProfileLoader(ClientCore host) {
        this.host = host;
    }

    private final ClientCore host;
    /**
     * Entry cap shared by lookupProfile and putProfile; a negative value turns eviction off.
     */
    private final int maxEntries = 200;
    /**
     * Sorted by CacheEntry.timeComparator. An entry must be removed before its lastUse changes and
     * reinserted afterwards, or it can no longer be found here.
     */
    private final ObjectArrayList entriesByTime = new ButtonList();
    /**
     * Sorted by CacheEntry.keyComparator, holding at most one entry per type and normalized name.
     */
    private final ObjectArrayList entriesByKey = new ButtonList();
    /**
     * Reusable probe for binary searches, used only while holding this object's lock.
     */
    private final CacheKey lookupKey = new CacheKey();
    /**
     * Entries awaiting a fetch, sorted by keyComparator. flushPending detaches the whole list, and
     * the next lookup that needs a fetch starts a new one.
     */
    private ObjectArrayList pendingEntries = null;
    /**
     * Here an enabled holder means started: start creates it as true, and stop sets it false and
     * drops it.
     */
    private BooleanHolder cancellation;
    /**
     * Id of the scheduled 500 ms delay timer, or -1 when none is pending.
     */
    private long pendingTimerId = -1;

    /**
     * Lets a search use a bare name and type without allocating a CacheEntry; keyComparator reads
     * its fields directly.
     */
    private static class CacheKey {
        public String name;
        public int type;
    }

    /**
     * lastUse orders the entry in entriesByTime. lastAccess is the time of the last fetch request
     * or store and drives the one-hour freshness check. Once any lookup sets fromStore, fetched
     * profiles for this entry are written to the disk cache.
     */
    private static class CacheEntry {
        public ContactBase profile;
        public long lastAccess;
        public long lastUse;
        /**
         * Holds null, a single two-element WeakReference array (listener, context), or an
         * ObjectArrayList of such arrays. It is non-null only while a request for the entry is
         * outstanding, and it is emptied when results are delivered.
         */
        public Object callbacks;
        public final String name;
        public final String key;
        public final int type;
        public boolean fromStore;

        public CacheEntry(String name, String key, int type) {
            this.name = name;
            this.key = key;
            this.type = type;
        }

        /**
         * Each registration is held through weak references, so a cached entry does not keep
         * listeners or contexts alive. The field grows from a single pair to a list on the second
         * call.
         */
        public synchronized void addCallback(ProfileListener listener, Object context) {
            WeakReference<?>[] newCallback = new WeakReference<?>[]{new WeakReference<>(listener), context == null ? null : new WeakReference<>(context)};
            if (callbacks == null)
                callbacks = newCallback;
            else if (callbacks instanceof ObjectArrayList)
                ((ObjectArrayList)callbacks).add(newCallback);
            else {
                // A ButtonList is used so the instanceof ObjectArrayList check above recognises the
                // list on the next call.
                ArrayList<Object> list = new ButtonList();
                list.add(callbacks);
                list.add(newCallback);
                callbacks = list;
            }
        }

        /**
         * Orders by lastUse, then type, then normalized name, so entries used in the same
         * millisecond still compare distinct and stay findable. Anything that is not an entry
         * counts as time 0, type 0 and an empty name.
         */
        public static final ObjectComparator timeComparator = new ObjectComparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                long lhsAccess = 0;
                int lhsType = 0;
                String lhsName = "";
                if ((lhs instanceof CacheEntry)) {
                    CacheEntry lhsEntry = (CacheEntry)lhs;
                    lhsAccess = lhsEntry.lastUse;
                    lhsType = lhsEntry.type;
                    lhsName = lhsEntry.name == null ? "" : lhsEntry.name;
                }

                long rhsAccess = 0;
                int rhsType = 0;
                String rhsName = "";
                if ((rhs instanceof CacheEntry)) {
                    CacheEntry rhsEntry = (CacheEntry)rhs;
                    rhsAccess = rhsEntry.lastUse;
                    rhsType = rhsEntry.type;
                    rhsName = rhsEntry.name == null ? "" : rhsEntry.name;
                }

                if (lhsAccess != rhsAccess)
                    return lhsAccess < rhsAccess ? -1 : 1;
                if (lhsType != rhsType)
                    return lhsType < rhsType ? -1 : 1;

                return toLowerCaseNormalized(lhsName).compareTo(toLowerCaseNormalized(rhsName));
            }
        };

        /**
         * Orders by type, then normalized name, and accepts a CacheEntry, Contact, ContactBase or
         * CacheKey on either side, so a list of entries can be searched with any of them. A
         * Contact maps any non-zero type to 1. A ContactBase that is neither UserInfo nor
         * ChannelInfo, or any other object, gets type -1 and sorts first.
         */
        public static final ObjectComparator keyComparator = new ObjectComparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                int lhsType = -1;
                String lhsName = "";
                if ((lhs instanceof CacheEntry)) {
                    CacheEntry lhsEntry = (CacheEntry)lhs;
                    lhsType = lhsEntry.type;
                    lhsName = lhsEntry.name == null ? "" : lhsEntry.name;
                } else if ((lhs instanceof Contact)) {
                    Contact contact = (Contact)lhs;
                    lhsType = contact.getType() == 0 ? 0 : 1;
                    String contactName = contact.getName();
                    lhsName = contactName == null ? "" : contactName;
                } else if ((lhs instanceof ContactBase)) {
                    ContactBase info = (ContactBase)lhs;
                    lhsType = info instanceof UserInfo ? 0 : (info instanceof ChannelInfo ? 1 : -1);
                    lhsName = info.name == null ? "" : info.name;
                } else if ((lhs instanceof CacheKey)) {
                    CacheKey key = (CacheKey)lhs;
                    lhsType = key.type;
                    lhsName = key.name;
                }

                int rhsType = -1;
                String rhsName = "";
                if ((rhs instanceof CacheEntry)) {
                    CacheEntry rhsEntry = (CacheEntry)rhs;
                    rhsType = rhsEntry.type;
                    rhsName = rhsEntry.name == null ? "" : rhsEntry.name;
                } else if ((rhs instanceof Contact)) {
                    Contact contact = (Contact)rhs;
                    rhsType = contact.getType() == 0 ? 0 : 1;
                    String contactName = contact.getName();
                    rhsName = contactName == null ? "" : contactName;
                } else if ((rhs instanceof ContactBase)) {
                    rhsType = rhs instanceof UserInfo ? 0 : (rhs instanceof ChannelInfo ? 1 : -1);
                    ContactBase info = (ContactBase)rhs;
                    rhsName = info.name == null ? "" : info.name;
                } else if ((rhs instanceof CacheKey)) {
                    CacheKey key = (CacheKey)rhs;
                    rhsType = key.type;
                    rhsName = key.name;
                }

                if (lhsType != rhsType)
                    return lhsType < rhsType ? -1 : 1;

                return toLowerCaseNormalized(lhsName).compareTo(toLowerCaseNormalized(rhsName));
            }
        };
    }

    /**
     * Drops every entry but keeps the pending list, the timer and the started state. Entries
     * already pending keep their callbacks and are still delivered from that list.
     */
    public void clear() {
        synchronized (this) {
            entriesByTime.reset();
            entriesByKey.reset();
        }
    }

    public void stop() {
        synchronized (this) {
            if (cancellation != null) {
                cancellation.setEnabled(false);
                cancellation = null;
            }
            entriesByTime.reset();
            entriesByKey.reset();
            if (pendingEntries != null) {
                pendingEntries.reset();
                pendingEntries = null;
            }
            if (pendingTimerId >= 0) {
                // The timer id is handed to the timer manager and then forgotten, so onTimerDone
                // no longer matches it.
                TimerManager.getInstance().isPending(pendingTimerId);
                pendingTimerId = -1;
            }
        }
    }

    /**
     * Without a listener, no entry is ever created. A known entry that is stale is still
     * refetched.
     */
    public ContactBase getProfile(String name, String key, int type) {
        // Loads the profile if it is already known.

        return lookupProfile(name, key, type, false, null, null, false);
    }

    public ContactBase lookupProfile(String name, String key, int type, boolean delayed, ProfileListener listener, Object listenerContext, boolean fromStore) {
        // Returns the cached profile if it is already known. If the profile is unknown
        // (only when the listener is not null) or out-of-date, requests it.
        // If the delayed parameter is true, sends the request on timer expiration.

        if (isEmpty(name))
            return null;

        ContactBase profileToReturn = null;
        // Elapsed real time is used, so wall-clock changes affect neither the one-hour freshness
        // check nor the eviction order.
        long now = SystemClock.elapsedRealtime();
        final int oneHour = 60 * 60 * 1000;
        int maxEntries = this.maxEntries;

        synchronized (this) {
            if ((cancellation != null) && cancellation.isEnabled()) {
                boolean needsLoad = true;

                // for a fast search
                ObjectComparator keyComparator = CacheEntry.keyComparator;
                lookupKey.name = name;
                lookupKey.type = type;

                // find the profile record
                int index = entriesByKey.binarySearch(keyComparator, lookupKey);
                // The search result counts as a hit only when it is in range and compares equal.
                // Otherwise it is kept as the insertion point for a new entry.
                CacheEntry entry = (index <= -1 || index >= entriesByKey.size() || keyComparator.compare(lookupKey, entriesByKey.get(index)) != 0)
                    ? null
                    : (CacheEntry)entriesByKey.get(index);

                if (entry == null) {
                    if (listener == null)
                        return null;

                    // drop the least recently used records if necessary
                    if (maxEntries >= 0) {
                        // Evicts until below the cap before inserting, so with 200 entries one is
                        // dropped and the new entry brings the count back to 200. When a removed
                        // entry sits before the insertion point, the point shifts down: with index
                        // 5 and a removal at 2, the new entry goes in at 4.
                        while ((entriesByTime.size() > 0) && (entriesByTime.size() >= maxEntries)) {
                            CacheEntry toRemove = (CacheEntry)entriesByTime.get(0);
                            entriesByTime.remove(0);

                            int toRemoveIndex = entriesByKey.binarySearch(CacheEntry.keyComparator, toRemove);
                            if (toRemoveIndex < index)
                                --index;
                            entriesByKey.remove(toRemoveIndex);
                        }
                    }

                    // create the record
                    entry = new CacheEntry(name, key, type);
                    entry.lastAccess = now;
                    entry.addCallback(listener, listenerContext);
                    entriesByKey.insertAt(entry, index);

                    // The new entry joins pendingEntries, so the next flush fetches it.
                    if (pendingEntries == null)
                        pendingEntries = new ButtonList();
                    insertIfAbsent(CacheEntry.keyComparator, pendingEntries, entry);
                } else {
                    synchronized (entry) {
                        profileToReturn = entry.profile;
                        // Taken out of entriesByTime now because its lastUse changes below; it is
                        // reinserted afterwards.
                        removeSortedMatch(CacheEntry.timeComparator, entriesByTime, entry);

                        // Fresh means no request is outstanding and the last request or store was
                        // under an hour ago. Example: a lastAccess 30 minutes ago with no
                        // callbacks returns the cached profile without a request; at 61 minutes it
                        // is queued again.
                        if ((entry.callbacks == null) && (now - entry.lastAccess < oneHour))
                            needsLoad = false;
                        else {
                            // With no request outstanding the entry is queued. When callbacks are
                            // present, a request is already in flight, so the listener is only
                            // added to it and no new request goes out.
                            if (entry.callbacks == null) {
                                if (pendingEntries == null)
                                    pendingEntries = new ButtonList();
                                insertIfAbsent(keyComparator, pendingEntries, entry);
                            } else
                                needsLoad = false;

                            entry.lastAccess = now;

                            if (listener != null)
                                entry.addCallback(listener, listenerContext);
                        }
                    }
                }

                // Runs for new and existing entries alike, placing the entry at its new lastUse
                // position.
                entry.lastUse = now;
                insertIfAbsent(CacheEntry.timeComparator, entriesByTime, entry);

                if (needsLoad) {
                    // OR-ed in, so a single lookup asking for a disk write is enough for that
                    // entry.
                    entry.fromStore |= fromStore;

                    // A delayed lookup starts the 500 ms timer only if none is running, which
                    // batches later lookups into one request. An immediate lookup drops the
                    // timer's id and flushes every pending entry now, delayed ones included.
                    if (delayed) {
                        if (pendingTimerId < 0)
                            pendingTimerId = TimerManager.getInstance().scheduleTask(500, 0, this, "profile delay");
                    } else {
                        if (pendingTimerId >= 0) {
                            TimerManager.getInstance().isPending(pendingTimerId);
                            pendingTimerId = -1;
                        }
                        flushPending();
                    }
                }
            }
        }

        // This may be a cached, possibly stale profile even when a refresh was just requested, and
        // it is null for a new entry.
        return profileToReturn;
    }

    public boolean isStarted() {
        synchronized (this) {
            return cancellation != null;
        }
    }

    public void start() {
        synchronized (this) {
            if (cancellation != null)
                return;
            cancellation = new BooleanHolder(true);
        }
    }

    public void putProfile(ContactBase profile, String key) {
        // adds the profile to the cache or refreshes the cached record
        synchronized (this) {
            ObjectComparator keyComparator = CacheEntry.keyComparator;
            int index = entriesByKey.binarySearch(keyComparator, profile);
            long now = SystemClock.elapsedRealtime();
            CacheEntry entry = null;
            if ((index > -1) && (index < entriesByKey.size())) {
                CacheEntry found = (CacheEntry)entriesByKey.get(index);
                // An existing entry only gets the new profile and a fresh lastAccess; its lastUse
                // and callbacks stay as they are.
                if (keyComparator.compare(entriesByKey.get(index), profile) == 0) {
                    found.lastAccess = now;
                    found.profile = profile;
                    entry = found;
                }
            }

            if ((entry == null) && (profile.getCreatedTime() > 2)) {
                int type = -1;
                if (profile instanceof UserInfo)
                    type = 0;
                else if (profile instanceof ChannelInfo)
                    type = 1;

                if ((type == 0) || (type == 1)) {
                    CacheEntry newEntry = new CacheEntry(profile.name, key, type);
                    newEntry.lastAccess = now;
                    newEntry.lastUse = now;
                    newEntry.profile = profile;
                    entriesByKey.insertAt(newEntry, index);
                    insertIfAbsent(CacheEntry.timeComparator, entriesByTime, newEntry);

                    // drop the least recently used records if necessary
                    int maxEntries = this.maxEntries;
                    if (maxEntries >= 0) {
                        // Here eviction runs after the insert, so a full cache settles one below
                        // the cap. Example: with 199 entries the insert makes 200, and the entry
                        // first in entriesByTime is removed.
                        while ((entriesByTime.size() > 0) && (entriesByTime.size() >= maxEntries)) {
                            CacheEntry toRemove = (CacheEntry)entriesByTime.get(0);
                            entriesByTime.remove(0);
                            removeSortedMatch(CacheEntry.keyComparator, entriesByKey, toRemove);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTimerTick(long timerId) {
        // Ticks are only forwarded to the dispatcher; the fetch is sent from onTimerDone.
        EventDispatcher.dispatch(this, timerId);
    }

    @Override
    public void onTimerDone(long timerId) {
        // Sends out the fetch request after a delay.

        synchronized (this) {
            // Timers other than the current delay timer are ignored, including one whose id was
            // already dropped by stop or by an immediate lookup.
            if (pendingTimerId == timerId) {
                pendingTimerId = -1;
                if (!cancellation.isEnabled())
                    return;
                flushPending();
            }
        }
    }

    private void flushPending() {
        // Requests updated profiles for the pending records.
        ObjectArrayList pending = this.pendingEntries;
        // Detaching the list first makes this request own exactly the entries collected so far.
        // Lookups made while it runs start a fresh pending list.
        this.pendingEntries = null;
        if ((pending != null) && (pending.size() > 0) && (this.cancellation != null)) {
            // split requests into user and channel profiles
            List<String> users = null;
            List<String> channels = null;
            // Entries whose type is neither 0 nor 1 are not requested, but deliverAll still
            // reaches them.
            for (int i = 0; i < pending.size(); ++i) {
                CacheEntry entry = (CacheEntry)pending.get(i);

                switch (entry.type) {
                    case 0:
                        if (users == null)
                            users = new ArrayList<>();
                        users.add(entry.name);
                        break;
                    case 1:
                        if (channels == null)
                            channels = new ArrayList<>();
                        channels.add(entry.name);
                        break;
                }
            }

            // make a request
            new ProfilesConnection(this.host, users, channels) {
                @Override
                protected void postProfiles(List<ContactBase> currentUsers, List<ContactBase> knownUsersWithoutProfileUpdate, boolean usersUpdated) {
                    // store and deliver updated profiles; store
                    // known profiles that have no updates
                    if (currentUsers != null) {
                        for (ContactBase profile : currentUsers) {
                            CacheEntry entry = (CacheEntry)findSortedWith(CacheEntry.keyComparator, pending, profile);
                            if (entry != null) {
                                entry.profile = profile;

                                Object callbacks;
                                // Callbacks are swapped out under the entry lock, so deliverAll
                                // later finds null and calls none of these listeners again.
                                synchronized (entry) {
                                    callbacks = entry.callbacks;
                                    entry.callbacks = null;
                                }
                                deliver(callbacks, entry.name, entry.key, entry.type, profile, entry.fromStore);
                            }
                        }
                    }

                    if (knownUsersWithoutProfileUpdate != null) {
                        for (ContactBase profile : knownUsersWithoutProfileUpdate) {
                            CacheEntry entry = (CacheEntry)findSortedWith(CacheEntry.keyComparator, pending, profile);
                            if (entry != null) {
                                // Known profiles without an update are stored after clearFields
                                // with timestamp 1. Their callbacks stay in place, so deliverAll
                                // later reports them as missing.
                                profile.clearFields();
                                profile.timestamp = 1;

                                entry.profile = profile;

                                if (entry.fromStore) {
                                    // awaitIdle blocks until the disk cache finishes its scan,
                                    // since write does nothing while the scan is still running.
                                    session.getDiskProfileCache().awaitIdle(null);
                                    session.getDiskProfileCache().write(profile, entry.key);
                                }
                            }
                        }
                    }
                }
            }
            .execute(null, () -> deliverAll(pending));
        }
    }

    /**
     * Passed as the request's completion action. Every entry whose callbacks are still set gets
     * onProfileMissing, because a null profile is passed; entries already served have null
     * callbacks and get nothing.
     */
    public void deliverAll(ObjectArrayList item) {
        for (int i = 0; i < item.size(); ++i) {
            CacheEntry entry = (CacheEntry)item.get(i);
            Object callbacks;
            synchronized (entry) {
                callbacks = entry.callbacks;
                entry.callbacks = null;
            }
            deliver(callbacks, entry.name, entry.key, entry.type, null, false);
        }
    }

    /**
     * The disk write happens before any listener is called, and once per result rather than once
     * per listener.
     */
    private void deliver(Object item, String name, String key, int type, ContactBase profile, boolean isFromStore) {
        if ((profile != null) && isFromStore) {
            host.getDiskProfileCache().awaitIdle(null);
            host.getDiskProfileCache().write(profile, key);
        }
        if (item != null) {
            if (item instanceof ObjectArrayList) {
                ObjectArrayList items = (ObjectArrayList)item;
                for (int i = 0; i < items.size(); ++i) {
                    // The cast selects the array overload, so the loop does not repeat the disk
                    // write.
                    deliver((WeakReference<?>[])items.get(i), name, key, type, profile, isFromStore);
                }
            } else
                deliver((WeakReference<?>[])item, name, key, type, profile, isFromStore);
        }
    }

    private void deliver(WeakReference<?>[] entry, String name, String key, int type, ContactBase profile, boolean isFromStore) {
        // Cleared references are skipped: a collected listener gets nothing, and a collected
        // context is passed as null.
        Object listener = entry[0].get();
        Object context = (entry[1] == null) ? null : entry[1].get();
        if (listener != null) {
            if (profile != null) {
                ((ProfileListener)listener).onProfileLoaded(context, name, type, profile);
            } else
                ((ProfileListener)listener).onProfileMissing(context, name, type);
        }
    }
}
