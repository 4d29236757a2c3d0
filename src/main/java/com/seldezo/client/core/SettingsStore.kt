/*
 * Keeps the app's settings in two org.json objects, a local config handed to load and a server
 * config handed to mergeJson, and builds typed SettingEntry wrappers that read and write through
 * this store. Reads take the server copy, the local copy or a caller default, depending on
 * ValueSource. Typed writes always go to the local copy under lock and are then reported through
 * notifyEntryChanged to the ConfigListener, to observers registered for that key, to
 * SettingsChangeListener instances and to every member of allObservers. load must run first,
 * because any lookup or write that reaches the local copy throws while config is null. The login
 * server list is mirrored between loginServers and the config's "loginServers" array, and toJson
 * exports a copy of the local config with a fixed list of keys removed.
 */
package com.seldezo.client.core

import android.annotation.SuppressLint
import settings.SettingEntry
import settings.SettingObserver
import settings.SettingsChangeListener
import settings.SettingsSnapshot
import settings.SettingsStorage
import settings.ValueSource
import app.session.StringUtils
import com.seldezo.core.AudioUtils
import com.seldezo.core.ServerAddress
import com.seldezo.platform.ImageUtils
import com.seldezo.platform.SettingsDefaults
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements both ConfigStore and SettingsStorage, so storage returns this same instance and every
 * SettingEntry built below reads and writes through its maps. Separate monitors guard separate
 * state: lock covers config and loginServers, while observers, listeners and allObservers each use
 * their own monitor. serverConfig is read and replaced without any lock.
 */
class SettingsStore(
    private val lightTheme: SettingEntry<Boolean>,
    private val fontBoost: SettingEntry<Int>,
    private val fixedOrientation: SettingEntry<Int>,
) : ConfigStore, SettingsStorage {
    /**
     * Returned by getSnapshot and passed to every SettingEntry created below. The typed setters
     * and the *Value getters ask it for a per-name value and use that as the fallback when the key
     * is missing from config; if it has nothing for the name, the fallback is false, 0, 0L or "".
     */
    private val valueStore = SettingsDefaults()
    /**
     * Guarded by lock. loadLoginServers and setServers keep it in step with the config's
     * "loginServers" array, and getServers hands out a copy.
     */
    private val loginServers = ArrayList<ServerAddress>()
    /**
     * Keyed by entry name. Each list holds (entry, observer) pairs that are run when that key
     * changes locally or when its server value changes in mergeJson. addObserver appends without
     * checking, so one name can hold several pairs, including exact duplicates.
     */
    private val observers = HashMap<String, MutableList<Pair<SettingEntry<*>, SettingObserver>>>()
    /**
     * A HashSet, so adding the same listener twice keeps a single copy. Every listener receives
     * the key and the new, old and server values for each keyed change.
     */
    private val listeners = HashSet<SettingsChangeListener>()
    /**
     * The live synchronized set handed out by getObservers. Its members are told about every keyed
     * change. Under the Collections.synchronizedSet contract, any caller that iterates it must
     * hold its monitor, as notifyObservers does while it takes a copy.
     */
    private val allObservers: MutableSet<SettingObserver> = java.util.Collections.synchronizedSet(HashSet())
    private val lock = Any()
    /**
     * Local settings. This field is null until load, and it is only read or written while lock is
     * held; the typed accessors throw "Empty config" while it is null.
     */
    private var config: JSONObject? = null
    /**
     * Replaced as a whole by mergeJson and read without locking. While it is null, every SERVER or
     * ANY lookup falls through to the local copy or the default.
     */
    private var serverConfig: JSONObject? = null
    /**
     * Set by load. notifyEntryChanged skips the config callback while it is null.
     */
    private var events: ConfigListener? = null

    /**
     * Returns the live set rather than a copy, so changes a caller makes affect which observers
     * notifyObservers reaches.
     */
    override fun getObservers(): MutableSet<SettingObserver> = allObservers

    /**
     * Returns the valueStore object itself, the same instance the setters consult for fallbacks.
     */
    override fun getSnapshot(): SettingsSnapshot {
        return valueStore
    }

    /**
     * The order matters. events is stored before anything can notify, and config is stored under
     * lock before the three constructor entries are bound, so anything bind calls back into
     * already finds config set. The login servers are parsed last, and the notification that
     * follows carries a null key, so it reaches only the ConfigListener and never the per-key
     * observers. For example, config {"loginServers":["x"]}, where "x" yields an address with a
     * host, while loginServers is empty counts as a change and fires onConfigChanged once.
     */
    fun load(config: JSONObject, events: ConfigListener) {
        this.events = events
        synchronized (lock) {
            this.config = config
        }
        lightTheme.bind(this)
        fontBoost.bind(this)
        fixedOrientation.bind(this)
        if (loadLoginServers(config.optJSONArray("loginServers"))) {
            notifyEntryChanged(null, null as Any?, null as Any?, null as Any?)
        }
    }

    /**
     * Parses the array into ServerAddress objects, keeping only those whose hasHost is true. It
     * then reconciles loginServers and the config key with that result and returns true only when
     * the stored list was altered, which is what makes load notify.
     */
    private fun loadLoginServers(ja: JSONArray?): Boolean {
        var ls: ArrayList<ServerAddress>? = null
        if (ja != null) {
            // ls stays null until the first address with a host is kept. A missing array, an empty
            // array and an array with no usable entries therefore all take the same "nothing
            // loaded" branch.
            for (i in 0 until ja.length()) {
                val a = ServerAddress(ja.optString(i))
                if (a.hasHost()) {
                    if (ls == null) {
                        ls = ArrayList()
                    }
                    ls.add(a)
                }
            }
        }
        // Runs AudioUtils.retainUnique with the host comparator over the current list under lock.
        // This happens before the list is compared with the parsed one.
        synchronized (lock) { AudioUtils.retainUnique(ServerAddress.getHostComparator(), loginServers) }
        val loaded = ls
        if (loaded != null) {
            // Logged only when at least one address with a host was parsed.
            Logger.log("(SETTINGS) Loaded " + loaded.size + " alternate login servers")
        }
        synchronized (lock) {
            // With nothing parsed, any existing list is cleared and "loginServers" is dropped from
            // config. The method returns true only if there was something to clear: an empty
            // stored list gives false and no notification.
            if (loaded == null) {
                val hasLoginServers = !loginServers.isEmpty()
                if (hasLoginServers) {
                    loginServers.clear()
                    val c = config
                    c?.remove("loginServers")
                }
                return hasLoginServers
            } else {
                // The parsed list goes through the same retainUnique call as the stored one, so
                // sameAddresses compares two lists prepared the same way. Only a difference
                // replaces the contents and rewrites the config array.
                AudioUtils.retainUnique(ServerAddress.getHostComparator(), loaded)
                val isChanged = !ServerAddress.sameAddresses(loaded, loginServers)
                if (isChanged) {
                    loginServers.clear()
                    loginServers.addAll(loaded)
                    // A JSONException from put is swallowed. By then loginServers has already been
                    // replaced, so the list and the config array can differ after a failure.
                    try {
                        val c = config
                        c?.put("loginServers", serializeLoginServers())
                    } catch (_: JSONException) {
                    }
                }
                return isChanged
            }
        }
    }

    /**
     * Every call reaches the ConfigListener, including the null-key calls from load and
     * setServers. Per-key observers, listeners and allObservers are reached only when a key is
     * supplied, and a setter passes the key only when the stored value actually changed.
     */
    private fun notifyEntryChanged(key: String?, newValue: Any?, oldValue: Any?, serverValue: Any?) {
        events?.onConfigChanged(this)
        if (key != null) {
            notifyObservers(key, newValue, oldValue, serverValue)
        }
    }

    /**
     * Holds the observers monitor while the per-key list runs and then takes the listeners monitor
     * inside it. Any other code that needs both monitors must take them in this same order, or two
     * threads could block each other.
     */
    private fun notifyObservers(key: String, newValue: Any?, oldValue: Any?, serverValue: Any?) {
        synchronized (observers) {
            runObservers(observers[key])
            synchronized(listeners) {
                listeners.forEach { it.onSettingChanged(key, newValue, oldValue, serverValue) }
            }
        }
        // Copies allObservers while holding its monitor and calls onChanged on the copy after
        // releasing it. A callback can therefore add or remove members without disturbing the
        // loop, and other threads are not held up while callbacks run.
        synchronized(allObservers) { allObservers.toList() }.forEach { it.onChanged() }
    }

    /**
     * Returns null for an empty list. The callers pass that null to JSONObject.put, which then
     * removes "loginServers" instead of storing an empty array. Callers already hold lock when
     * they call this.
     */
    private fun serializeLoginServers(): JSONArray? {
        if (loginServers.isEmpty()) {
            return null
        }
        val a = JSONArray()
        var i = 0
        val count = loginServers.size
        while (i < count) {
            (loginServers[i] as? ServerAddress)?.let {
                a.put(it.format(true))
            }
            i++
        }
        return a
    }

    /**
     * Applies each key of data through the typed setters, one key at a time. Every applied key
     * therefore notifies separately, and a key whose value matches what is stored produces no
     * keyed notification.
     */
    override fun loadJson(data: JSONObject) {
        val keyStrings = data.keys()
        while (keyStrings.hasNext()) {
            val k = keyStrings.next()
            val v = data.opt(k)
            if (v == null) {
                continue
            }
            // The three constructor entries are matched by name first and assigned through their
            // value property. The continue means they never reach the generic dispatch below, even
            // when the type check fails.
            when (k) {
                lightTheme.name -> {
                    (v as? Boolean)?.let {
                        lightTheme.value = it
                    }
                    continue
                }
                fontBoost.name -> {
                    (v as? Int)?.let {
                        fontBoost.value = it
                    }
                    continue
                }
                fixedOrientation.name -> {
                    (v as? Int)?.let {
                        fixedOrientation.value = it
                    }
                    continue
                }
            }
            // The setter is chosen by the runtime type of the JSON value, not by the entry type.
            // An Int goes to setInt and a Long to setLong, while any other type, such as a Double
            // or a nested JSONObject, matches no branch and is skipped.
            when (v) {
                is String -> setString(k, v)
                is Int -> setInt(k, v)
                is Long -> setLong(k, v)
                is Boolean -> setBoolean(k, v)
                is JSONArray -> setJsonArray(k, v)
            }
        }
    }

    /**
     * Annotation kept on the export method.
     */
    @SuppressLint("InlinedApi")
    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        val json = synchronized(lock) { JSONObject(config?.toString() ?: "{}") }
        json.put(lightTheme.name, lightTheme.serverValue)
        json.put(fontBoost.name, fontBoost.serverValue)
        json.put(fixedOrientation.name, fixedOrientation.serverValue)
        // Entries that are not exported
        json.remove("pttButtons")
        json.remove("fileCTS")
        json.remove("filePttUp")
        json.remove("filePttUpOffline")
        json.remove("fileEmergencyOutgoingCountdownStart")
        json.remove("fileEmergencyOutgoingCountdownMiddle")
        json.remove("fileEmergencyOutgoingCountdownEnd")
        json.remove("fileDispatchCallEndedAlert")
        json.remove("fileDispatchBroadcastAlert")
        json.remove("fileDispatchCallAcceptedAlert")
        json.remove("fileDispatchCallReceivedAlert")
        json.remove("fileEmergencyIncoming")
        json.remove("fileIncomingOver")
        json.remove("fileCallAlert")
        json.remove("fileIncoming")
        json.remove("fileChannelAlert")
        json.remove("fileNewConversationAlert")
        json.remove("fileError")
        json.remove("fileImage")
        json.remove("fileLocation")
        json.remove("fileUserTextMessage")
        json.remove("fileChannelTextMessage")
        json.remove("fileDefaultContactSelected")
        json.remove("fileAdhoc")
        json.remove("fileConnectionLost")
        json.remove("fileConnectionRestored")
        json.remove("username")
        json.remove("networkUrl")
        json.remove("offline")
        json.remove("alwaysShowContacts")
        json.remove("dataExported")
        // "loginServers" and "backupLoginServer" are removed here even though setServers and the
        // server property keep them in config, so an export never carries a server list.
        json.remove("loginServers")
        json.remove("backupLoginServer")
        json.remove("firstRun")
        json.remove("gcmId")
        json.remove("installDay")
        json.remove("startTrackVoiceMessagesTime")
        json.remove("hasDeepLinkBeenChecked")
        json.remove("lastProfilesGetVersion")
        json.remove("timeBeforeFirstReceivedMessage")
        json.remove("timeBeforeFirstSentMessage")
        json.remove("consumerUpsellContentLoadTime")
        json.remove("shiftStartDeviceUpTime")
        json.remove("updatePostponeDay")
        json.remove("mdmMessageRestrictionActive")
        json.remove("mdmMessageRestrictionReason")
        json.remove("mdmNetwork")
        // Removal is by exact key string. Removing a key that is absent is a no-op, so this list
        // can name keys that a given config never had.
        json.remove("android.permission.CAMERA")
        json.remove("android.permission.RECORD_AUDIO")
        json.remove("android.permission.WRITE_EXTERNAL_STORAGE")
        json.remove("android.permission.READ_PHONE_STATE")
        json.remove("android.permission.READ_PHONE_NUMBERS")
        json.remove("android.permission.READ_CONTACTS")
        json.remove("android.permission.GET_ACCOUNTS")
        json.remove("android.permission.ACCESS_COARSE_LOCATION")
        json.remove("android.permission.ACCESS_FINE_LOCATION")
        json.remove("android.permission.ACCESS_BACKGROUND_LOCATION")
        return json
    }

    /**
     * Replaces the whole list under lock, and a null array leaves it empty. The config array is
     * rewritten to match; when the list is empty, serializeLoginServers returns null and put
     * removes the key.
     */
    override fun setServers(servers: Array<ServerAddress>?) {
        synchronized (lock) {
            loginServers.clear()
            servers?.let { loginServers.addAll(it) }
            try {
                val c = config
                c?.put("loginServers", serializeLoginServers())
            } catch (_: JSONException) {
            }
        }
        // A null key, so only the ConfigListener hears about the new list. This happens on every
        // call, even when the list is unchanged.
        notifyEntryChanged(null, null as Any?, null as Any?, null as Any?)
    }

    /**
     * Returns null rather than an empty array when no servers are stored. Otherwise it returns a
     * new array, so a caller changing it does not alter loginServers.
     */
    override fun getServers(): Array<ServerAddress>? =
        synchronized (lock) {
            if (loginServers.isEmpty()) {
                null
            } else {
                Array(loginServers.size) { loginServers[it] }
            }
        }

    /**
     * Reads "backupLoginServer" from the local copy only. Because getString turns a null default
     * into "", the getter returns "" rather than null when the key is absent.
     */
    override var server: String?
        get() = getString("backupLoginServer", null, ValueSource.LOCAL)
        set(value) {
            // Null and "" are both treated as a request to clear, so through this setter the key
            // is either absent or holds a non-empty string. Clearing goes through remove, which
            // notifies only if the key existed.
            if (value == null || value.isEmpty()) {
                remove("backupLoginServer")
            } else {
                setString("backupLoginServer", value)
            }
        }

    /**
     * Returns the full local config text, including the keys toJson strips. Before load, Kotlin's
     * toString on a null reference yields the text "null".
     */
    override fun dump(): String =
        synchronized (lock) {
            config.toString()
        }

    /**
     * Replaces serverConfig before any callback runs, so observers already read the new values. It
     * tells the ConfigListener, then runs each per-key observer list whose key changed presence or
     * value between the old and new objects. Listeners and allObservers are not called from here.
     */
    override fun mergeJson(_account: JSONObject) {
        val last = serverConfig
        serverConfig = _account
        events?.onConfigLoaded(this)
        synchronized (observers) {
            for (entry in observers) {
                // A key is skipped only when its presence matches in both objects and opt gives
                // equal values. For example, old {"a":true} and new {"a":false} runs the observers
                // for "a", while a key missing from both gives null == null and is skipped. On the
                // first merge the old object is null, so every key found in the new object counts
                // as changed.
                if (_account?.has(entry.key) == last?.has(entry.key)) {
                    val newValue = _account?.opt(entry.key)
                    val oldValue = last?.opt(entry.key)
                    if (newValue == oldValue) {
                        continue
                    }
                }
                runObservers(entry.value)
            }
        }
    }

    /**
     * Returns this instance, which serves as both ConfigStore and SettingsStorage.
     */
    override val storage: SettingsStorage
        get() = this

    /**
     * Removes every pair under the entry's name whose entry equals the argument, keeping observers
     * for other entries with that name. When the name has no list, nothing happens.
     */
    override fun register(entry: SettingEntry<*>) {
        synchronized (observers) {
            observers[entry.name]?.let { list ->
                list.removeAll { entry == it.first }
                return
            }
        }
    }

    /**
     * Creates the list for a name on first use and always appends. Adding the same pair twice
     * makes that observer run twice per change.
     */
    override fun addObserver(
        entry: SettingEntry<*>,
        observer: SettingObserver,
    ) {
        synchronized (observers) {
            (observers[entry.name] ?: ArrayList<Pair<SettingEntry<*>, SettingObserver>>()
                .also { observers[entry.name] = it })
                .add(Pair(entry, observer))
        }
    }

    /**
     * Removes every pair that matches both the entry and the observer by equals. An emptied list
     * stays in the map, which is harmless because runObservers over an empty list does nothing.
     */
    override fun removeObserver(
        entry: SettingEntry<*>,
        observer: SettingObserver,
    ) {
        synchronized (observers) {
            observers[entry.name]?.removeAll { it.first == entry && it.second == observer }
        }
    }

    /**
     * Null means no observers were ever added for the key. Callers hold the observers monitor
     * while this runs.
     */
    private fun runObservers(list: MutableList<Pair<SettingEntry<*>, SettingObserver>>?) {
        list?.forEach { it.second.onChanged() }
    }

    /**
     * The listener is called for every keyed local change, from inside the observers and listeners
     * monitors.
     */
    override fun addListener(observer: SettingsChangeListener) {
        synchronized(listeners) { listeners.add(observer) }
    }

    override fun removeListener(observer: SettingsChangeListener) {
        synchronized(listeners) { listeners.remove(observer) }
    }

    override fun isSet(name: String): Boolean {
        val c = serverConfig
        // This reports only server-provided keys. It is false before mergeJson and for an
        // empty name.
        return c != null && !ImageUtils.isEmpty(name) && c.has(name)
    }

    /**
     * SERVER and ANY first look in serverConfig, and a key present there wins. LOCAL and ANY then
     * fall back to config. Any other source, including null, returns default without reading
     * anything. For example, with server {"x":true} and local {"x":false}, ANY gives true, LOCAL
     * gives false and null gives default.
     */
    override fun getBoolean(key: String, default: Boolean, source: ValueSource?): Boolean {
        if (source == ValueSource.ANY || source == ValueSource.SERVER) {
            val c = serverConfig
            if (c != null && c.has(key)) {
                // optBoolean also accepts the strings "true" and "false". Any other value under
                // the key yields default.
                return c.optBoolean(key, default)
            }
        }
        return if (source == ValueSource.ANY || source == ValueSource.LOCAL) {
            synchronized (lock) {
                // Reached only for LOCAL, or for ANY when the server does not have the key. It
                // throws if load has not run.
                val c = config ?: throw Exception("Empty config")
                c.optBoolean(key, default)
            }
        } else {
            default
        }
    }

    /**
     * Writes a Boolean to the local copy and notifies only on a real change. For example, with the
     * key absent, a valueStore value of false and value false, the key is stored, but oldValue
     * equals value, so the key is passed as null and only the ConfigListener is told. With a
     * stored true and value false, observers receive key, false and old true.
     */
    override fun setBoolean(name: String, value: Boolean) {
        val oldValue: Boolean
        val key: String?
        synchronized (lock) {
            val c = config ?: throw Exception("Empty config")
            val currentValue = valueStore.getValue(name)
            val def = currentValue?.let { it.value as Boolean? } ?: false
            oldValue = c.optBoolean(name, def)

            // Don't assign if the value is already set to the needed value
            if (c.has(name) && oldValue == value) {
                return
            }
            try {
                c.put(name, value)
            } catch (_: JSONException) {
                return
            }
            // Reaching this point means either the key was absent or the value differs. An absent
            // key whose fallback already equals value is still written, but it is not reported as
            // a change.
            key = if (oldValue != value) {
                name
            } else {
                null
            }
        }
        // Runs after lock is released, so observer callbacks do not hold it. The server value is
        // optBoolean(name), which is false when serverConfig lacks the key, so observers cannot
        // tell that case from an explicit false.
        notifyEntryChanged(key, value, oldValue, serverConfig?.optBoolean(name))
    }

    /**
     * The source rules are the same as in getBoolean. optInt coerces other numbers and numeric
     * strings: a stored 7.9 or "7" reads as 7, while a missing or non-numeric value yields
     * default.
     */
    override fun getInt(key: String, default: Int, source: ValueSource?): Int {
        if (source == ValueSource.ANY || source == ValueSource.SERVER) {
            val c = serverConfig
            if (c != null && c.has(key)) {
                return c.optInt(key, default)
            }
        }
        return if (source == ValueSource.ANY || source == ValueSource.LOCAL) {
            synchronized (lock) {
                val c = config ?: throw Exception("Empty config")
                c.optInt(key, default)
            }
        } else {
            default
        }
    }

    /**
     * Int version of setBoolean's flow. For example, with the key absent, a valueStore value of 3
     * and value 3, the key is written with no keyed notification; with value 5, observers receive
     * 5 and old 3. Note that oldValue goes through optInt, so a stored "5" counts as equal to 5
     * and causes no rewrite.
     */
    override fun setInt(name: String, value: Int) {
        val oldValue: Int
        val key: String?
        synchronized (lock) {
            val c = config ?: throw Exception("Empty config")
            val currentValue = valueStore.getValue(name)
            val def = currentValue?.let { it.value as Int? } ?: 0
            oldValue = c.optInt(name, def)

            // Don't assign if the value is already set to the needed value
            if (c.has(name) && oldValue == value) {
                return
            }
            try {
                c.put(name, value)
            } catch (_: JSONException) {
                return
            }
            key = if (oldValue != value) {
                name
            } else {
                null
            }
        }
        // optInt(name) gives 0 when serverConfig lacks the key.
        notifyEntryChanged(key, value, oldValue, serverConfig?.optInt(name))
    }

    /**
     * Long lookup with the same server, local and default order as getBoolean. optLong coerces
     * numbers and numeric strings and yields default otherwise.
     */
    override fun getLong(key: String, default: Long, source: ValueSource?): Long {
        if (source == ValueSource.ANY || source == ValueSource.SERVER) {
            val c = serverConfig
            if (c != null && c.has(key)) {
                return c.optLong(key, default)
            }
        }
        return if (source == ValueSource.ANY || source == ValueSource.LOCAL) {
            synchronized (lock) {
                val c = config ?: throw Exception("Empty config")
                c.optLong(key, default)
            }
        } else {
            default
        }
    }

    /**
     * The fallback for a missing key comes from valueStore, else 0L. A key that is absent and
     * whose fallback equals value is written without a keyed notification.
     */
    override fun setLong(name: String, value: Long) {
        val oldValue: Long
        val key: String?
        synchronized (lock) {
            val c = config ?: throw Exception("Empty config")
            val currentValue = valueStore.getValue(name)
            val def = currentValue?.let { it.value as Long? } ?: 0L
            oldValue = c.optLong(name, def)

            // Don't assign if the value is already set to the needed value
            if (c.has(name) && oldValue == value) {
                return
            }
            try {
                c.put(name, value)
            } catch (_: JSONException) {
                return
            }
            key = if (oldValue != value) {
                name
            } else {
                null
            }
        }
        // optLong(name) gives 0 when serverConfig lacks the key.
        notifyEntryChanged(key, value, oldValue, serverConfig?.optLong(name))
    }

    /**
     * A null default is replaced by "" whenever a JSON object is consulted, so a missing key
     * yields "" and not null. The caller's null comes back only when no object is read, for
     * example when source is null.
     */
    override fun getString(key: String, default: String?, source: ValueSource?): String? {
        if (source == ValueSource.ANY || source == ValueSource.SERVER) {
            val c = serverConfig
            if (c != null && c.has(key)) {
                // optString coerces non-string values to their text, so a server value of 5 is
                // returned as "5".
                return c.optString(key, default ?: "")
            }
        }
        return if (source == ValueSource.ANY || source == ValueSource.LOCAL) {
            synchronized (lock) {
                val c = config ?: throw Exception("Empty config")
                c.optString(key, default ?: "")
            }
        } else {
            default
        }
    }

    /**
     * A null value makes put remove the key. The old value falls back to "" when there is nothing
     * else, and StringUtils.compareNullSafe decides both the early return and whether the change
     * is reported with its key.
     */
    override fun setString(name: String, value: String?) {
        val oldValue: String
        val key: String?
        synchronized (lock) {
            val c = config ?: throw Exception("Empty config")
            val currentValue = valueStore.getValue(name)
            val def = currentValue?.let { it.value as String? } ?: ""
            oldValue = c.optString(name, def)

            // Don't assign if the value is already set to the needed value
            if (c.has(name) && StringUtils.compareNullSafe(oldValue, value) == 0) {
                return
            }
            try {
                c.put(name, value)
            } catch (_: JSONException) {
                return
            }
            key = if (StringUtils.compareNullSafe(oldValue, value) != 0) {
                name
            } else {
                null
            }
        }
        // optString(name) gives "" when serverConfig lacks the key.
        notifyEntryChanged(key, value, oldValue, serverConfig?.optString(name))
    }

    /**
     * In the server branch a present key returns optJSONArray even when the value is not an array,
     * giving null rather than default. The local branch uses default only when the key is absent,
     * and a present non-array value likewise gives null.
     */
    override fun getJsonArray(key: String, default: JSONArray?, source: ValueSource?): JSONArray? {
        if (source == ValueSource.ANY || source == ValueSource.SERVER) {
            val c = serverConfig
            if (c != null && c.has(key)) {
                return c.optJSONArray(key)
            }
        }
        return if (source == ValueSource.ANY || source == ValueSource.LOCAL) {
            synchronized (lock) {
                val c = config ?: throw Exception("Empty config")
                if (c.has(key)) {
                    c.optJSONArray(key)
                } else {
                    default
                }
            }
        } else {
            default
        }
    }

    /**
     * Unlike the other setters, this one does no equality check, so every call that reaches
     * notifyEntryChanged reports a change with its key, even when the same array is stored again.
     * A null value removes the key. The "Empty config" exception is not a JSONException, so it
     * passes the catch and propagates.
     */
    override fun setJsonArray(key: String, value: JSONArray?) {
        val oldValue: JSONArray?
        synchronized (lock) {
            try {
                val c = config ?: throw Exception("Empty config")
                oldValue = c.optJSONArray(key)
                c.put(key, value)
            } catch (_: JSONException) {
                return
            }
        }
        notifyEntryChanged(key, value, oldValue, serverConfig?.optJSONArray(key))
    }

    /**
     * Checks only the local copy; server-only keys are reported by isSet instead. It throws before
     * load.
     */
    override fun hasKey(key: String): Boolean =
        synchronized (lock) {
            val c = config ?: throw Exception("Empty config")
            c.has(key)
        }

    /**
     * Reads the local copy only and ignores serverConfig. The default comes from valueStore and
     * falls back to false.
     */
    override fun getBooleanValue(key: String): Boolean {
        val value = valueStore.getValue(key)
        val def = value?.let { it.value as Boolean? } ?: false
        return getBoolean(key, def, ValueSource.LOCAL)
    }

    /**
     * Goes through setBoolean, so the same change rules and notifications apply.
     */
    override fun setBooleanValue(entryName: String, value: Boolean) {
        setBoolean(entryName, value)
    }

    /**
     * The default comes from valueStore, else 0, and only the local copy is read.
     */
    override fun getIntValue(entryName: String): Int {
        val value = valueStore.getValue(entryName)
        val def = value?.let { it.value as Int? } ?: 0
        return getInt(entryName, def, ValueSource.LOCAL)
    }

    override fun setIntValue(entryName: String, value: Int) {
        setInt(entryName, value)
    }

    /**
     * The default comes from valueStore, else 0L, and only the local copy is read.
     */
    override fun getLongValue(entryName: String): Long {
        val value = valueStore.getValue(entryName)
        val def = value?.let { it.value as Long? } ?: 0L
        return getLong(entryName, def, ValueSource.LOCAL)
    }

    override fun setLongValue(entryName: String, value: Long) {
        setLong(entryName, value)
    }

    /**
     * The valueStore default may be null, but getString replaces it with "", so this returns ""
     * for a name with no value at all.
     */
    override fun getStringValue(entryName: String): String? {
        val value = valueStore.getValue(entryName)
        val def = value?.let { it.value as String? }
        return getString(entryName, def, ValueSource.LOCAL)
    }

    override fun setStringValue(entryName: String, value: String?) {
        setString(entryName, value)
    }

    /**
     * Returns null for an absent key, and also for a present value that is not an array.
     */
    override fun getJsonArrayValue(entryName: String): JSONArray? {
        return getJsonArray(entryName, null, ValueSource.LOCAL)
    }

    override fun setJsonArrayValue(entryName: String, value: JSONArray?) {
        setJsonArray(entryName, value)
    }

    override fun hasEntry(entryName: String): Boolean {
        return hasKey(entryName)
    }

    override fun clearEntry(entryName: String) {
        remove(entryName)
    }

    /**
     * Removes the key from the local copy under lock. When nothing was stored, nothing is
     * reported. Otherwise observers receive a null new value, the removed old value and the
     * server's raw value, which is null when the server lacks the key.
     */
    override fun remove(key: String) {
        val value = synchronized (lock) {
            val c = config ?: throw Exception("Empty config")
            c.remove(key) ?: return
        }
        val c = serverConfig
        notifyEntryChanged(key, null, value, c?.opt(key))
    }

    /**
     * Builds an entry for any caller-chosen name, so the key is whatever string is passed. A new
     * object is returned on each call.
     */
    override fun getStringEntry(name: String): SettingEntry<String> {
        return StringSetting(this, name, valueStore)
    }

    /**
     * Each getter in this catalog builds a new wrapper on every call, bound to this store and
     * valueStore, and nothing is cached. Two calls therefore return distinct objects, and register
     * and removeObserver find an earlier entry only if that class's equals treats them as equal.
     */
    override fun getAllowNonDispatchUsersToEndDispatchCall(): SettingEntry<Boolean> = BooleanConfigProperty(this, "allowNonDispatchUsersToEndDispatchCall", valueStore)

    /**
     * Built as ServerBooleanConfigProperty rather than BooleanConfigProperty. Each getter chooses
     * its wrapper class on its own, and the stored key stays "allowCallAlertMessage" either way.
     */
    override fun getAllowCallAlertMessage(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "allowCallAlertMessage", valueStore)

    override fun getAllowImageMessage(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "allowImageMessage", valueStore)

    override fun getAllowMessagesPlaybackDuringPhoneCall(): SettingEntry<Boolean> = BooleanConfigProperty(this, "allowMessagesPlaybackDuringPhoneCall", valueStore)

    override fun getAllowTextMessage(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "allowTextMessage", valueStore)

    override fun getAllowUsersToInviteCoworkers(): SettingEntry<Boolean> = BooleanConfigProperty(this, "allowUsersToInviteCoworkers", valueStore)

    override fun getAlwaysOn(): SettingEntry<Boolean> = BooleanConfigProperty(this, "alwaysOn", valueStore)

    /**
     * The key starts with a capital letter. JSON keys are case-sensitive, so local and server data
     * must use exactly "AsynchronousEnabled".
     */
    override fun getAsynchronousEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "AsynchronousEnabled", valueStore)

    override fun getAudioCTS(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioCTS", valueStore)

    override fun getAudioConnectionLost(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioConnectionLost", valueStore)

    override fun getAudioConnectionRestored(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioConnectionRestored", valueStore)

    override fun getAudioDefaultContactSelected(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioDefaultContactSelected", valueStore)

    override fun getAudioEmergencyIncoming(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioEmergencyIncoming", valueStore)

    override fun getAudioEmergencyOutgoingCountdown(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioEmergencyOutgoingCountdown", valueStore)

    override fun getAudioError(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioError", valueStore)

    override fun getAudioIncomingMessage(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioIncomingMessage", valueStore)

    override fun getAudioIncomingOver(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioIncomingOver", valueStore)

    override fun getAudioLevelMeters(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "audioLevelMeters", valueStore)

    override fun getAudioPttUp(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioPttUp", valueStore)

    override fun getAudioPttUpOffline(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioPttUpOffline", valueStore)

    override fun getAutoAvailable(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autoAvailable", valueStore)

    override fun getAutoBusy(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autoBusy", valueStore)

    override fun getAutoConnectChannels(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autoConnectChannels", valueStore)

    override fun getAutostart(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autostart", valueStore)

    /**
     * An Int entry. loadJson routes an incoming Int under "alertsVolume" to setInt, but a Long
     * under the same key goes to setLong.
     */
    override fun getAlertsVolume(): SettingEntry<Int> = IntSetting(this, "alertsVolume", valueStore)

    override fun getBackgroundRemoteControl(): SettingEntry<Boolean> = BooleanConfigProperty(this, "backgroundRemoteControl", valueStore)

    override fun getBufferThreshold(): SettingEntry<Int> = IntSetting(this, "BufferThreshold", valueStore)

    override fun getCallAlertRepeatInterval(): SettingEntry<Int> = IntSetting(this, "callAlertRepeatInterval", valueStore)

    override fun getChannelAlertRepeatInterval(): SettingEntry<Int> = IntSetting(this, "channelAlertRepeatInterval", valueStore)

    override fun getChannelUsersImages(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "channelUsersImages", valueStore)

    override fun getClientListeningPort(): SettingEntry<Int> = IntSetting(this, "clientListeningPort", valueStore)

    override fun getContactImages(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "contactImages", valueStore)

    override fun getDebugLevel(): SettingEntry<Int> = IntSetting(this, "debugLevel", valueStore)

    /**
     * A String entry. loadJson sends a String under this name through setString, and a null write
     * removes the key.
     */
    override fun getEmergencyButtonChannelName(): SettingEntry<String> = StringSetting(this, "emergencyButtonChannelName", valueStore)

    override fun getEmergencyButtonHardwarePressDuration(): SettingEntry<Int> = IntSetting(this, "emergencyButtonHardwarePressDuration", valueStore)

    override fun getEmergencyButtonRequireConfirmation(): SettingEntry<Boolean> = BooleanConfigProperty(this, "emergencyButtonRequireConfirmation", valueStore)

    override fun getEnableNoiseSuppression(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableNoiseSuppression", valueStore)

    override fun getEnableOverlays(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableOverlays", valueStore)

    override fun getEnableFavorites(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableFavorites", valueStore)

    override fun getEndShiftOnAppExit(): SettingEntry<Boolean> = BooleanConfigProperty(this, "endShiftOnAppExit", valueStore)

    override fun getEndShiftOnDeviceCharging(): SettingEntry<Boolean> = BooleanConfigProperty(this, "endShiftOnDeviceCharging", valueStore)

    override fun getExpandedNotification(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "expandedNotification", valueStore)

    /**
     * Stored under "activateIncoming", which does not start with "file". toJson's removal list
     * does not include it, so unlike the file* keys below it stays in exports.
     */
    override fun getFileActivateIncoming(): SettingEntry<String> = StringSetting(this, "activateIncoming", valueStore)

    /**
     * Every file* key that this group writes, from "fileCallAlert" to "filePttUpOffline", is also
     * on toJson's removal list, so these values persist locally but never appear in an export.
     */
    override fun getFileCallAlert(): SettingEntry<String> = StringSetting(this, "fileCallAlert", valueStore)

    /**
     * Returns an entry for "fileCallAlert", so the channel and call alerts share one stored value,
     * and writing either one changes both.
     */
    override fun getFileChannelAlert(): SettingEntry<String> = getFileCallAlert()

    override fun getFileConnectionLost(): SettingEntry<String> = StringSetting(this, "fileConnectionLost", valueStore)

    override fun getFileConnectionRestored(): SettingEntry<String> = StringSetting(this, "fileConnectionRestored", valueStore)

    override fun getFileCTS(): SettingEntry<String> = StringSetting(this, "fileCTS", valueStore)

    override fun getFileDefaultContactSelected(): SettingEntry<String> = StringSetting(this, "fileDefaultContactSelected", valueStore)

    override fun getFileDispatchBroadcastAlert(): SettingEntry<String> = StringSetting(this, "fileDispatchBroadcastAlert", valueStore)

    override fun getFileDispatchCallAcceptedAlert(): SettingEntry<String> = StringSetting(this, "fileDispatchCallAcceptedAlert", valueStore)

    override fun getFileDispatchCallEndedAlert(): SettingEntry<String> = StringSetting(this, "fileDispatchCallEndedAlert", valueStore)

    override fun getFileDispatchCallReceivedAlert(): SettingEntry<String> = StringSetting(this, "fileDispatchCallReceivedAlert", valueStore)

    override fun getFileEmergencyIncoming(): SettingEntry<String> = StringSetting(this, "fileEmergencyIncoming", valueStore)

    override fun getFileEmergencyOutgoingCountdownEnd(): SettingEntry<String> = StringSetting(this, "fileEmergencyOutgoingCountdownEnd", valueStore)

    override fun getFileEmergencyOutgoingCountdownMiddle(): SettingEntry<String> = StringSetting(this, "fileEmergencyOutgoingCountdownMiddle", valueStore)

    override fun getFileEmergencyOutgoingCountdownStart(): SettingEntry<String> = StringSetting(this, "fileEmergencyOutgoingCountdownStart", valueStore)

    override fun getFileError(): SettingEntry<String> = StringSetting(this, "fileError", valueStore)

    override fun getFileIncoming(): SettingEntry<String> = StringSetting(this, "fileIncoming", valueStore)

    override fun getFileIncomingOver(): SettingEntry<String> = StringSetting(this, "fileIncomingOver", valueStore)

    override fun getFileNewConversationAlert(): SettingEntry<String> = StringSetting(this, "fileNewConversationAlert", valueStore)

    override fun getFilePttUp(): SettingEntry<String> = StringSetting(this, "filePttUp", valueStore)

    override fun getFilePttUpOffline(): SettingEntry<String> = StringSetting(this, "filePttUpOffline", valueStore)

    override fun getFileUserTextMessage(): SettingEntry<String> = StringSetting(this, "fileUserTextMessage", valueStore)

    /**
     * This getter and the four below it return entries for "fileUserTextMessage". All five share
     * one stored value and one observer key.
     */
    override fun getFileChannelTextMessage(): SettingEntry<String> = getFileUserTextMessage()

    override fun getFileImage(): SettingEntry<String> = getFileUserTextMessage()

    override fun getFileLocation(): SettingEntry<String> = getFileUserTextMessage()

    override fun getFileAdhoc(): SettingEntry<String> = getFileUserTextMessage()

    override fun getFileChannelImage(): SettingEntry<String> = getFileUserTextMessage()

    /**
     * The three constructor entries are returned as the same instances every time. They are bound
     * in load and handled specially by loadJson and toJson.
     */
    override fun getFixedOrientation(): SettingEntry<Int> = fixedOrientation

    override fun getFontBoost(): SettingEntry<Int> = fontBoost

    override fun getLightTheme(): SettingEntry<Boolean> = lightTheme

    override fun getForegroundOnPtt(): SettingEntry<Boolean> = BooleanConfigProperty(this, "foregroundOnPtt", valueStore)

    override fun getForceComplexPasswords(): SettingEntry<Boolean> = BooleanConfigProperty(this, "forceComplexPasswords", valueStore)

    override fun getGeotrackingKeepAliveOnly(): SettingEntry<Boolean> = BooleanConfigProperty(this, "geotrackingKeepAliveOnly", valueStore)

    override fun getGeotrackingMinBatteryLevel(): SettingEntry<Int> = IntSetting(this, "geotrackingMinBatteryLevel", valueStore)

    override fun getGeotrackingRequirePower(): SettingEntry<Boolean> = BooleanConfigProperty(this, "geotrackingRequirePower", valueStore)

    override fun getGeotrackingReduceAccuracy(): SettingEntry<Boolean> = BooleanConfigProperty(this, "geotrackingReduceAccuracy", valueStore)

    override fun getGeotrackingReportInterval(): SettingEntry<Int> = IntSetting(this, "geotrackingReportInterval", valueStore)

    override fun getGeotracking(): SettingEntry<Boolean> = BooleanConfigProperty(this, "geotracking", valueStore)

    override fun getGroupContactsByPosition(): SettingEntry<Boolean> = BooleanConfigProperty(this, "groupContactsByPosition", valueStore)

    override fun getHideOnInactivity(): SettingEntry<Int> = IntSetting(this, "HideOnInactivity", valueStore)

    override fun getHistoryAutoAdvance(): SettingEntry<Boolean> = BooleanConfigProperty(this, "historyAutoAdvance", valueStore)

    override fun getHeadsetMode(): SettingEntry<Int> = IntSetting(this, "headsetMode", valueStore)

    override fun getIncomingAlertMessage(): SettingEntry<Boolean> = BooleanConfigProperty(this, "incomingAlertMessage", valueStore)

    /**
     * This and the next getter return entries for "incomingAlertMessage", so all three share a
     * value.
     */
    override fun getIncomingCallAlertMessage(): SettingEntry<Boolean> = getIncomingAlertMessage()

    override fun getIncomingChannelAlertMessage(): SettingEntry<Boolean> = getIncomingAlertMessage()

    override fun getIncomingChatMessage(): SettingEntry<Boolean> = BooleanConfigProperty(this, "incomingChatMessage", valueStore)

    /**
     * Six getters starting here return entries for "incomingChatMessage". Writing through any of
     * them changes what all the others read.
     */
    override fun getIncomingChannelMessage(): SettingEntry<Boolean> = getIncomingChatMessage()

    override fun getIncomingImageMessage(): SettingEntry<Boolean> = getIncomingChatMessage()

    override fun getIncomingLocationMessage(): SettingEntry<Boolean> = getIncomingChatMessage()

    override fun getIncomingAdhocMessage(): SettingEntry<Boolean> = getIncomingChatMessage()

    override fun getIncomingChannelImageMessage(): SettingEntry<Boolean> = getIncomingChatMessage()

    override fun getIncomingChannelTextMessage(): SettingEntry<Boolean> = getIncomingChatMessage()

    override fun getIncomingChatMessageVibrate(): SettingEntry<Boolean> = BooleanConfigProperty(this, "incomingChatMessageVibrate", valueStore)

    /**
     * Given the strings "always" and "never" and a new "incomingChatMessageVibrate" entry. No key
     * of its own is passed here.
     */
    override fun getIncomingChatMessageVibrateMode(): SettingEntry<String> = BoolAsStringSetting("always", "never", getIncomingChatMessageVibrate())

    override fun getJitterBufferSize(): SettingEntry<Int> = IntSetting(this, "jitterBufferSize", valueStore)

    override fun getLanguage(): SettingEntry<String> = StringSetting(this, "language", valueStore)

    override fun getLegacyBt(): SettingEntry<Int> = IntSetting(this, "legacyBt", valueStore)

    override fun getMaxAlertRepeats(): SettingEntry<Int> = IntSetting(this, "MaxAlertRepeats", valueStore)

    override fun getMaxChannelAlertRepeats(): SettingEntry<Int> = IntSetting(this, "MaxChannelAlertRepeats", valueStore)

    override fun getMaxVoiceMessageDuration(): SettingEntry<Int> = IntSetting(this, "maxVoiceMessageDuration", valueStore)

    override fun getNotificationIncoming(): SettingEntry<Boolean> = BooleanConfigProperty(this, "notificationIncoming", valueStore)

    override fun getNewConversationAlertSound(): SettingEntry<Boolean> = BooleanConfigProperty(this, "newConversationAlertSound", valueStore)

    override fun getNewConversationVibration(): SettingEntry<Int> = IntSetting(this, "newConversationVibration", valueStore)

    override fun getNotifyAboutUnansweredMessages(): SettingEntry<Boolean> = BooleanConfigProperty(this, "notifyAboutUnansweredMessages", valueStore)

    /**
     * Int entries for the offline* keys. Each one reads through optInt, so a missing key falls
     * back to the valueStore value or 0.
     */
    override fun getOfflineChannelImages(): SettingEntry<Int> = IntSetting(this, "offlineChannelImages", valueStore)

    override fun getOfflineChannelTexts(): SettingEntry<Int> = IntSetting(this, "offlineChannelTexts", valueStore)

    override fun getOfflineLocations(): SettingEntry<Int> = IntSetting(this, "offlineLocations", valueStore)

    override fun getOfflineUserAlerts(): SettingEntry<Int> = IntSetting(this, "offlineUserAlerts", valueStore)

    override fun getOfflineUserImages(): SettingEntry<Int> = IntSetting(this, "offlineUserImages", valueStore)

    override fun getOfflineUserTexts(): SettingEntry<Int> = IntSetting(this, "offlineUserTexts", valueStore)

    override fun getOfflineUserVoices(): SettingEntry<Int> = IntSetting(this, "offlineUserVoices", valueStore)

    override fun getOnDemandAudioMode(): SettingEntry<Boolean> = BooleanConfigProperty(this, "onDemandAudioMode", valueStore)

    override fun getOpusBitrate(): SettingEntry<Int> = IntSetting(this, "opusBitrate", valueStore)

    override fun getOpusFrameSize(): SettingEntry<Int> = IntSetting(this, "opusFrameSize", valueStore)

    override fun getOpusFramesPerPacket(): SettingEntry<Int> = IntSetting(this, "opusFramesPerPacket", valueStore)

    override fun getOpusSampleRate(): SettingEntry<Int> = IntSetting(this, "opusSampleRate", valueStore)

    override fun getEnablePush(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enablePush", valueStore)

    override fun getPasswordsNumber(): SettingEntry<Boolean> = BooleanConfigProperty(this, "passwordsNumber", valueStore)

    override fun getPasswordsMinLength(): SettingEntry<Int> = IntSetting(this, "passwordsMinLength", valueStore)

    override fun getPasswordsNonAlphaNumeric(): SettingEntry<Boolean> = BooleanConfigProperty(this, "passwordsNonAlphaNumeric", valueStore)

    override fun getPasswordsUpperAndLowerCaseLetters(): SettingEntry<Boolean> = BooleanConfigProperty(this, "passwordsUpperAndLowerCaseLetters", valueStore)

    override fun getPlaybackAutomaticGainEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "playbackAutomaticGainEnabled", valueStore)

    override fun getPlaybackAmplifierGain(): SettingEntry<Int> = IntSetting(this, "PlaybackAmplifierGain", valueStore)

    override fun getPresetupEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "PresetupEnabled", valueStore)

    override fun getProfileImagesEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "profileImagesEnabled", valueStore)

    override fun getPTTKey(): SettingEntry<Int> = IntSetting(this, "pttKey", valueStore)

    override fun getRecordHighQualityBluetooth(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "recordHighQualityBluetooth", valueStore)

    override fun getRecordingAutomaticGainEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "recordingAutomaticGainEnabled", valueStore)

    override fun getRecordAmplifierGain(): SettingEntry<Int> = IntSetting(this, "RecordAmplifierGain", valueStore)

    override fun getRecordWorkaround(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "recordWorkaround", valueStore)

    override fun getReselectDefaultContact(): SettingEntry<Int> = IntSetting(this, "reselectDefaultContact", valueStore)

    override fun getRequireNameToStartShift(): SettingEntry<Boolean> = BooleanConfigProperty(this, "requireNameToStartShift", valueStore)

    override fun getRequirePhotoToStartShift(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "requirePhotoToStartShift", valueStore)

    /**
     * The "restrictAddChannels" key is reached through ServerBooleanConfigProperty and then
     * wrapped in NegatedConfigProperty. The stored key is the same as for an unwrapped entry. The
     * next three getters follow the same pattern.
     */
    override fun getRestrictAddChannels(): SettingEntry<Boolean> = NegatedConfigProperty(ServerBooleanConfigProperty(this, "restrictAddChannels", valueStore))

    override fun getRestrictAddContacts(): SettingEntry<Boolean> = NegatedConfigProperty(ServerBooleanConfigProperty(this, "restrictAddContacts", valueStore))

    override fun getRestrictContactRequests(): SettingEntry<Boolean> = NegatedConfigProperty(ServerBooleanConfigProperty(this, "restrictContactRequests", valueStore))

    override fun getRestrictCreateAccounts(): SettingEntry<Boolean> = NegatedConfigProperty(ServerBooleanConfigProperty(this, "restrictCreateAccounts", valueStore))

    /**
     * The key is the lower-case "rlkaInterval", not the getter's spelling. Lookups use the key
     * string exactly as passed.
     */
    override fun getRLKAInterval(): SettingEntry<Int> = IntSetting(this, "rlkaInterval", valueStore)

    override fun getRLKAIntervalWiFi(): SettingEntry<Int> = IntSetting(this, "rlkaIntervalWiFi", valueStore)

    override fun getSaveCameraPhotos(): SettingEntry<Boolean> = BooleanConfigProperty(this, "saveCameraPhotos", valueStore)

    override fun getServerHistory(): SettingEntry<Boolean> = BooleanConfigProperty(this, "serverHistory", valueStore)

    override fun getSetVoiceVolume(): SettingEntry<Boolean> = BooleanConfigProperty(this, "setVoiceVolume", valueStore)

    override fun getShiftTimeoutSeconds(): SettingEntry<Int> = IntSetting(this, "shiftTimeoutSeconds", valueStore)
    override fun getShiftTimeoutEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "shiftTimeoutEnabled", valueStore)

    override fun getShowOnIncoming(): SettingEntry<Boolean> = BooleanConfigProperty(this, "showOnIncoming", valueStore)

    override fun getShowOnIncomingDisplayOn(): SettingEntry<Boolean> = BooleanConfigProperty(this, "showOnIncomingDisplayOn", valueStore)

    override fun getSnkaInterval(): SettingEntry<Int> = IntSetting(this, "snkaInterval", valueStore)

    override fun getSnkaIntervalWiFi(): SettingEntry<Int> = IntSetting(this, "snkaIntervalWiFi", valueStore)

    override fun getSortChannelsByStatus(): SettingEntry<Boolean> = BooleanConfigProperty(this, "sortChannelsByStatus", valueStore)

    override fun getStartOnAudioPush(): SettingEntry<Boolean> = BooleanConfigProperty(this, "startOnAudioPush", valueStore)

    /**
     * Another key with an initial capital, "StatusLockdown". Data stored as "statusLockdown" would
     * not be found.
     */
    override fun getStatusLockdown(): SettingEntry<Boolean> = BooleanConfigProperty(this, "StatusLockdown", valueStore)

    override fun getSystemNotifications(): SettingEntry<String> = StringSetting(this, "systemNotifications", valueStore)

    override fun getTimeoutBetweenConversations(): SettingEntry<Int> = IntSetting(this, "timeoutBetweenConversations", valueStore)

    override fun getUserWantsBluetooth(): SettingEntry<Boolean> = BooleanConfigProperty(this, "userWantsBluetooth", valueStore)

    override fun getUserWantsWearable(): SettingEntry<String> = StringSetting(this, "userWantsWearable", valueStore)

    override fun getVoiceVolume(): SettingEntry<Int> = IntSetting(this, "voiceVolume", valueStore)

    override fun getVoxEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "voxEnabled", valueStore)

    override fun getUseOnlyTcp(): SettingEntry<Boolean> = BooleanConfigProperty(this, "useOnlyTcp", valueStore)

    override fun getUseOnlyTcpWiFi(): SettingEntry<Boolean> = BooleanConfigProperty(this, "useOnlyTcpWiFi", valueStore)

    override fun getUseSystemCamera(): SettingEntry<Boolean> = BooleanConfigProperty(this, "useSystemCamera", valueStore)

    override fun getVibrateCTS(): SettingEntry<Boolean> = BooleanConfigProperty(this, "vibrateCTS", valueStore)

    override fun getVibrateIncoming(): SettingEntry<Boolean> = BooleanConfigProperty(this, "vibrateIncoming", valueStore)

    override fun getDisableAnalytics(): SettingEntry<Boolean> = BooleanConfigProperty(this, "disableAnalytics", valueStore)

    override fun getDisableContactMute(): SettingEntry<Boolean> = BooleanConfigProperty(this, "disableContactMute", valueStore)

    override fun getDisableLockScreen(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "disableLockScreen", valueStore)

    override fun getDisablePerUserVolume(): SettingEntry<Boolean> = BooleanConfigProperty(this, "disablePerUserVolume", valueStore)

    override fun getEnableIPQoS(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableIPQoS", valueStore)

    override fun getEnableNewConversationNotifications(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableNewConversationNotifications", valueStore)

    override fun getEnableSendLocation(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableSendLocation", valueStore)

    override fun getEnableSharedDeviceAccounts(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableSharedDeviceAccounts", valueStore)

    override fun getEnableTls(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableTls", valueStore)

    /**
     * "gcmId" is on toJson's removal list, so this value is never exported.
     */
    override fun getGcmId(): SettingEntry<String> = StringSetting(this, "gcmId", valueStore)

    /**
     * The getter name starts in lower case, but the stored key is "adHocConversations".
     */
    override fun getadHocConversations(): SettingEntry<Boolean> = BooleanConfigProperty(this, "adHocConversations", valueStore)

    override fun getAInaPttSpp(): SettingEntry<Boolean> = BooleanConfigProperty(this, "ainaPttSpp", valueStore)

    override fun getAMRBitrate(): SettingEntry<Int> = IntSetting(this, "amrBitrate", valueStore)

    override fun getAMRFramesPerPacket(): SettingEntry<Int> = IntSetting(this, "amrFramesPerPacket", valueStore)

    // Catalog entries stored under their own names.
    override fun getNetworkUseSharing(): SettingEntry<Boolean> = BooleanConfigProperty(this, "networkUseSharing", valueStore)
    override fun getWebClientBanAccount(): SettingEntry<Boolean> = BooleanConfigProperty(this, "webClientBanAccount", valueStore)
    override fun getComplianceHotline(): SettingEntry<String> = StringSetting(this, "complianceHotline", valueStore)
    override fun getWebClientIdleTimeout(): SettingEntry<Int> = IntSetting(this, "webClientIdleTimeout", valueStore)
    override fun getNetworkCertValidation(): SettingEntry<Boolean> = BooleanConfigProperty(this, "networkCertValidation", valueStore)
    override fun getResetOnWifiConnect(): SettingEntry<String> = StringSetting(this, "resetOnWifiConnect", valueStore)
    override fun getSyncIdleEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "syncIdleEnabled", valueStore)
    override fun getSmsMonitorVoiceVolumePercent(): SettingEntry<Int> = IntSetting(this, "smsMonitorVoiceVolumePercent", valueStore)
    override fun getDisplayHelp(): SettingEntry<Boolean> = BooleanConfigProperty(this, "displayHelp", valueStore)
    override fun getLastTextChannelNames(): SettingEntry<String> = StringSetting(this, "lastTextChannelNames", valueStore)
    /**
     * A Boolean entry. loadJson applies it through setBoolean only when the incoming value is a
     * Boolean; an Int under the same key goes to setInt.
     */
    override fun getLastUserAccount(): SettingEntry<Boolean> = BooleanConfigProperty(this, "lastUserAccount", valueStore)
    override fun getWebClientShowCallAlert(): SettingEntry<Boolean> = BooleanConfigProperty(this, "webClientShowCallAlert", valueStore)
    override fun getWebClientHighlightSpeaking(): SettingEntry<String> = StringSetting(this, "webClientHighlightSpeaking", valueStore)
    override fun getSmsMonitorTxtEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "smsMonitorTxtEnabled", valueStore)
    override fun getHotwordWindowTime(): SettingEntry<Int> = IntSetting(this, "hotwordWindowTime", valueStore)
    override fun getWebClientEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "webClientEnabled", valueStore)
    override fun getSmsMonitorEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "smsMonitorEnabled", valueStore)
    override fun getEnableVehicleDock(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableVehicleDock", valueStore)
    override fun getSharedChannelsToken(): SettingEntry<String> = StringSetting(this, "sharedChannelsToken", valueStore)
    override fun getLastChannels(): SettingEntry<String> = StringSetting(this, "lastChannels", valueStore)
    override fun getAutoSignOnFlag(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autoSignOnFlag", valueStore)
    override fun getAccountName(): SettingEntry<String> = StringSetting(this, "accountName", valueStore)
    override fun getSpeakRecent(): SettingEntry<Boolean> = BooleanConfigProperty(this, "speakRecent", valueStore)
    override fun getLastUserChannels(): SettingEntry<String> = StringSetting(this, "lastUserChannels", valueStore)
    override fun getLastTextUserNames(): SettingEntry<String> = StringSetting(this, "lastTextUserNames", valueStore)
    override fun getRoutingModelsCheckIntervalMinutes(): SettingEntry<Int> = IntSetting(this, "routingModelsCheckIntervalMinutes", valueStore)
    override fun getVehicleSupportOnlyWhenCharging(): SettingEntry<Boolean> = BooleanConfigProperty(this, "vehicleSupportOnlyWhenCharging", valueStore)
    override fun getVehicleSupportAceAutoPttEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "vehicleSupportAceAutoPttEnabled", valueStore)
    override fun getVehicleSupportAceHeadlightIntensity(): SettingEntry<Int> = IntSetting(this, "vehicleSupportAceHeadlightIntensity", valueStore)
    override fun getVehicleSupportAceSkipDefaultAppEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "vehicleSupportAceSkipDefaultAppEnabled", valueStore)
    override fun getVehicleSupportAceAutoAcceptNotifications(): SettingEntry<Boolean> = BooleanConfigProperty(this, "vehicleSupportAceAutoAcceptNotifications", valueStore)
    override fun getVehicleSupportAceOpenAppOnPttPress(): SettingEntry<Boolean> = BooleanConfigProperty(this, "vehicleSupportAceOpenAppOnPttPress", valueStore)
    override fun getVehicleSupportAceDefaultChannelName(): SettingEntry<String> = StringSetting(this, "vehicleSupportAceDefaultChannelName", valueStore)
    override fun getMigrateAccountsOnUpgrade(): SettingEntry<Boolean> = BooleanConfigProperty(this, "migrateAccountsOnUpgrade", valueStore)
    override fun getWebClientHighlightHotkey(): SettingEntry<Boolean> = BooleanConfigProperty(this, "webClientHighlightHotkey", valueStore)
    override fun getUseGoogleServicesLocation(): SettingEntry<Boolean> = BooleanConfigProperty(this, "useGoogleServicesLocation", valueStore)
    override fun getVehicleDockPrimaryApp(): SettingEntry<String> = StringSetting(this, "vehicleDockPrimaryApp", valueStore)
    override fun getLastTextUserAccount(): SettingEntry<Boolean> = BooleanConfigProperty(this, "lastTextUserAccount", valueStore)
    override fun getLastTextChannelAccount(): SettingEntry<Boolean> = BooleanConfigProperty(this, "lastTextChannelAccount", valueStore)
    override fun getDefaultStatus(): SettingEntry<Boolean> = BooleanConfigProperty(this, "defaultStatus", valueStore)
    override fun getDefaultStatusValue(): SettingEntry<String> = StringSetting(this, "defaultStatusValue", valueStore)
    /**
     * "autoGainControlEnabled", "disableAgc" and "enableAgc" are three separate keys, and nothing
     * in this store keeps them consistent with one another.
     */
    override fun getAutoGainControlEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autoGainControlEnabled", valueStore)
    override fun getNetworkLoginRedirect(): SettingEntry<Int> = IntSetting(this, "networkLoginRedirect", valueStore)
    override fun getLocalAudioOutput(): SettingEntry<String> = StringSetting(this, "localAudioOutput", valueStore)
    override fun getHeadsetAudioOutput(): SettingEntry<String> = StringSetting(this, "headsetAudioOutput", valueStore)
    override fun getAppUpdaterErrorFields(): SettingEntry<String> = StringSetting(this, "appUpdaterErrorFields", valueStore)
    override fun getAutoLocation(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autoLocation", valueStore)
    override fun getLocalAudioInput(): SettingEntry<String> = StringSetting(this, "localAudioInput", valueStore)
    override fun getCompliancePageUrl(): SettingEntry<String> = StringSetting(this, "compliancePageUrl", valueStore)
    override fun getHotwordConfidence(): SettingEntry<Int> = IntSetting(this, "hotwordConfidence", valueStore)
    override fun getLastAccountId(): SettingEntry<Int> = IntSetting(this, "lastAccountId", valueStore)
    override fun getClearPriority(): SettingEntry<Boolean> = BooleanConfigProperty(this, "clearPriority", valueStore)
    override fun getNetworkBandwidthTriggers(): SettingEntry<String> = StringSetting(this, "networkBandwidthTriggers", valueStore)
    override fun getSmsMonitorVoiceAlert(): SettingEntry<Boolean> = BooleanConfigProperty(this, "smsMonitorVoiceAlert", valueStore)
    override fun getCopyMessages(): SettingEntry<Boolean> = BooleanConfigProperty(this, "copyMessages", valueStore)
    override fun getWebClientShowTextAlert(): SettingEntry<Boolean> = BooleanConfigProperty(this, "webClientShowTextAlert", valueStore)
    override fun getLastTextInput(): SettingEntry<String> = StringSetting(this, "lastTextInput", valueStore)
    override fun getActiveEntitlements(): SettingEntry<String> = StringSetting(this, "activeEntitlements", valueStore)
    override fun getExposeSpeakerButton(): SettingEntry<Boolean> = BooleanConfigProperty(this, "exposeSpeakerButton", valueStore)
    override fun getLastRadioTab(): SettingEntry<String> = StringSetting(this, "lastRadioTab", valueStore)
    override fun getConnectAutoReset(): SettingEntry<Boolean> = BooleanConfigProperty(this, "connectAutoReset", valueStore)
    override fun getLegacyVoiceQuality(): SettingEntry<Int> = IntSetting(this, "legacyVoiceQuality", valueStore)
    override fun getBuiltInAudioInput(): SettingEntry<String> = StringSetting(this, "builtInAudioInput", valueStore)
    override fun getEnabledMicConfirmationDialog(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enabledMicConfirmationDialog", valueStore)
    override fun getShiftReminderInterval(): SettingEntry<Int> = IntSetting(this, "shiftReminderInterval", valueStore)
    override fun getUseSecretLocationRecipient(): SettingEntry<Boolean> = BooleanConfigProperty(this, "useSecretLocationRecipient", valueStore)
    override fun getLocationEngine(): SettingEntry<Int> = IntSetting(this, "locationEngine", valueStore)
    override fun getAppUpdaterSkippedVersionName(): SettingEntry<String> = StringSetting(this, "appUpdaterSkippedVersionName", valueStore)
    override fun getLogLevel(): SettingEntry<String> = StringSetting(this, "logLevel", valueStore)
    override fun getImeiToken(): SettingEntry<String> = StringSetting(this, "imeiToken", valueStore)
    override fun getLastTextUserId(): SettingEntry<Int> = IntSetting(this, "lastTextUserId", valueStore)
    override fun getLastTextChannelId(): SettingEntry<Int> = IntSetting(this, "lastTextChannelId", valueStore)
    override fun getPttKeyCode(): SettingEntry<Int> = IntSetting(this, "pttKeyCode", valueStore)
    override fun getLoggedAbsOutput(): SettingEntry<Boolean> = BooleanConfigProperty(this, "loggedAbsOutput", valueStore)
    override fun getLastMessage(): SettingEntry<String> = StringSetting(this, "lastMessage", valueStore)
    override fun getDisableShowMapOnDisconnect(): SettingEntry<Boolean> = BooleanConfigProperty(this, "disableShowMapOnDisconnect", valueStore)
    override fun getVehicleSupportAceNotificationSound(): SettingEntry<String> = StringSetting(this, "vehicleSupportAceNotificationSound", valueStore)
    override fun getAcceptVolume(): SettingEntry<Int> = IntSetting(this, "acceptVolume", valueStore)
    override fun getDisplayPttQuickPactButton(): SettingEntry<Boolean> = BooleanConfigProperty(this, "displayPttQuickPactButton", valueStore)
    override fun getDisableAgc(): SettingEntry<Boolean> = BooleanConfigProperty(this, "disableAgc", valueStore)
    override fun getAutoConnect(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autoConnect", valueStore)
    override fun getNetworkInitialRefresh(): SettingEntry<Int> = IntSetting(this, "networkInitialRefresh", valueStore)
    override fun getRoutingGroupCacheDurationMinutes(): SettingEntry<Int> = IntSetting(this, "routingGroupCacheDurationMinutes", valueStore)
    override fun getLoggedConnectionTimeout(): SettingEntry<Boolean> = BooleanConfigProperty(this, "loggedConnectionTimeout", valueStore)
    override fun getEnableShiftReminders(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableShiftReminders", valueStore)
    /**
     * An Int entry for "lastUserAccountId", separate from the Boolean "lastUserAccount" above.
     */
    override fun getLastUserAccountId(): SettingEntry<Int> = IntSetting(this, "lastUserAccountId", valueStore)
    override fun getWebClientColorScheme(): SettingEntry<String> = StringSetting(this, "webClientColorScheme", valueStore)
    override fun getRoutingGroupAuthTokenEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "routingGroupAuthTokenEnabled", valueStore)
    override fun getAudioEffectsDisabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "audioEffectsDisabled", valueStore)
    override fun getDisplayName(): SettingEntry<String> = StringSetting(this, "displayName", valueStore)
    override fun getKeepScreenOn(): SettingEntry<Boolean> = BooleanConfigProperty(this, "keepScreenOn", valueStore)
    override fun getTransportCellToWifiDurationMs(): SettingEntry<Int> = IntSetting(this, "transportCellToWifiDurationMs", valueStore)
    override fun getInstantMessageTtl(): SettingEntry<Int> = IntSetting(this, "instantMessageTtl", valueStore)
    override fun getBootstrapMinimizeMobileData(): SettingEntry<Boolean> = BooleanConfigProperty(this, "bootstrapMinimizeMobileData", valueStore)
    override fun getRefreshAccount(): SettingEntry<Boolean> = BooleanConfigProperty(this, "refreshAccount", valueStore)
    override fun getLastChannelAccount(): SettingEntry<Boolean> = BooleanConfigProperty(this, "lastChannelAccount", valueStore)
    override fun getEnableTones(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableTones", valueStore)
    override fun getDiagSettingsRevNo(): SettingEntry<Int> = IntSetting(this, "diagSettingsRevNo", valueStore)
    override fun getWebClientHighlightMine(): SettingEntry<Boolean> = BooleanConfigProperty(this, "webClientHighlightMine", valueStore)
    override fun getLoggedP2p(): SettingEntry<Boolean> = BooleanConfigProperty(this, "loggedP2p", valueStore)
    override fun getRoutingGroup(): SettingEntry<String> = StringSetting(this, "routingGroup", valueStore)
    override fun getEnableImportPhoneContacts(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableImportPhoneContacts", valueStore)
    override fun getWebClientAlertEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "webClientAlertEnabled", valueStore)
    override fun getCompliancePageEnable(): SettingEntry<Boolean> = BooleanConfigProperty(this, "compliancePageEnable", valueStore)
    override fun getAudioOutput(): SettingEntry<String> = StringSetting(this, "audioOutput", valueStore)
    override fun getAllowCellTransportCall(): SettingEntry<Boolean> = BooleanConfigProperty(this, "allowCellTransportCall", valueStore)
    override fun getUseSecretLocationSender(): SettingEntry<Boolean> = BooleanConfigProperty(this, "useSecretLocationSender", valueStore)
    override fun getUseOpenTelemetry(): SettingEntry<Boolean> = BooleanConfigProperty(this, "useOpenTelemetry", valueStore)
    override fun getWebClientAdminActions(): SettingEntry<Boolean> = BooleanConfigProperty(this, "webClientAdminActions", valueStore)
    override fun getAccountSettings(): SettingEntry<String> = StringSetting(this, "accountSettings", valueStore)
    override fun getEnableAgc(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableAgc", valueStore)
    override fun getDisplayMessageInputScreen(): SettingEntry<Boolean> = BooleanConfigProperty(this, "displayMessageInputScreen", valueStore)
    /**
     * "lastUser" is a Boolean key of its own, distinct from "lastUserAccount" and
     * "lastUserAccountId".
     */
    override fun getLastUser(): SettingEntry<Boolean> = BooleanConfigProperty(this, "lastUser", valueStore)
    override fun getShowScanBackgroundAccess(): SettingEntry<Boolean> = BooleanConfigProperty(this, "showScanBackgroundAccess", valueStore)
    override fun getPercentOfAudioToLog(): SettingEntry<Int> = IntSetting(this, "percentOfAudioToLog", valueStore)
    override fun getShowNotificationInBackground(): SettingEntry<Boolean> = BooleanConfigProperty(this, "showNotificationInBackground", valueStore)
    override fun getHasEntitlementsToken(): SettingEntry<Boolean> = BooleanConfigProperty(this, "hasEntitlementsToken", valueStore)
    override fun getPlaySystemActivationSound(): SettingEntry<Boolean> = BooleanConfigProperty(this, "playSystemActivationSound", valueStore)
    override fun getBluetoothSco(): SettingEntry<Boolean> = BooleanConfigProperty(this, "bluetoothSco", valueStore)
    override fun getTransportWifiLongerTimeoutMs(): SettingEntry<Int> = IntSetting(this, "transportWifiLongerTimeoutMs", valueStore)
    override fun getNeedsMarshmallowPermissionWarning(): SettingEntry<Boolean> = BooleanConfigProperty(this, "needsMarshmallowPermissionWarning", valueStore)
    override fun getAutoSignOnEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autoSignOnEnabled", valueStore)
    override fun getOutputVolume(): SettingEntry<Int> = IntSetting(this, "outputVolume", valueStore)
    override fun getNetworkWifiPeriodicPings(): SettingEntry<Int> = IntSetting(this, "networkWifiPeriodicPings", valueStore)
    override fun getSmsMonitorTextToSpeech(): SettingEntry<Boolean> = BooleanConfigProperty(this, "smsMonitorTextToSpeech", valueStore)
    override fun getSaveLogsToFiles(): SettingEntry<Boolean> = BooleanConfigProperty(this, "saveLogsToFiles", valueStore)
    override fun getTranslate(): SettingEntry<Boolean> = BooleanConfigProperty(this, "translate", valueStore)
    override fun getHotwordDuration(): SettingEntry<Int> = IntSetting(this, "hotwordDuration", valueStore)
    override fun getHotwordCalibrationSamples(): SettingEntry<Boolean> = BooleanConfigProperty(this, "hotwordCalibrationSamples", valueStore)
    override fun getUseLiveLocationDuration(): SettingEntry<Int> = IntSetting(this, "useLiveLocationDuration", valueStore)
    override fun getHotwordCalibrationIndex(): SettingEntry<Int> = IntSetting(this, "hotwordCalibrationIndex", valueStore)
    override fun getDisplaySwitchChannel(): SettingEntry<Boolean> = BooleanConfigProperty(this, "displaySwitchChannel", valueStore)
    override fun getGpsLocation(): SettingEntry<Boolean> = BooleanConfigProperty(this, "gpsLocation", valueStore)
    override fun getSpeakRegions(): SettingEntry<Boolean> = BooleanConfigProperty(this, "speakRegions", valueStore)
    override fun getAccountHasDispatchTemplates(): SettingEntry<Boolean> = BooleanConfigProperty(this, "accountHasDispatchTemplates", valueStore)
    override fun getDispatchEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "dispatchEnabled", valueStore)
    /**
     * A property whose getter builds a new entry on every access, not a stored field.
     */
    override val restoreShiftName: SettingEntry<Boolean> get() = BooleanConfigProperty(this, "restoreShiftName", valueStore)
    override fun getRecipientDisplayEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "recipientDisplayEnabled", valueStore)
    override fun getRecipientGroupingEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "recipientGroupingEnabled", valueStore)
    /**
     * The getter name differs from its stored key, which is "useFrontCamera".
     */
    override fun getCameraSetting(): SettingEntry<Boolean> = BooleanConfigProperty(this, "useFrontCamera", valueStore)
    override val showAddressBook: SettingEntry<Boolean> get() = BooleanConfigProperty(this, "showAddressBook", valueStore)
    override val showChannelInvites: SettingEntry<Boolean> get() = BooleanConfigProperty(this, "showChannelInvites", valueStore)
    override val showContactRequests: SettingEntry<Boolean> get() = BooleanConfigProperty(this, "showContactRequests", valueStore)
    override fun inviteAnyone(): SettingEntry<Boolean> = BooleanConfigProperty(this, "inviteAnyone", valueStore)
    override fun getFcmToken(): SettingEntry<String> = StringSetting(this, "fcmToken", valueStore)
    override fun getAutoSignIn(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autoSignIn", valueStore)
    /**
     * Stored under "pttButtonServerAppForeground".
     */
    override fun getPttButtonForegroundSetting(): SettingEntry<Boolean> = BooleanConfigProperty(this, "pttButtonServerAppForeground", valueStore)
    /**
     * These four timeout properties each build a new IntSetting on every access, keyed by their
     * own names.
     */
    override val connectTimeoutSeconds: SettingEntry<Int> get() = IntSetting(this, "connectTimeoutSeconds", valueStore)
    override val readTimeoutSeconds: SettingEntry<Int> get() = IntSetting(this, "readTimeoutSeconds", valueStore)
    override val pingIntervalSeconds: SettingEntry<Int> get() = IntSetting(this, "pingIntervalSeconds", valueStore)
    override val pingTimeoutSeconds: SettingEntry<Int> get() = IntSetting(this, "pingTimeoutSeconds", valueStore)
    override fun getPlaybackOffsetEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "playbackOffsetEnabled", valueStore)
    override fun getPlaybackOffset(): SettingEntry<Int> = IntSetting(this, "playbackOffset", valueStore)
    override fun getEncoderActive(): SettingEntry<Boolean> = BooleanConfigProperty(this, "encoderActive", valueStore)
    override fun getOpusForceNarrowband(): SettingEntry<Boolean> = BooleanConfigProperty(this, "opusForceNarrowband", valueStore)
    /**
     * Stored under the short key "ble".
     */
    override fun getBleSetting(): SettingEntry<Boolean> = BooleanConfigProperty(this, "ble", valueStore)
    override fun getHeadsetHookPtt(): SettingEntry<Boolean> = BooleanConfigProperty(this, "headsetHookPtt", valueStore)
    /**
     * Backed by the server-style wrapper with the capitalised key "ProtectHistory", not a key
     * named after the getter.
     */
    override fun getDeleteDisabled(): SettingEntry<Boolean> = ServerBooleanConfigProperty(this, "ProtectHistory", valueStore)
    override fun getNightModePlanDays(): SettingEntry<Int> = IntSetting(this, "nightModePlanDays", valueStore)
    override fun getVehicleSupportCarModeAutomaticallyEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "vehicleSupportCarModeAutomaticallyEnabled", valueStore)
    override fun getAsideMessages(): SettingEntry<Boolean> = BooleanConfigProperty(this, "asideMessages", valueStore)
    override fun getQuiet(): SettingEntry<Boolean> = BooleanConfigProperty(this, "quiet", valueStore)
    override fun getShowConnectionStatusToast(): SettingEntry<Boolean> = BooleanConfigProperty(this, "showConnectionStatusToast", valueStore)
    override fun getShowCarModeNotifications(): SettingEntry<Boolean> = BooleanConfigProperty(this, "showCarModeNotifications", valueStore)
    override fun getEnableDebugTopActivity(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableDebugTopActivity", valueStore)
    /**
     * "nightMode" and "nightModePlanDays" are independent Int keys.
     */
    override fun getNightMode(): SettingEntry<Int> = IntSetting(this, "nightMode", valueStore)
    override fun getSpeakDelayInGroups(): SettingEntry<Boolean> = BooleanConfigProperty(this, "speakDelayInGroups", valueStore)
    override fun getAutonomousReconnect(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autonomousReconnect", valueStore)
    override fun getNetworkAutoCloseInactiveSessions(): SettingEntry<Boolean> = BooleanConfigProperty(this, "networkAutoCloseInactiveSessions", valueStore)
    override fun getHotwordEnabled(): SettingEntry<Boolean> = BooleanConfigProperty(this, "hotwordEnabled", valueStore)
    override fun getWebClientMaxHistory(): SettingEntry<Int> = IntSetting(this, "webClientMaxHistory", valueStore)
    override fun getVibrateAlways(): SettingEntry<Boolean> = BooleanConfigProperty(this, "vibrateAlways", valueStore)
    override fun getShowCapitalRole(): SettingEntry<Boolean> = BooleanConfigProperty(this, "showCapitalRole", valueStore)
    override fun getAllowVerboseLogging(): SettingEntry<Boolean> = BooleanConfigProperty(this, "allowVerboseLogging", valueStore)
    override fun getKeepLockedUntilUnlocked(): SettingEntry<Boolean> = BooleanConfigProperty(this, "keepLockedUntilUnlocked", valueStore)
    override fun getDomainAdmin(): SettingEntry<Boolean> = BooleanConfigProperty(this, "domainAdmin", valueStore)
    override fun getLoggedAbsInput(): SettingEntry<Boolean> = BooleanConfigProperty(this, "loggedAbsInput", valueStore)
    override fun getSmsMonitorShowVoAlert(): SettingEntry<Boolean> = BooleanConfigProperty(this, "smsMonitorShowVoAlert", valueStore)
    override fun getExitDontAsk(): SettingEntry<Boolean> = BooleanConfigProperty(this, "exitDontAsk", valueStore)
    override fun getUseVoiceTransmission(): SettingEntry<Boolean> = BooleanConfigProperty(this, "useVoiceTransmission", valueStore)
    override fun getHideOfflineContacts(): SettingEntry<Int> = IntSetting(this, "hideOfflineContacts", valueStore)
    override fun getLastDurationBeforeCellFallback(): SettingEntry<Int> = IntSetting(this, "lastDurationBeforeCellFallback", valueStore)
    override fun getShowLocationIndicators(): SettingEntry<Boolean> = BooleanConfigProperty(this, "showLocationIndicators", valueStore)
    override fun getAutoInputLevel(): SettingEntry<Boolean> = BooleanConfigProperty(this, "autoInputLevel", valueStore)
    override fun getNetworkKeepAlive(): SettingEntry<Int> = IntSetting(this, "networkKeepAlive", valueStore)
    override fun getSmsMonitorTextAlert(): SettingEntry<Boolean> = BooleanConfigProperty(this, "smsMonitorTextAlert", valueStore)
    override fun getEnableSendLogsByEmail(): SettingEntry<Boolean> = BooleanConfigProperty(this, "enableSendLogsByEmail", valueStore)
    override fun getActivationShowInputLevel(): SettingEntry<Boolean> = BooleanConfigProperty(this, "activationShowInputLevel", valueStore)
    override fun getVoiceActivation(): SettingEntry<Boolean> = BooleanConfigProperty(this, "voiceActivation", valueStore)
    override fun getAudioMode(): SettingEntry<Int> = IntSetting(this, "audioMode", valueStore)
    override fun getAlertVolume(): SettingEntry<Int> = IntSetting(this, "alertVolume", valueStore)
    override fun getToneVolume(): SettingEntry<Int> = IntSetting(this, "toneVolume", valueStore)
    override fun getReconnectDelay(): SettingEntry<Int> = IntSetting(this, "reconnectDelay", valueStore)
    override fun getMessageHistoryDays(): SettingEntry<Int> = IntSetting(this, "messageHistoryDays", valueStore)
    override fun getLocationUpdateInterval(): SettingEntry<Int> = IntSetting(this, "locationUpdateInterval", valueStore)
    override fun getNetworkTimeout(): SettingEntry<Int> = IntSetting(this, "networkTimeout", valueStore)
    override fun getAudioBufferSize(): SettingEntry<Int> = IntSetting(this, "audioBufferSize", valueStore)
    override fun getPlaybackDelay(): SettingEntry<Int> = IntSetting(this, "playbackDelay", valueStore)
    /**
     * The last catalog entry. Any key added to this catalog appears in toJson output unless it is
     * also added to toJson's removal list.
     */
    override fun getMaxRecordingDuration(): SettingEntry<Int> = IntSetting(this, "maxRecordingDuration", valueStore)
}
