/*
 * Keeps per-account client settings in memory and stores them as one JSON string in a
 * KeyValueStore. The settings are channel connection states, ad hoc conversation subscribers,
 * per-name gain levels, muted entries, per-contact entries, muted channel users, login servers,
 * recent searches, pending offline messages and free-form config and widgets objects. loadSettings
 * clears the current state, derives the storage key from network and username, and feeds the
 * stored JSON to applySettings; toJson2 builds the same document in reverse. Every mutation calls
 * markChanged, which bumps a version counter and schedules a single deferred save through the
 * Session scheduler. The timer callback, onUpdate and onPowerOff all lead to saveIfChanged, which
 * writes only when the version has moved past the last saved one. Several lists stay sorted by
 * their entry comparator so lookups and inserts can use binary search.
 */
package com.seldezo.client.accounts

import app.device.IntCompare
import app.device.ObjectComparator
import contact.ContactItem
import app.roster.ChannelWithSettings
import app.roster.Contact
import app.roster.ContactList
import app.session.JsonUtils
import app.session.ObjectArrayList
import app.session.SortableItem
import app.session.SortedItemList
import app.session.StringUtils
import com.seldezo.client.core.ClientSession
import com.seldezo.client.core.emergency.EmergencyManager
import com.seldezo.core.AudioUtils
import com.seldezo.core.EventDispatcher
import com.seldezo.core.KeyValueStore
import com.seldezo.core.LogWriter
import com.seldezo.core.ServerAddress
import com.seldezo.core.Session
import com.seldezo.platform.ButtonList
import com.seldezo.platform.ImageUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

open class TransformEnvironment(
    private var log: LogWriter?,
    private var storage: KeyValueStore,
    private var scheduler: Session) : Session.Listener, ClientSession {

    /**
     * One muted item, identified by an integer type plus a name; TransformEnvironment.muted keeps
     * these sorted by type, then by name ignoring case.
     */
    private class MutedEntry() {
        private var type: Int = 0
        private var name: String? = null

        constructor(type: Int, name: String?) : this() {
            this.type = type
            this.name = name
        }

        fun getType(): Int {
            return type
        }

        fun getName(): String? {
            return name
        }

        /**
         * Uses the short keys "t" and "n", which are the same keys parse reads back.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()

            try {
                json.put("t", type)
                json.put("n", name)
            } catch (_: JSONException) {}

            return json
        }

        companion object {
            private var pool: MutedEntry? = null
            private var comparator: ObjectComparator? = null

            /**
             * Builds the comparator on first use and caches it in the companion. Anything that is
             * not a MutedEntry counts as type -1 with an empty name, so it sorts before every real
             * entry. Types are compared first, and names only break ties, ignoring case: (0,"b")
             * sorts before (1,"a").
             */
            fun getComparator(): ObjectComparator {
                return comparator ?: object: ObjectComparator() {
                    override fun compare(o1: Any?, o2: Any?): Int {
                        val o1e = o1 as? MutedEntry
                        val type1 = o1e?.type ?: -1
                        val name1 = o1e?.name ?: ""

                        val o2e = o2 as? MutedEntry
                        val type2 = o2e?.type ?: -1
                        val name2 = o2e?.name ?: ""

                        return if (type1 != type2) {
                            if (type1 >= type2) 1 else -1
                        } else StringUtils.compareIgnoreCase(name1, name2)
                    }
                }.also { comparator = it }
            }

            /**
             * Returns null for a missing object or an empty name, which lets applySettings skip
             * bad rows. A missing "t" reads as 0 through optInt.
             */
            fun parse(json: JSONObject?): MutedEntry? {
                if (json == null) {
                    return null
                }

                val name = json.optString("n")
                return if (ImageUtils.isEmpty(name)) null else MutedEntry(
                    json.optInt("t"),
                    name)
            }

            // Reuses a single search key instance.
            fun obtain(type: Int, name: String?): MutedEntry {
                // Hands out the same instance on every call and overwrites its type and name. The
                // result must therefore serve only as a short-lived search key; callers that store
                // an entry create a new MutedEntry instead.
                var value = pool
                if (value == null) {
                    value = MutedEntry()
                    pool = value
                }

                value.type = type
                value.name = name
                return value
            }
        }
    }

    /**
     * Per-contact settings keyed by type and name, holding an index plus two flag words.
     * removeContact pushes these values onto live contacts, and updateContact keeps an entry only
     * while index or flags are non-zero.
     */
    private class ContactEntry() {
        private var type: Int = 0
        private var name: String? = null
        private var index: Int = 0
        private var flags: Long = 0
        private var defaultFlags: Long = 0

        constructor(type: Int, name: String?, index: Int, flags: Long, defaultFlags: Long) : this() {
            this.type = type
            this.name = name
            this.index = index
            this.flags = flags
            this.defaultFlags = defaultFlags
        }

        fun getType(): Int {
            return type
        }

        fun getName(): String? {
            return name
        }

        fun getIndex(): Int {
            return index
        }

        /**
         * Returns whether the value actually changed, so callers can skip markChanged when nothing
         * moved.
         */
        fun setIndex(index: Int): Boolean {
            if (this.index == index) {
                return false
            }

            this.index = index
            return true
        }

        fun getFlags(): Long {
            return flags
        }

        /**
         * Same change-reporting rule as setIndex, for the flags word.
         */
        fun setFlags(flags: Long): Boolean {
            if (this.flags == flags) {
                return false
            }

            this.flags = flags
            return true
        }

        fun getDefaultFlags(): Long {
            return defaultFlags
        }

        /**
         * Same change-reporting rule as setIndex, for the default flags word.
         */
        fun setDefaultFlags(flags: Long): Boolean {
            if (this.defaultFlags == flags) {
                return false
            }

            this.defaultFlags = flags
            return true
        }

        /**
         * Writes all five fields under the short keys that parse reads back: "t", "n", "i", "f"
         * and "df".
         */
        fun toJson(): JSONObject {
            val json = JSONObject()

            try {
                json.put("t", type)
                json.put("n", name)
                json.put("i", index)
                json.put("f", flags)
                json.put("df", defaultFlags)
            } catch (_: JSONException) {}

            return json
        }

        companion object {
            private var pool: ContactEntry? = null
            private var comparator: ObjectComparator? = null

            /**
             * Same ordering as the muted comparator: type first, then the name ignoring case, with
             * non-entries treated as type -1 and an empty name.
             */
            fun getComparator(): ObjectComparator {
                return comparator ?: object: ObjectComparator() {
                    override fun compare(o1: Any?, o2: Any?): Int {
                        val o1e = o1 as? ContactEntry
                        val type1 = o1e?.type ?: -1
                        val name1 = o1e?.name ?: ""

                        val o2e = o2 as? ContactEntry
                        val type2 = o2e?.type ?: -1
                        val name2 = o2e?.name ?: ""

                        return if (type1 != type2) {
                            if (type1 >= type2) 1 else -1
                        } else StringUtils.compareIgnoreCase(name1, name2)
                    }
                }.also { comparator = it }
            }

            /**
             * Rejects null objects and empty names. Absent numeric keys read as 0 through optInt
             * and optLong.
             */
            fun parse(json: JSONObject?): ContactEntry? {
                if (json == null) {
                    return null
                }

                val name = json.optString("n")
                return if (ImageUtils.isEmpty(name)) null else ContactEntry(
                    json.optInt("t"),
                    name,
                    json.optInt("i"),
                    json.optLong("f"),
                    json.optLong("df"))
            }

            // Reuses a single search key instance.
            fun obtain(type: Int, name: String?): ContactEntry {
                // Reuses one pooled instance as a search key. Its type and name are overwritten on
                // each call, so updateContact inserts a new ContactEntry rather than this one.
                var value = pool
                if (value == null) {
                    value = ContactEntry()
                    pool = value
                }

                value.type = type
                value.name = name
                return value
            }
        }
    }

    /**
     * A stored gain level for a name, stamped with the time of its last set or read; the stamp
     * decides which entries survive when toJson2 caps the saved set at 500.
     */
    private class GainEntry {
        @Suppress("PrivatePropertyName")
        private val name: String
        private var gain: Int
        private var timestamp: Long

        constructor(name: String, gain: Int) {
            // Trims the name and lowercases it so lookups match regardless of spacing and case;
            // setGain and getGain normalize their keys the same way before searching.
            this.name = ImageUtils.toLowerCaseNormalized(BaseAccount.trimOrEmpty(name))
            this.gain = gain
            this.timestamp = System.currentTimeMillis()
        }

        /**
         * Used only by parse, so a loaded entry keeps its stored timestamp instead of taking the
         * current time.
         */
        private constructor(name: String, timestamp: Long, gain: Int) {
            this.name = ImageUtils.toLowerCaseNormalized(BaseAccount.trimOrEmpty(name))
            this.timestamp = timestamp
            this.gain = gain
        }

        fun getName(): String {
            return name
        }

        fun getGain(): Int {
            return gain
        }

        /**
         * Refreshes the timestamp together with the value, so a changed entry counts as recent
         * when the list is trimmed.
         */
        fun setGain(value: Int) {
            timestamp = System.currentTimeMillis()
            gain = value
        }

        /**
         * Marks the entry as recently used without changing the gain; getGain calls this on every
         * successful lookup.
         */
        fun touch() {
            timestamp = System.currentTimeMillis()
        }

        /**
         * Omits the name because toJson2 uses the name as this object's key inside "gains".
         * Returns null only if put throws.
         */
        fun toJson(): JSONObject? {
            val json = JSONObject()
            try {
                json.put("ts", timestamp)
                json.put("gain", gain)
                return json
            } catch (_: JSONException) {}
            return null
        }

        companion object {
            /**
             * Accepts either a GainEntry or a bare String on each side, so sorted lookups can pass
             * the normalized name directly. It compares with a plain case-sensitive compareTo;
             * entries stay consistent because the names are already lowercased.
             */
            private val nameComparator = object: ObjectComparator() {
                override fun compare(left: Any?, right: Any?): Int {
                    val l = when (left) {
                        is GainEntry -> left.name
                        is String -> left
                        else -> ""
                    }
                    val r = when (right) {
                        is GainEntry -> right.name
                        is String -> right
                        else -> ""
                    }
                    return l.compareTo(r)
                }
            }

            /**
             * Orders newest first. With timestamps 200 and 100, left=200 and right=100 gives rt <
             * lt, so the result is -1 and the 200 entry comes first. Non-entries count as
             * timestamp 0 and sort last.
             */
            private val timeComparator = object: ObjectComparator() {
                override fun compare(left: Any?, right: Any?): Int {
                    val lt = (left as? GainEntry)?.timestamp ?: 0
                    val rt = (right as? GainEntry)?.timestamp ?: 0
                    return if (rt < lt) -1 else if (rt == lt) 0 else 1
                }
            }

            fun getNameComparator(): ObjectComparator {
                return nameComparator
            }

            fun getTimeComparator(): ObjectComparator {
                return timeComparator
            }

            /**
             * getLong and getInt throw when "ts" or "gain" is missing or not numeric, and the
             * catch turns that into null so the row is skipped.
             */
            fun parse(json: JSONObject?, name: String?): GainEntry? {
                if ((json == null) || ImageUtils.isEmpty(name)) {
                    return null
                }

                try {
                    val timestamp = json.getLong("ts")
                    val gain = json.getInt("gain")
                    return GainEntry(name!!, timestamp, gain)
                } catch (_: Exception) {
                    return null
                }
            }
        }
    }

    /**
     * Remembered connection state for a named channel. The marked bit exists only for the
     * mark-and-sweep pass in connectTo.
     */
    private class ChannelEntry(private val name: String, private var connected: Boolean) {
        private var marked = false

        fun isConnected(): Boolean {
            return connected
        }

        fun isMarked(): Boolean {
            return marked
        }

        /**
         * Reports whether the state changed so setChannelConnected marks the settings dirty only
         * on a real change.
         */
        fun setConnected(connected: Boolean): Boolean {
            if (this.connected == connected) {
                return false
            }

            this.connected = connected
            return true
        }

        fun setMarked(marked: Boolean) {
            this.marked = marked
        }

        /**
         * Stores the name as "n" and the state as "c". applySettings treats a missing "c" as
         * connected.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("n", name)
                json.put("c", connected)
            } catch (_: JSONException) {
            }
            return json
        }

        override fun toString(): String {
            return "$name: ${if (connected) "connected" else "disconnected"}"
        }

        companion object {
            private var comparator: ObjectComparator? = null

            /**
             * Compares names ignoring case and accepts a bare String on either side, so channels
             * can be searched with the channel name alone.
             */
            fun getComparator(): ObjectComparator {
                return comparator ?: object: ObjectComparator() {
                    override fun compare(o1: Any?, o2: Any?): Int {
                        val name1 = when (o1) {
                            is ChannelEntry -> o1.name
                            is String -> o1
                            else -> ""
                        }
                        val name2 = when (o2) {
                            is ChannelEntry -> o2.name
                            is String -> o2
                            else -> ""
                        }
                        return StringUtils.compareIgnoreCase(name1, name2)
                    }
                }.also { comparator = it }
            }
        }
    }

    /**
     * An ad hoc conversation id with its subscriber names. The subscriber list is its own lock
     * because getMembers and setSubscribers read and write it after releasing the outer lock.
     */
    private class AdhocEntry(private val id: String, subscribers: ObjectArrayList?) {
        /**
         * A null list from the caller or the loader becomes a fresh empty ButtonList, so later
         * code never has to null-check subscribers.
         */
        private val subscribers: ObjectArrayList = subscribers ?: ButtonList()

        fun getId(): String {
            return id
        }

        /**
         * Returns a new list holding a copy of the subscribers, or null when there are none;
         * callers get a snapshot they can use without holding the lock.
         */
        val emptySubscribers: MutableList<String>? get() {
            synchronized(subscribers) {
                if (!subscribers.empty()) {
                    val array: MutableList<String> = ArrayList()
                    for (subscriber in subscribers) {
                        array.add(subscriber as String)
                    }
                    return array
                }
            }
            return null
        }

        /**
         * With a null list it clears the subscribers and reports true only if something was
         * removed.
         */
        fun updateSubscribers(list: ObjectArrayList?): Boolean {
            synchronized(subscribers) {
                if (list != null) {
                    if (subscribers.size != list.size) {
                        subscribers.appendAll(list)
                        return true
                    }

                    // When both lists are the same length, positions are compared in order with
                    // Contact.namesEqual. Once the first difference is found, that position and
                    // every later one are overwritten from the new list. Example: [a,b,c] against
                    // [a,x,c] overwrites positions 1 and 2 and returns true.
                    var changed = false
                    for (i in 0 until subscribers.size) {
                        val value = list.get(i) as String
                        if (!changed) {
                            changed = !Contact.namesEqual(subscribers.get(i) as String, value)
                        }
                        if (changed) {
                            subscribers.set(i, value)
                        }
                    }
                    return changed
                }

                if (!subscribers.empty()) {
                    subscribers.reset()
                    return true
                }
            }
            return false
        }

        /**
         * Copies the subscribers under their lock so a concurrent update cannot change the list
         * mid-write.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("id", id)
                val subscribers = JSONArray()
                synchronized(this.subscribers) {
                    for (i in 0 until this.subscribers.size) {
                        subscribers.put(this.subscribers.get(i))
                    }
                }
                json.put("subscribers", subscribers)
            } catch (_: JSONException) { }
            return json
        }

        override fun toString(): String {
            return id
        }

        companion object {
            private var comparator: ObjectComparator? = null

            /**
             * Orders by id ignoring case and accepts a bare String, which lets setSubscribers,
             * getMembers and removeAdhoc search by id.
             */
            fun getComparator(): ObjectComparator {
                return comparator ?: object: ObjectComparator() {
                    override fun compare(o1: Any?, o2: Any?): Int {
                        val name1 = when (o1) {
                            is AdhocEntry -> o1.id
                            is String -> o1
                            else -> ""
                        }
                        val name2 = when (o2) {
                            is AdhocEntry -> o2.id
                            is String -> o2
                            else -> ""
                        }
                        return StringUtils.compareIgnoreCase(name1, name2)
                    }
                }.also { comparator = it }
            }
        }
    }

    /**
     * A pending notification record: text, a connected flag, a timestamp and a type.
     * shouldNotifyMessage consumes a record only on a full match of all four.
     */
    private class OfflineMessage {
        private var text: String?
        private var connected: Boolean
        private var timestamp: Long
        private var type: Int

        constructor(text: String?, connected: Boolean, timestamp: Long, type: Int) {
            this.text = text
            this.connected = connected
            this.timestamp = timestamp
            this.type = type
        }

        /**
         * Returns null only if JSON writing throws; toJson2 skips such records.
         */
        fun toJson(): JSONObject? {
            val json = JSONObject()
            try {
                json.put("n", text)
                json.put("c", connected)
                json.put("ts", timestamp)
                json.put("t", type)
                return json
            } catch (_: JSONException) {}
            return null
        }

        companion object {
            private var pool: OfflineMessage? = null
            private var comparator: ObjectComparator? = null

            /**
             * Reuses one pooled instance as the search key for shouldNotifyMessage. Every field is
             * overwritten on each call, so addMessage creates a new OfflineMessage for storage.
             */
            fun obtain(text: String?, connected: Boolean, timestamp: Long, type: Int): OfflineMessage {
                val temp = pool
                if (temp == null) {
                    pool = OfflineMessage(text, connected, timestamp, type)
                } else {
                    temp.text = text
                    temp.connected = connected
                    temp.timestamp = timestamp
                    temp.type = type
                }
                return pool!!
            }

            /**
             * Orders by text (case-insensitive and null-safe), then disconnected before connected,
             * then ascending timestamp, then type. Two records are equal only when all four parts
             * match.
             */
            fun getComparator(): ObjectComparator {
                return comparator ?: object: ObjectComparator() {
                    override fun compare(o1: Any?, o2: Any?): Int {
                        val o1e = o1 as? OfflineMessage
                        val text1 = o1e?.text
                        val connected1 = o1e?.connected ?: false
                        val timestamp1 = o1e?.timestamp ?: 0
                        val type1 = o1e?.type ?: 0

                        val o2e = o2 as? OfflineMessage
                        val text2 = o2e?.text
                        val connected2 = o2e?.connected ?: false
                        val timestamp2 = o2e?.timestamp ?: 0
                        val type2 = o2e?.type ?: 0

                        val textCompare = StringUtils.compareIgnoreCaseNullSafe(text1, text2)
                        if (textCompare != 0) {
                            return textCompare
                        }
                        if (connected1 != connected2) {
                            return if (connected1) 1 else -1
                        }
                        if (timestamp1 != timestamp2) {
                            return if (timestamp1 < timestamp2) -1 else 1
                        }

                        return IntCompare.compareInts(type1, type2)
                    }
                }.also { comparator = it}
            }
        }
    }

    /**
     * Channel states sorted by name ignoring case.
     */
    private var channels: ObjectArrayList = ButtonList()
    /**
     * Ad hoc entries sorted by id ignoring case.
     */
    private var adhocs: ObjectArrayList = ButtonList()
    /**
     * Gain entries sorted by normalized name.
     */
    private var gains: ObjectArrayList = ButtonList()
    /**
     * ContactEntry items sorted by type, then name.
     */
    private var contacts: ObjectArrayList = ButtonList()
    /**
     * MutedEntry items sorted by type, then name.
     */
    private var muted: ObjectArrayList = ButtonList()
    /**
     * Name-sorted SortableItems whose touch() renumbers them through SortedItemList.renumber. The
     * list version doubles as the counter that hasContact and applySettings use for item
     * timestamps.
     */
    private var mutedUsers: SortedItemList = object: SortedItemList() { override fun touch() { SortedItemList.renumber(this) } }
    /**
     * Login server addresses in insertion order; they are not sorted.
     */
    private var loginServers: ObjectArrayList = ButtonList()

    /**
     * Free-form key/value settings. The object is created on the first put through ensureConfig
     * and written out only when non-empty.
     */
    private var config: JSONObject? = null
    /**
     * Opaque state set by applyEvent and exposed as state.
     */
    private var widgets: JSONObject? = null
    private var defaultContact: String? = null
    /**
     * Backs the server property; an empty value is stored as null.
     */
    private var backupLoginServer: String? = null
    /**
     * Null whenever there are no pending messages; addMessage creates the list and
     * shouldNotifyMessage drops it again once it is empty.
     */
    private var offlineMessages: ObjectArrayList? = null
    /**
     * Most recent search first, at most 25 entries, or null when none exist.
     */
    private var recentSearches: ObjectArrayList? = null

    /**
     * Floored at 262144 wherever it is set or read.
     */
    private var maxPacketSize: Int = 0
    /**
     * flags holds bits switched on and featureOffFlags holds bits forced off; isFeatureSet needs a
     * bit set in flags and clear in featureOffFlags.
     */
    private var flags: Long = 0
    private var featureOffFlags: Long = 0
    private var features: Long = 0

    /**
     * Storage key for the current account; while it is null or empty, saveIfChanged writes
     * nothing.
     */
    private var settingsKey: String? = null
    /**
     * version counts changes and savedVersion records the version last written, so savedVersion <
     * version means there are unsaved changes.
     */
    private var version: Long = 0
    private var savedVersion: Long = 0
    /**
     * Id of the pending save task, or 0 when no save is scheduled.
     */
    private var saveHandle: Long = 0

    @get:Synchronized
    override val account: String?
        get() {
        return defaultContact
    }

    override val isConnecting: Boolean
        get() {
        // True only when flag bit 32768 is set and not forced off in featureOffFlags.
        return isFeatureSet(32768L)
    }

    override var server: String?
        get() = backupLoginServer
        @Synchronized set(server) {
            backupLoginServer = server
            markChanged()
        }

    /**
     * Replaces the whole login server list and marks the settings changed even when the input is
     * null, which leaves the list empty.
     */
    override fun setServers(servers: Array<ServerAddress>?) {
        synchronized(this) {
            loginServers.reset()
            if (servers != null) {
                loginServers.removeAt(servers.size)
                for (server in servers) {
                    // Each address is wrapped in a new ServerAddress before it is stored.
                    loginServers.add(ServerAddress(server))
                }
            }
            markChanged()
        }
    }

    @Synchronized
    override fun getServers(): Array<ServerAddress>? {
        // Returns null rather than an empty array when no servers are known.
        return if (loginServers.empty()) null else Array(loginServers.size) { loginServers.get(it) as ServerAddress }
    }

    /**
     * Sets the value that the account property returns.
     */
    @Synchronized
    override fun removeUser(user: String?) {
        defaultContact = user
        markChanged()
    }

    @Synchronized
    override fun getContacts(): ObjectArrayList {
        val result = ButtonList()
        result.appendAll(recentSearches)
        return result
    }

    @Synchronized
    override fun addContact(contacts: ContactList) {
        var dirty = false
        var i = 0
        while (i < muted.size) {
            val entry = muted.get(i) as MutedEntry
            val name = entry.getName()

            val contact =
                if (entry.getType() == 0) contacts.removeContact(name!!) else contacts.findContactByName(
                    name!!)

            if (contact != null) {
                contact.setMuted(true)
                i++
            } else {
                (muted as MutableList<*>).removeAt(i)
                dirty = true
            }
        }

        if (dirty) {
            markChanged()
        }
    }

    @Synchronized
    override fun setContactMuted(name: String?, type: Int, isMuted: Boolean) {
        if (ImageUtils.isEmpty(name)) {
            return
        }

        val comparator = MutedEntry.getComparator()
        val entry = MutedEntry.obtain(type, name)
        // The code treats a result in 0..size as a position: either the matching entry or the
        // place where a new one keeps the order. Anything else aborts.
        val index = muted.binarySearch(comparator, entry)
        if (index < 0 || index > muted.size) {
            return
        }

        if (index < muted.size && comparator.compare(entry, muted.get(index)) == 0) {
            if (!isMuted) {
                (muted as MutableList<*>).removeAt(index)
                markChanged()
            }
            return
        }

        if (isMuted) {
            // Inserts a new MutedEntry because the obtained search key is shared and would be
            // overwritten.
            muted.insertAt(MutedEntry(type, name), index)
            markChanged()
        }
    }

    @Synchronized
    override fun removeContact(contacts: ContactList) {
        var dirty = false
        var i = 0
        while (i < this.contacts.size) {
            // Obtain the user or group associated with the contact.
            val ie = this.contacts.get(i) as ContactEntry
            val name = ie.getName()

            val contact =
                if (ie.getType() == 0) contacts.removeContact(name!!) else contacts.findContactByName(
                    name!!)
            if (contact != null) {
                // Found it in RAM. Keep its image configuration.
                contact.setImagesPermission(ie.getIndex())
                contact.setDownloadSize(ie.getDefaultFlags())
                contact.setFileSize(ie.getFlags())
                i++
            } else {
                // The contact is no longer known; drop its entry.
                (this.contacts as MutableList<*>).removeAt(i)
                dirty = true
            }
        }

        if (dirty) {
            markChanged()
        }
    }

    @Synchronized
    override fun updateContact(name: String?, type: Int, index: Int, flags: Long, defaultFlags: Long) {
        if (ImageUtils.isEmpty(name)) {
            return
        }

        val comparator = ContactEntry.getComparator()
        val entry = ContactEntry.obtain(type, name)
        // Uses the same position convention as setContactMuted: an exact match updates the entry,
        // and otherwise the returned position is where a new entry goes.
        val i = contacts.binarySearch(comparator, entry)
        if ((i < 0) || (i > contacts.size)) {
            return
        }

        if ((i < contacts.size) && (comparator.compare(entry, contacts.get(i)) == 0)) {
            // Found existing entry. Update image configuration.
            if ((index != 0) || (flags != 0L)) {
                // Update configuration.
                val e = contacts.get(i) as ContactEntry
                val a = e.setIndex(index)
                val b = e.setFlags(flags)
                val c = e.setDefaultFlags(defaultFlags)
                if (a || b || c) {
                    markChanged()
                }
            } else {
                // Empty configuration. Remove from list.
                contacts.remove(i)
                markChanged()
            }
        } else {
            // Entry not found. Insert a new one if needed.
            if ((index != 0) || (flags != 0L)) {
                // Add entry.
                contacts.insertAt(ContactEntry(type, name, index, flags, defaultFlags), i)
                markChanged()
            }
        }
    }

    @Synchronized
    override fun setContactType(name: String, type: Int) {
        if (ImageUtils.isEmpty(name)) {
            return
        }

        val comparator = ContactEntry.getComparator()
        val entry = ContactEntry.obtain(type, name)
        val i = contacts.binarySearch(comparator, entry)
        if ((i >= 0) && (i < contacts.size) && (comparator.compare(entry, contacts.get(i)) == 0)) {
            val e = contacts.get(i) as ContactEntry
            if (e.getFlags() == 0L) {
                // Nothing else is configured. Remove from list.
                contacts.remove(i)
                markChanged()
            } else if (e.getIndex() != 0) {
                e.setIndex(0)
                markChanged()
            }
        }
    }

    @Synchronized
    override fun selectContact(name: String?) {
        val comparator = SortableItem.getNameComparator()
        if (AudioUtils.removeSortedMatch(comparator, mutedUsers, name) != null) {
            markChanged()
        }
    }

    @Synchronized
    override fun isChannelSubscribed(name: String?): Boolean {
        val comparator = SortableItem.getNameComparator()
        return AudioUtils.findSortedWith(comparator, mutedUsers, name) != null
    }

    @Synchronized
    override fun shouldNotifyMessage(item: String?, status: Boolean, timestamp: Long, type: Int): Boolean {
        val offlineMessages = this.offlineMessages
        if ((offlineMessages == null) || offlineMessages.empty()) {
            return false
        }

        val comparator = OfflineMessage.getComparator()
        if (AudioUtils.removeSortedMatch(
                comparator,
                offlineMessages,
                OfflineMessage.obtain(item, status, timestamp, type)) == null) {
            return false
        }

        markChanged()

        val messages = this.offlineMessages
        if (messages?.empty() == true) {
            // Don't keep empty lists in RAM.
            this.offlineMessages = null
        }

        return true
    }

    @Synchronized
    override fun refreshContacts() {
        val offlineMessages = this.offlineMessages
        if ((offlineMessages != null) && !offlineMessages.empty()) {
            this.offlineMessages = null
            markChanged()
        }
    }

    @Synchronized
    override fun search(query: String?) {
        if (ImageUtils.isEmpty(query)) {
            return
        }

        // Insert as the most recent.
        val searches = recentSearches
        if (searches == null) {
            // The first search creates the list holding just this query.
            recentSearches = ButtonList().apply { add(query) }
            markChanged()
            return
        }

        // If already known, remove it.
        val index = searches.indexOf(query)
        if (index != -1) {
            (searches as MutableList<*>).removeAt(index)
        }

        // Make sure the list is no larger than the maximum length of search history.
        while (searches.size >= 25) {
            (searches as MutableList<*>).removeAt(searches.size - 1)
        }

        // Finally, insert at the beginning.
        searches.insertAt(query, 0)
        markChanged()
    }

    /**
     * Finds the entry under this object's lock, then copies its subscribers under the entry's own
     * lock. Returns null for an empty id, an unknown id, or an entry with no subscribers.
     */
    override fun getMembers(adhoc: String?): List<String>? {
        if (ImageUtils.isEmpty(adhoc)) {
            return null
        }

        val entry = synchronized(this) {
            AudioUtils.findMatch(
                AdhocEntry.getComparator(),
                adhocs,
                adhoc) as AdhocEntry? ?: return null
        }
        return entry.emptySubscribers
    }

    /**
     * Creates the ad hoc entry with the given subscribers when it is unknown; otherwise it updates
     * the existing entry outside this object's lock and takes the lock again only to mark the
     * settings changed.
     */
    override fun setSubscribers(adhoc: String?, subscribers: ObjectArrayList?) {
        if (ImageUtils.isEmpty(adhoc)) {
            return
        }

        val comparator = AdhocEntry.getComparator()
        val entry = synchronized(this) {
            val index = adhocs.binarySearch(comparator, adhoc)
            if ((index < 0) || (index > adhocs.size)) {
                return
            }

            var found: AdhocEntry? = null
            if (index < adhocs.size) {
                val e = adhocs.get(index) as AdhocEntry
                if (comparator.compare(e, adhoc) == 0) {
                    found = e
                }
            }
            if (found == null) {
                adhocs.insertAt(AdhocEntry(adhoc!!, subscribers), index)
                markChanged()
                // This return leaves setSubscribers itself, because synchronized is inline, so a
                // newly inserted entry never reaches updateSubscribers.
                return
            }
            found
        }

        if (entry.updateSubscribers(subscribers)) {
            synchronized(this) {
                markChanged()
            }
        }
    }

    override fun isReady(): Boolean {
        // True only when flag bit 4 is set and not forced off.
        return isFeatureSet(4L)
    }

    @Synchronized
    override fun setChannelConnected(channel: String?, connected: Boolean) {
        if (ImageUtils.isEmpty(channel)) {
            return
        }

        val comparator = ChannelEntry.getComparator()
        val index = channels.binarySearch(comparator, channel)
        if ((index < 0) || (index > channels.size)) {
            return
        }

        if (index < channels.size) {
            val e = channels.get(index) as ChannelEntry
            if (comparator.compare(e, channel) == 0) {
                if (e.setConnected(connected)) {
                    markChanged()
                }
                return
            }
        }

        channels.insertAt(ChannelEntry(channel!!, connected), index)
        markChanged()
    }

    @Synchronized
    override fun connectTo(contacts: ContactList, connected: Boolean, emergency: EmergencyManager) {
        // Unmark all channels in the list. We'll mark those that
        // still exist with "marked" = true. Once we enumerate all contacts,
        // we'll remove any channels that are not marked.

        var i = 0
        while (i < channels.size) {
            (channels.get(i) as ChannelEntry).setMarked(false)
            i++
        }

        // Insert channels.

        val comparator = ChannelEntry.getComparator()
        contacts.forEachContact { contact ->
            updateChannel(comparator, connected, emergency, contact)
        }

        // Purge unmarked connections.

        i = channels.size - 1
        while (i >= 0) {
            if (!(channels.get(i) as ChannelEntry).isMarked()) {
                channels.remove(i)
                markChanged()
            }
            i--
        }
    }

    /**
     * Connect handling for one contact during connectTo, which calls it while holding this
     * object's lock; only contact types 1 and 3 are handled, and all others are ignored.
     */
    fun updateChannel(comparator: ObjectComparator, connected: Boolean, emergency: EmergencyManager, contact: contact.Contact) {
        val type = contact.type
        if ((type != 1) && (type != 3)) {
            return
        }

        val channel = contact as ChannelWithSettings
        // With hasPermissionOne the channel is always connected, and its stored entry is created
        // or switched to connected so the state persists.
        if (channel.hasPermissionOne()) {
            channel.setConnected(true)

            val n = channels.binarySearch(comparator, channel.name)
            if ((n < 0) || (n > channels.size)) {
                return
            }

            if (n < channels.size) {
                val e = channels.get(n) as ChannelEntry
                if (comparator.compare(e, channel.name) == 0) {
                    e.setMarked(true)
                    if (!e.isConnected()) {
                        e.setConnected(true)
                        markChanged()
                    }
                    return
                }
            }

            val entry = ChannelEntry(channel.name!!, true)
            entry.setMarked(true)
            channels.insertAt(entry, n)
            markChanged()
        } else {
            // Otherwise the stored entry decides the state. A new entry starts with the connectTo
            // argument and marks the settings changed, while existing entries are left as they
            // are.
            val index = channels.binarySearch(comparator, channel.name)

            val entry: ChannelEntry
            var added = false
            if ((index < channels.size) && comparator.compare(
                    channels.get(index),
                    channel.name) == 0) {
                entry = channels.get(index) as ChannelEntry
            } else {
                entry = ChannelEntry(channel.name!!, connected)
                added = true
                channels.insertAt(entry, index)
            }

            // The channel is connected when an emergency is active for it, or when its stored
            // entry is connected and either it is not the emergency's connected contact or it
            // lacks hasPermission32.
            channel.setConnected(emergency.isEmergencyActiveFor(channel)
                    || ((entry.isConnected() && (
                    ((channel.isSameContact(emergency.getConnectedContact()) != true) || !channel.hasPermission32())))))
            entry.setMarked(true)

            if (added) {
                markChanged()
            }
        }
    }

    @Synchronized
    override fun getArray(key: String): JSONArray? {
        return config?.optJSONArray(key)
    }

    @Synchronized
    override fun putArray(key: String, value: JSONArray?) {
        // Creates config on demand, then stores the value. Every put marks the settings changed,
        // even when the value is the same as before.
        ensureConfig()
        try {
            config?.put(key, value)
            markChanged()
        } catch (_: JSONException) {}
    }

    @Synchronized
    override fun getString(key: String, defaultValue: String?): String? {
        val config = this.config ?: return defaultValue
        // The result is passed through emptyToNull, so a stored empty string comes back as null,
        // and so does an empty defaultValue when the key is missing.
        return ImageUtils.emptyToNull(config.optString(key, defaultValue ?: ""))
    }

    @Synchronized
    override fun putString(key: String, value: String?) {
        ensureConfig()
        try {
            config?.put(key, value)
            markChanged()
        } catch (_: JSONException) {}
    }

    @Synchronized
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return config?.optBoolean(key, defaultValue) ?: defaultValue
    }

    @Synchronized
    override fun putBoolean(key: String, value: Boolean) {
        ensureConfig()
        try {
            config?.put(key, value)
            markChanged()
        } catch (_: JSONException) {}
    }

    @Synchronized
    override fun getInt(key: String, defaultValue: Int): Int {
        return config?.optInt(key, defaultValue) ?: defaultValue
    }

    @Synchronized
    override fun putInt(key: String, value: Int) {
        ensureConfig()
        try {
            config?.put(key, value)
            markChanged()
        } catch (_: JSONException) {}
    }

    @Synchronized
    override fun getLong(key: String, defaultValue: Long): Long {
        return config?.optLong(key, defaultValue) ?: defaultValue
    }

    @Synchronized
    override fun putLong(key: String, value: Long) {
        ensureConfig()
        try {
            config?.put(key, value)
            markChanged()
        } catch (_: JSONException) {}
    }

    @Synchronized
    override fun remove(key: String) {
        config?.takeIf { it.remove(key) != null }?.also {
            markChanged()
        }
    }

    override val state: JSONObject?
        get() {
        return widgets
    }

    @Synchronized
    override fun applyEvent(state: JSONObject?) {
        widgets = state
        markChanged()
    }

    override val isLoggedIn: Boolean
        get() {
        // True while bit 0x80 is clear in featureOffFlags; the flags word is not consulted.
        return (featureOffFlags and 0x80L) == 0L
    }

    override val usersCount: Int
        get() {
        // Never reports less than 262144, even before any value is loaded.
        return max(maxPacketSize, 262144)
    }

    override fun setUsersCount(count: Int) {
        maxPacketSize = max(count, 262144)
    }

    override val isActive: Boolean
        get() {
        // True when bit 8 is set in features.
        return (features and 8L) == 8L
    }

    @Synchronized
    override fun setFeatures(features: Long) {
        if (features == this.features) {
            return
        }

        this.features = features
        markChanged()
    }

    @Synchronized
    override fun addFavorite(contacts: ContactList) {
        var i = 0
        var dirty = false
        while (i < adhocs.size) {
            if (contacts.findConversation((adhocs.get(i) as AdhocEntry).getId()) == null) {
                (adhocs as MutableList<*>).removeAt(i)
                dirty = true
            } else {
                i += 1
            }
        }

        if (dirty) {
            markChanged()
        }
    }

    @Synchronized
    override fun removeAdhoc(adhoc: String?) {
        if (ImageUtils.isEmpty(adhoc)) {
            return
        }

        val comparator = AdhocEntry.getComparator()
        if (AudioUtils.removeSortedMatch(comparator, adhocs, adhoc) != null) {
            markChanged()
        }
    }

    @Synchronized
    override fun hasContact(name: String?): Boolean {
        if (ImageUtils.isEmpty(name)) {
            return false
        }

        var timestamp = mutedUsers.getVersion()
        if (!AudioUtils.insertIfAbsent(SortableItem.getNameComparator(), mutedUsers, SortableItem(name, timestamp))) { // Already known
            return false
        }

        // Update the version.
        mutedUsers.setVersion(mutedUsers.getVersion() + 1)
        // Caps the list at 1000. oldestTimestamp starts at the new item's stamp, and the scan
        // keeps the smallest stamp it finds; with 1001 items stamped 5..1005, the item stamped 5
        // is removed.
        if (mutedUsers.size > 1000) {
            var oldestIndex = 0
            var oldestTimestamp = timestamp

            // Find an oldest item.
            for (i in 0 until mutedUsers.size) {
                timestamp = (mutedUsers.get(i) as SortableItem).getTimestamp()
                if (timestamp < oldestTimestamp) {
                    oldestTimestamp = timestamp
                    oldestIndex = i
                }
            }

            // Remove the oldest item.
            (mutedUsers as MutableList<*>).removeAt(oldestIndex)
        }

        // Renumber the remaining items.
        mutedUsers.touch()

        markChanged()
        return true
    }

    @Synchronized
    override fun setGain(key: String?, gain: Int) {
        val name = BaseAccount.trimOrEmpty(key)
        if (ImageUtils.isEmpty(name)) {
            return
        }

        val n = ImageUtils.toLowerCaseNormalized(name)

        val comparator = GainEntry.getNameComparator()
        val e = AudioUtils.findSortedWith(comparator, gains, n) as GainEntry?
        if (e != null) {
            if (e.getGain() != gain) {
                e.setGain(gain)
                markChanged()
            }
        } else {
            val entry = GainEntry(n, gain)
            AudioUtils.insertIfAbsent(comparator, gains, entry)
            markChanged()
        }
    }

    @Synchronized
    override fun getGain(key: String?, defaultGain: Int): Int {
        val name = BaseAccount.trimOrEmpty(key)
        if (ImageUtils.isEmpty(name)) {
            return defaultGain
        }

        val n = ImageUtils.toLowerCaseNormalized(name)
        val e = AudioUtils.findSortedWith(GainEntry.getNameComparator(), gains, n) as GainEntry?
            ?: return defaultGain

        e.touch()
        markChanged()
        return e.getGain()
    }

    @Synchronized
    override fun addMessage(contact: String?, firstEvent: Boolean, timeSent: Long, caller: Int) {
        if (!ImageUtils.isEmpty(contact) && (timeSent != 0L)) {
            if (offlineMessages == null) {
                offlineMessages = ButtonList()
            }

            if (AudioUtils.insertIfAbsent(
                    OfflineMessage.getComparator(),
                    offlineMessages!!,
                    OfflineMessage(contact, firstEvent, timeSent, caller))) {
                markChanged()
            }
        }
    }

    @Synchronized
    override fun hasFeatures(value: Long, featureOffFlags: Long): Boolean {
        if ((flags == value) && (this.featureOffFlags == featureOffFlags)) {
            return false
        }

        flags = value
        this.featureOffFlags = featureOffFlags
        markChanged()
        return true
    }

    @Synchronized
    override fun reset() {
        if (recentSearches == null) {
            return
        }

        recentSearches = null
        markChanged()
    }

    private fun isFeatureSet(feature: Long): Boolean {
        // Example: flags=4 and featureOffFlags=0 makes feature 4 set; with featureOffFlags=4 the
        // same call returns false.
        return ((flags and feature) != 0L) && ((feature and featureOffFlags) == 0L)
    }

    /**
     * Every change bumps the version, but only the first change after a save schedules a task.
     * Later changes ride on that same pending save.
     */
    private fun markChanged() {
        version += 1

        if (saveHandle == 0L) {
            saveHandle = scheduler.scheduleTask(5000, 0, this, "save account settings")
        }
    }

    private fun ensureConfig() {
        if (config == null) {
            config = JSONObject()
        }
    }

    @Synchronized
    override fun onUpdate() {
        saveIfChanged()
    }

    @Synchronized
    override fun onPowerOff() {
        saveIfChanged()
    }

    override fun onTimerFired(taskID: Long) {
        synchronized(this) {
            // Acts only on the current save task and clears the handle first, so the next
            // markChanged schedules a fresh one.
            if (taskID == saveHandle) {
                saveHandle = 0
                if (savedVersion < version) {
                    saveIfChanged()
                }
            }
        }
    }

    override fun onTimerTick(taskID: Long) {
        // Hands timer ticks to EventDispatcher rather than treating them as save triggers.
        EventDispatcher.dispatch(this, taskID)
    }

    /**
     * Writes only when a settings key exists and savedVersion is behind version. savedVersion is
     * updated before the write, so repeated calls do not serialize the same data twice.
     */
    private fun saveIfChanged() {
        var key: String?
        var json: JSONObject? = null

        if (ImageUtils.isEmpty(settingsKey) || (savedVersion >= version)) {
            key = null
        } else {
            key = settingsKey
            json = toJson2()
            savedVersion = version
        }
        // Clears the save handle on every call, so a manual save leaves the next change to
        // schedule its own task.
        if (saveHandle != 0L) {
            scheduler.isPending(saveHandle)
            saveHandle = 0
        }
        if (json != null && settingsKey != null) {
            storage.putStringIfAbsent(key!!, json.toString())
        }
    }

    @Synchronized
    override fun toJson(): JSONObject {
        return toJson2()
    }

    @Synchronized
    fun loadSettings(network: String?, username: String?) {
        reset2()

        settingsKey = BaseAccount.settingsKey(network, username)
        if (ImageUtils.isEmpty(settingsKey)) {
            return
        }

        val account = storage.getOptionalString(settingsKey!!)
        if (ImageUtils.isEmpty(account)) {
            return
        }

        try {
            val json = JSONObject(account!!)
            applySettings(json)
        } catch (_: JSONException) {
        }
    }

    /**
     * Rebuilds every section from a settings object and is called by loadSettings while it holds
     * the lock. Each list is cleared, filled with the rows that parse, sorted with its comparator
     * and stripped of duplicates, so binary searches work afterwards.
     */
    fun applySettings(json: JSONObject) {
        // A missing "mps" reads as 262144, and smaller stored values are raised to it.
        flags = json.optLong("f", 0)
        featureOffFlags = json.optLong("foff", 0)
        features = json.optLong("features", 0)
        maxPacketSize = max(json.optInt("mps", 262144), 262144)

        /*
         * channels
         */
        var array = json.optJSONArray("disconnectedChannels")
        // The older "disconnectedChannels" list of names, when present, takes priority: each name
        // becomes a disconnected entry, and markChanged makes sure the next save writes the newer
        // "channels" format.
        if (array != null) {
            // Convert the previous version list of disconnected channels to a new format.
            channels.reset()
            channels.removeAt(array.length())
            for (i in 0 until array.length()) {
                val name = BaseAccount.trimOrEmpty(array.optString(i))
                if (ImageUtils.isEmpty(name)) {
                    continue
                }

                val entry = ChannelEntry(name, false)
                channels.add(entry)
            }

            channels.sortWith(ChannelEntry.getComparator())
            AudioUtils.removeDuplicates(ChannelEntry.getComparator(), channels)
            if (channels.size > 0) {
                log?.logWarning("(ACCOUNTS) Imported ${channels.size} disabled channels")
            }
            markChanged()
        } else {
            array = json.optJSONArray("channels")
            channels.reset()
            if (array != null) {
                channels.removeAt(array.length())
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i)
                    val name = item?.optString("n")
                    // Rows without a name are skipped, and a missing "c" counts as connected.
                    val entry =
                        if (item != null && !ImageUtils.isEmpty(name)) ChannelEntry(name!!,
                            item.optBoolean("c",
                                true)) else null
                    entry ?: continue
                    channels.add(entry)
                }
                channels.sortWith(ChannelEntry.getComparator())
                AudioUtils.removeDuplicates(ChannelEntry.getComparator(), channels)
                if (!channels.empty()) {
                    log?.logWarning("(ACCOUNTS) Loaded ${channels.size} channels")
                }
            }
        }

        /*
         * adhocs
         */
        array = json.optJSONArray("adhocs")
        adhocs.reset()
        if (array != null) {
            adhocs.removeAt(array.length())
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                val id = item?.optString("id", "")
                val entry =
                    if (item != null && !ImageUtils.isEmpty(id)) AdhocEntry(id!!,
                        JsonUtils.toStringList(item.opt("subscribers"), 1)) else null
                entry ?: continue
                adhocs.add(entry)
            }
            adhocs.sortWith(AdhocEntry.getComparator())
            AudioUtils.removeDuplicates(AdhocEntry.getComparator(), adhocs)
            if (!adhocs.empty()) {
                log?.logWarning("(ACCOUNTS) Loaded ${adhocs.size} adhocs")
            }
        }

        /*
         * gains
         */
        val gainsJson = json.optJSONObject("gains")
        gains.reset()
        if (gainsJson != null) {
            gains.removeAt(gainsJson.length())
            // Each key of the "gains" object is the name and its value holds "ts" and "gain"; rows
            // that fail GainEntry.parse are skipped.
            val keys = gainsJson.keys()
            while (keys.hasNext()) {
                val name = keys.next()
                val item = GainEntry.parse(gainsJson.optJSONObject(name), name)
                item ?: continue
                gains.add(item)
            }
            gains.sortWith(GainEntry.getNameComparator())
            AudioUtils.removeDuplicates(GainEntry.getNameComparator(), gains)
            if (!gains.empty()) {
                log?.logWarning("(ACCOUNTS) Loaded ${gains.size} gain entries")
            }
        }

        /*
         * mutedUsers
         */
        val jsonArray1 = json.optJSONArray("mutedUsers")
        mutedUsers.reset()
        if (jsonArray1 != null) {
            mutedUsers.ensureCapacity(jsonArray1.length())
            for (i in 0 until jsonArray1.length()) {
                val name = jsonArray1.optString(i)
                if (ImageUtils.isEmpty(name)) {
                    continue
                }
                // Items receive increasing stamps in file order, taken from the list version,
                // before they are sorted by name.
                mutedUsers.add(SortableItem(name, mutedUsers.getVersion()))
                mutedUsers.setVersion(mutedUsers.getVersion() + 1)
            }
            mutedUsers.sortWith(SortableItem.getNameComparator())
            AudioUtils.removeDuplicates(SortableItem.getNameComparator(), mutedUsers)
            // When more than 1000 names load, the list is sorted with the descending comparator
            // and cut from the tail down to 1000, then sorted by name again. markChanged makes the
            // trimmed list get written back.
            if (mutedUsers.size > 1000) {
                mutedUsers.sortWith(SortableItem.getDescendingComparator())
                while (mutedUsers.size > 1000) {
                    (mutedUsers as MutableList<*>).removeAt(mutedUsers.size - 1)
                }
                mutedUsers.sortWith(SortableItem.getNameComparator())
                markChanged()
            }
            if (!mutedUsers.isEmpty()) {
                log?.logWarning("(ACCOUNTS) Loaded ${mutedUsers.size} muted channel users")
            }
        }

        /*
         * contacts
         */
        val jsonArray2 = json.optJSONArray("contacts")
        contacts.reset()
        if (jsonArray2 != null) {
            contacts.removeAt(jsonArray2.length())
            for (i in 0 until jsonArray2.length()) {
                val entry = ContactEntry.parse(jsonArray2.optJSONObject(i))
                entry ?: continue
                contacts.add(entry)
            }
            contacts.sortWith(ContactEntry.getComparator())
            AudioUtils.removeDuplicates(ContactEntry.getComparator(), contacts)
            if (!contacts.empty()) {
                log?.logWarning("(ACCOUNTS) Loaded ${contacts.size} image entries")
            }
        }

        /*
         * muted
         */
        val muted = json.optJSONArray("muted")
        this.muted.reset()
        if (muted != null) {
            this.muted.removeAt(muted.length())
            for (i in 0 until muted.length()) {
                val entry = MutedEntry.parse(muted.optJSONObject(i))
                entry ?: continue
                this.muted.add(entry)
            }
            this.muted.sortWith(MutedEntry.getComparator())
            AudioUtils.removeDuplicates(MutedEntry.getComparator(), this.muted)
            if (!this.muted.empty()) {
                log?.logWarning("(ACCOUNTS) Loaded ${this.muted.size} muted users")
            }
        }

        /*
         * loginServers
         */
        val jsonArray = json.optJSONArray("loginServers")
        loginServers.reset()
        if (jsonArray != null) {
            loginServers.removeAt(jsonArray.length())
            for (i in 0 until jsonArray.length()) {
                val server = ServerAddress(jsonArray.optString(i), false)
                if (server.hasHost()) {
                    loginServers.add(server)
                }
            }
        }

        // Only addresses with a host are kept, and retainUniqueElements then removes duplicates by
        // host.
        AudioUtils.retainUniqueElements(ServerAddress.getHostComparator(), loginServers)
        if (!loginServers.empty()) {
            log?.logWarning("(ACCOUNTS) Loaded ${loginServers.size} login servers")
        }

        /*
         * misc
         */
        this.backupLoginServer = ImageUtils.emptyToNull(json.optString("backupLoginServer", ""))
        // optString yields an empty string when "defaultContact" is absent, unlike
        // backupLoginServer, which is converted to null.
        this.defaultContact = json.optString("defaultContact")
        this.config = json.optJSONObject("config")
        this.widgets = json.optJSONObject("widgets")

        /*
         * recentChannelSearches
         */
        var searches: ButtonList? = null
        val audio = json.optJSONArray("recentChannelSearches")
        if (audio != null) {
            // Loads at most 25 searches in file order. The loop stops once that many have been
            // added, and the list stays null when nothing is added.
            val min = min(audio.length(), 25)
            for (i in 0 until audio.length()) {
                val query = audio.optString(i)
                if (query != null) {
                    if (searches == null) {
                        searches = ButtonList()
                        searches.ensureCapacity(min)
                    }
                    searches.add(query)
                    if (searches.size >= min) {
                        break
                    }
                }
            }
            if (searches != null) {
                log?.logWarning("(ACCOUNT) Loaded ${searches.size} recent searches")
            }
        }
        recentSearches = searches

        /*
         * offlineMessages
         */
        var messages: ButtonList? = null
        val audioArray = json.optJSONArray("offlineMessages")
        if (audioArray != null) {
            for (i in 0 until audioArray.length()) {
                val item = audioArray.optJSONObject(i)
                val name = item?.optString("n")
                // optLong returns 0 for a missing "ts", so such rows pass the timestamp >= 0
                // check; the -1 fallback applies only when the row is not an object.
                val timestamp = item?.optLong("ts") ?: -1
                val entry =
                    if (item != null && !ImageUtils.isEmpty(name) && (timestamp >= 0)) OfflineMessage(
                        name,
                        item.optBoolean("c"),
                        timestamp,
                        item.optInt("t")) else null
                entry ?: continue
                if (messages == null) {
                    messages = ButtonList()
                    messages.ensureCapacity(audioArray.length())
                }
                messages.add(entry)
            }
            if (messages != null) {
                log?.logWarning("(ACCOUNT) Loaded ${messages.size} offline messages")
            }
        }
        offlineMessages = messages
    }

    /**
     * Builds the saved document; each list section is written only when it is non-empty, so absent
     * keys load back as empty lists.
     */
    private fun toJson2(): JSONObject {
        var messages: JSONArray? = null
        var channels: JSONArray? = null
        val json = JSONObject()

        /*
         * general data
         */
        try {
            json.put("f", flags)
            json.put("foff", featureOffFlags)
            json.put("features", features)
            // Repeats the 262144 floor so the stored value never falls below what applySettings
            // would read back.
            json.put("mps", max(maxPacketSize, 262144))
            json.put("defaultContact", defaultContact)
            val server = backupLoginServer
            if (!ImageUtils.isEmpty(server)) {
                json.put("backupLoginServer", server)
            }
        } catch (ignore: JSONException) {
        }

        /*
         * channels
         */
        if (!this.channels.empty()) {
            channels = JSONArray()
            for (i in 0 until this.channels.size) {
                channels.put((this.channels.get(i) as ChannelEntry).toJson())
            }
        }

        if ((channels != null) && (channels.length() > 0)) {
            try {
                json.put("channels", channels)
            } catch (ignore: JSONException) {
            }
        }

        /*
         * adhocs
         */
        val audio = if (!adhocs.empty()) {
            JSONArray().also { adhocsJson ->
                for (i in 0 until adhocs.size) {
                    adhocsJson.put((adhocs.get(i) as AdhocEntry).toJson())
                }
            }
        } else null

        if ((audio != null) && (audio.length() > 0)) {
            try {
                json.put("adhocs", audio)
            } catch (ignore: JSONException) {
            }
        }

        /*
         * gains
         */
        var gainsJson : JSONObject? = null
        // Keep only the most recently changed entries, up to 500.
        if (!gains.empty()) {
            gainsJson = JSONObject()
            var list2: ButtonList? = null
            if (gains.size > 500) {
                list2 = ButtonList()
                for (i in 0 until gains.size) {
                    list2.add(gains.get(i))
                }
                list2.sortWith(GainEntry.getTimeComparator())
            }
            val n: ObjectArrayList = list2 ?: gains
            for (i in 0 until n.size) {
                if (i >= 500) {
                    break
                }
                val entry = n.get(i) as GainEntry
                try {
                    gainsJson.put(entry.getName(), entry.toJson())
                } catch (ignore: JSONException) {
                }
            }
        }
        if ((gainsJson != null) && (gainsJson.length() > 0)) {
            try {
                json.put("gains", gainsJson)
            } catch (ignore: JSONException) {
            }
        }

        /*
         * mutedUsers
         */
        val array = mutedUsers.let {
            if (!it.isEmpty()) JSONArray().also { array ->
                for (i in 0 until it.size) {
                    array.put((it.get(i) as SortableItem).getName())
                }
            } else null
        }

        if ((array != null) && (array.length() > 0)) {
            try {
                json.put("mutedUsers", array)
            } catch (ignore: JSONException) {
            }
        }

        /*
         * contacts
         */
        val array2 = if (!this.contacts.empty()) {
            JSONArray().also { array2 ->
                for (i in 0 until this.contacts.size) {
                    array2.put((this.contacts.get(i) as ContactEntry).toJson())
                }
            }
        } else null

        if ((array2 != null) && (array2.length() > 0)) {
            try {
                json.put("contacts", array2)
            } catch (ignore: JSONException) {
            }
        }

        /*
         * muted
         */
        val muted = if (!this.muted.empty()) {
            JSONArray().also { muted ->
                for (i in 0 until this.muted.size) {
                    muted.put((this.muted.get(i) as MutedEntry).toJson())
                }
            }
        } else null

        if ((muted != null) && (muted.length() > 0)) {
            try {
                json.put("muted", muted)
            } catch (ignore: JSONException) {
            }
        }

        /*
         * loginServers
         */
        val array3 = if (!loginServers.empty()) {
            JSONArray().also { array3 ->
                for (i in 0 until loginServers.size) {
                    // format(true) produces the string form that applySettings parses again with
                    // ServerAddress(text, false).
                    array3.put((loginServers.get(i) as ServerAddress).format(true))
                }
            }
        } else null

        if ((array3 != null) && (array3.length() > 0)) {
            try {
                json.put("loginServers", array3)
            } catch (ignore: JSONException) {
            }
        }

        /*
         * recentChannelSearches
         */
        val audio2 = recentSearches?.let { rs ->
            if (!rs.empty()) {
                JSONArray().apply {
                    for (i in 0 until rs.size) {
                        val s = rs.get(i) as String
                        put(s)
                    }
                }
            } else null
        }

        if (audio2 != null) {
            try {
                json.put("recentChannelSearches", audio2)
            } catch (ignore: JSONException) {
            }
        }

        /*
         * offlineMessages
         */
        if (offlineMessages?.empty() == false) {
            // Records whose toJson returns null are skipped, and the key is left out entirely when
            // no record serializes.
            for (i in 0 until offlineMessages!!.size) {
                val jsonObject = (offlineMessages!!.get(i) as OfflineMessage).toJson()
                if (jsonObject != null) {
                    if (messages == null) {
                        messages = JSONArray()
                    }
                    messages.put(jsonObject)
                }
            }
        }

        if (messages != null) {
            try {
                json.put("offlineMessages", messages)
            } catch (ignore: JSONException) {
            }
        }

        /*
         * config and widgets
         */
        val cfg = config
        // Empty config and widgets objects are left out, and applySettings then reads them back as
        // null.
        if (cfg != null && cfg.length() > 0) {
            try {
                json.put("config", config)
            } catch (ignore: JSONException) {
            }
        }

        val widget = widgets
        if (widget != null && widget.length() > 0) {
            try {
                json.put("widgets", widgets)
            } catch (ignore: JSONException) {
            }
        }

        return json
    }

    /**
     * Flushes any scheduled save under the current key before clearing it, then resets the version
     * counters so the next account starts with no unsaved changes.
     */
    private fun reset2() {
        // Delete scheduled save.
        if (saveHandle != 0L) {
            scheduler.isPending(saveHandle)
            saveHandle = 0
            saveIfChanged()
        }

        // Reset settings key and version
        settingsKey = null
        version = 0
        savedVersion = 0

        // Clear data
        channels.reset()
        contacts.reset()
        muted.reset()
        mutedUsers.reset()
        gains.reset()
        loginServers.reset()
        recentSearches?.reset()

        config = null
        widgets = null
    }
}
