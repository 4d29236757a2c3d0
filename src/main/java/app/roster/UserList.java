/*
 * Keeps a channel's member list sorted by the ChannelUser comparator, together with a valid flag,
 * a partial flag and the elapsed-realtime time of the last load. A full list comes in through
 * setUsers. applyUpdate then applies add and remove deltas, which it accepts only while the list
 * is valid, and checks the result against a hash of the names, which can clear valid again. Each
 * public method locks on the list itself, and snapshot hands out copies.
 */
package app.roster;

import android.os.SystemClock;

import app.device.ObjectComparator;
import app.session.BooleanHolder;
import app.session.ObjectArrayList;
import app.session.StringUtils;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.AudioUtils;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserList {
    /**
     * Set by markPartial and cleared by clearPartial, clear, setUsers and any delta pass in
     * applyUpdate.
     */
    private boolean partial;
    private final ObjectArrayList users = new ButtonList();
    /**
     * True after setUsers with a list or after a matching hash; applyUpdate refuses deltas while
     * it is false.
     */
    private boolean valid;
    /**
     * SystemClock.elapsedRealtime of the last load; 0 means never loaded, and snapshot then
     * returns null.
     */
    private long lastUpdate;
    private static ObjectComparator comparator;
    /**
     * Sorts a copy by NameComparator, so the hash does not depend on the list's own order, then
     * joins each user's nameWithTab, encodes the result and compares it case-insensitively with
     * the expected hash. A mismatch on an empty list is not logged. Runs under the caller's lock.
     */
    private void verifyHash(String expectedHash, ChannelWithSettings group) {
        if (comparator == null) {
            comparator = new NameComparator();
        }
        StringBuilder sb = new StringBuilder();
        ButtonList copy = new ButtonList();
        copy.addAll(this.users);
        copy.sort(comparator);
        for (int i = 0; i < copy.size(); i++) {
            ChannelUser user = (ChannelUser) copy.get(i);
            sb.append(user.nameWithTab());
        }
        String computed = StringUtils.encode(sb.toString());
        if (computed.equalsIgnoreCase(expectedHash)) {
            this.valid = true;
        } else {
            if (!this.users.empty()) {
                LogKt.logWarning("Incorrect channel user list hash for " + group + " (" + expectedHash + " / " + computed + ")");
            }
            this.valid = false;
        }
    }

    public boolean addUser(String name) {
        // Empty names are rejected before locking.
        if (ImageUtils.isEmpty(name)) {
            return false;
        }
        synchronized (this.users) {
            synchronized (this.users) {
                int ix = this.users.binarySearch(ChannelUser.Companion.obtainComparator(), name);
                // A negative or out-of-range index returns false, as does an index whose element
                // compares equal to name; otherwise a plain user is inserted at that index.
                if (ix < 0 || ix > this.users.size()) {
                    return false;
                } else if (ix < this.users.size() && ChannelUser.Companion.obtainComparator().compare(name, this.users.get(ix)) == 0) {
                    return false;
                } else {
                    this.users.insertAt(ChannelUser.Companion.createPlain(name), ix);
                    return true;
                }
            }
        }
    }

    /**
     * Copies the flags and timestamp and passes the source users to appendAll without resetting
     * this list first; locks this list, then the source.
     */
    public void copyFrom(UserList source) {
        if (source != null) {
            synchronized (this.users) {
                synchronized (source.users) {
                    this.partial = source.partial;
                    this.valid = source.valid;
                    this.lastUpdate = source.lastUpdate;
                    this.users.appendAll(source.users);
                }
            }
        }
    }

    public ChannelUser findUser(String name) {
        synchronized (this.users) {
            return (ChannelUser)AudioUtils.findSortedWith(ChannelUser.Companion.obtainComparator(), this.users, (Object) name);
        }
    }

    /**
     * Reports both flags into the holders, skipping null ones, and returns a copy only once the
     * list is loaded; an empty loaded list gives an empty copy rather than null.
     */
    public ObjectArrayList snapshot(BooleanHolder valid, BooleanHolder partial) {
        synchronized (this.users) {
            if (valid != null) {
                valid.setEnabled(this.valid);
            }
            if (partial != null) {
                partial.setEnabled(this.partial);
            }
            if (this.lastUpdate > 0) {
                ButtonList result = new ButtonList();
                result.addAll(this.users);
                return result;
            }
            return null;
        }
    }

    public boolean isReady() {
        boolean ready = false;
        synchronized (this.users) {
            // True only when both flags are false, as after clear.
            if (!(this.valid || this.partial)) {
                ready = true;
            }
        }
        return ready;
    }

    public void clear() {
        synchronized (this.users) {
            this.users.reset();
            this.lastUpdate = 0;
            this.partial = false;
            this.valid = false;
        }
    }

    public void clearPartial() {
        synchronized (this.users) {
            this.partial = false;
        }
    }

    public void markPartial() {
        synchronized (this.users) {
            this.partial = true;
        }
    }

    /**
     * A null list empties the users and clears partial but leaves valid and lastUpdate as they
     * were; a non-null list marks the list valid and loaded and sorts the new entries.
     */
    public void setUsers(ObjectArrayList list) {
        synchronized (this.users) {
            this.users.reset();
            this.partial = false;
            if (list != null) {
                this.valid = true;
                this.lastUpdate = SystemClock.elapsedRealtime();
                this.users.removeAt(list.size());
                this.users.appendAll(list);
                this.users.sort(ChannelUser.Companion.obtainComparator());
            }
        }
    }

    public boolean applyUpdate(String hash, JSONArray add, JSONArray remove, ContactList contactList, ChannelWithSettings group) {
        boolean unsorted = false;
        synchronized (this.users) {
            // Any call that carries a delta, or no hash at all, takes this path; a hash with no
            // add and no remove only re-checks the hash and returns false.
            if (!(add == null && remove == null && hash != null)) {
                // An invalid list gets no deltas, and the call returns false with nothing changed.
                if (!this.valid) {
                    return false;
                }
                // Removals run before additions. Each entry is a bare name or an object with the
                // name under n; entries of other types, and entries that throw, are skipped.
                if (remove != null) {
                    for (int i = 0; i < remove.length(); i++) {
                        try {
                            Object item = remove.get(i);
                            if (item != null) {
                                String name;
                                if (item instanceof String) {
                                    name = (String) item;
                                } else if (item instanceof JSONObject) {
                                    name = ((JSONObject) item).getString("n");
                                } else {
                                    continue;
                                }
                                int ix = AudioUtils.indexOfSortedWith(ChannelUser.Companion.obtainComparator(), this.users, name);
                                if (ix >= 0) {
                                    this.users.remove(ix);
                                }
                            }
                        } catch (Throwable th) {
                        }
                    }
                }
                if (add != null) {
                    for (int i = 0; i < add.length(); i++) {
                        try {
                            Object item = add.get(i);
                            if (item != null) {
                                ChannelUser u = null;
                                if (item instanceof String) {
                                    u = ChannelUser.Companion.createPlain((String) item);
                                } else if (item instanceof JSONObject) {
                                    // Object entries give name n, contact id c and the r and u
                                    // values; a contact id the contact list does not resolve is
                                    // logged, and the user is made without a network profile.
                                    JSONObject jo = (JSONObject) item;
                                    String name = jo.getString("n");
                                    String contactId = jo.optString("c");
                                    NetworkProfile network = null;
                                    if (!ImageUtils.isEmpty(contactId)) {
                                        network = contactList.getContactSnapshot(contactId);
                                        if (network == null) {
                                            LogKt.logWarning("An unknown crosslink [" + contactId + "] is referenced by the user list of " + group);
                                        }
                                    }
                                    u = ChannelUser.Companion.createDetailed(name, null, jo.optInt("r"), jo.optInt("u"), network, null);
                                }
                                if (u != null) {
                                    // An existing user with the same key is replaced in place; a
                                    // new one is appended, and the list is sorted once after the
                                    // loop.
                                    int ix = AudioUtils.indexOfSortedWith(ChannelUser.Companion.obtainComparator(), this.users, u);
                                    if (ix >= 0) {
                                        this.users.set(ix, u);
                                    } else {
                                        this.users.add(u);
                                        unsorted = true;
                                    }
                                }
                            }
                        } catch (Throwable th2) {
                        }
                    }
                }
                // Any delta pass, even one with both arrays empty, clears partial and stamps the
                // load time.
                this.partial = false;
                this.lastUpdate = SystemClock.elapsedRealtime();
                if (unsorted) {
                    this.users.sort(ChannelUser.Companion.obtainComparator());
                }
                // The hash check comes last, so valid reflects the list after the deltas.
                if (hash != null) {
                    verifyHash(hash, group);
                }
                return true;
            }
            // On a hash-only call verifyHash can set or clear valid, but the list itself is not
            // changed.
            verifyHash(hash, group);
            return false;
        }
    }

    /**
     * Delegates unchanged to applyUpdate, so additions and the hash check apply as well.
     */
    public boolean removeUsers(String hash, JSONArray add, JSONArray remove, ContactList contactList, ChannelWithSettings group) {
        return applyUpdate(hash, add, remove, contactList, group);
    }
}
