/*
 * Keeps an in-memory list of the latest chat item for each contact id, saves it as a JSON array
 * under a per-account key, and runs a background task that stores, reads and erases the image
 * bytes of image items. New items go to the front of the list, and the list is trimmed to 100
 * entries on that path. The items list, the id-to-sort-key map, the version counter and the pump
 * queues are changed while holding the items lock. After changing an item, callers call
 * saveAndNotify or flushSaver so the saver can react. load must run for an account before storage
 * and the pump do anything; clearCache or another load tears them down, and setPaused stops or
 * restarts the pump thread over the same queues. Image work is queued as operation objects in
 * deletionQueue, pumpQueue tracks which items have stored images, and the pump thread handles the
 * operations in order and then waits on the gate until it is signalled.
 */
package app.chat.item

import androidx.annotation.WorkerThread
import app.cache.KeyedListenerCache
import app.device.BackgroundTask
import app.device.Clock
import app.device.Gate
import app.history.HistoryManager
import app.history.ImageCallback
import app.history.ImageMessage
import app.history.MessageItem
import app.roster.AdhocConversation
import app.roster.ChannelWithSettings
import app.roster.ChannelUser
import app.roster.Contact
import app.roster.ContactGroup
import app.roster.User
import app.session.BooleanHolder
import app.session.ObjectArrayList
import app.session.StringUtils
import com.seldezo.client.accounts.BaseAccount
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.logVerbose
import com.seldezo.client.core.logWarning
import com.seldezo.core.cache.IconNode
import com.seldezo.platform.AppStorage
import com.seldezo.platform.ButtonList
import android.text.TextUtils
import contact.Contact as ContactInfo
import contact.Timestamped
import java.util.Arrays
import java.util.Hashtable
import org.json.JSONArray
import org.json.JSONException

/**
 * Structural changes to items and indexById, and changes to version, nextIndex and the pump
 * fields, are made while holding the items lock; gate signals, storage removals and saver flushes
 * are mostly deferred until it is released.
 */
class RecentsManager(private val core:ClientCore):HistoryStore {
    /**
     * Pump operation that erases stored image bytes. With an item, it removes that item's
     * thumbnail and full keys directly; with no item, it pops every trailing pumpQueue entry whose
     * sort key is Long.MAX_VALUE and removes their keys.
     */
    private class DeleteMarker(var item:ChatItem? = null)

    /**
     * Pump operation that writes the given thumbnail and/or full image bytes for the item, then
     * trims pumpQueue back to 100 entries and reports the written data to the saver.
     */
    private class SaveRequest(var item:ChatItem, var thumbBytes:ByteArray?, var fullBytes:ByteArray?)

    /**
     * Pump operation asking for an item's stored thumbnail or full image; being an ImageMessage
     * lets the listener fetch the image remotely when storage has no bytes.
     */
    private class ImageJob(var item:ChatItem, var callback:ImageCallback?, var listener:HistoryManager?, var isFull:Boolean):ImageMessage(item.isIncoming) {
        init {
            // Seeds the inherited message fields from the item's hid and time when the job is
            // created.
            setSubtitle(item.hid)
            setBackoffMillis(item.time)
        }
    }

    /**
     * Counter bumped by removals, clears and loads of items; refreshList compares it before and
     * after resolving contacts without the lock, and retries if it moved.
     */
    private var version = 0L
    /**
     * Newest-first list with one item per contact id, kept in ascending sort-key order so
     * indexOfId can binary-search it.
     */
    private val items:ArrayList<ChatItem>
    /**
     * Maps a contact id to that item's sort key, not to its list position; indexOfId turns the key
     * into a position.
     */
    private val indexById:Hashtable<String, Int>
    /**
     * Sort key for the next item inserted at the front. After a rebuild it counts down from -1, so
     * new items sort before the 0..n-1 keys of older ones; it is 0 only while the list is empty.
     */
    private var nextIndex = 0
    /**
     * Thumbnail cache consulted by requestImage and filled by getImage; load and flushImages clear
     * it.
     */
    private val imageCache:KeyedListenerCache
    private val listeners:MutableSet<ContactHandler>
    /**
     * Reusable probe whose sort key indexOfId overwrites before each binary search, so it must
     * only be used under the items lock.
     */
    private val searchKey = ChatItem(0, null, 0L, false, null, 0, null, null, null)
    /**
     * Receives refresh, start, clear, dropped-item and stored-image notifications; when it is
     * null, these notifications are skipped.
     */
    private var saver:ChatItemListener? = null
    /**
     * When true, updateImagePump stops the pump thread but keeps its queues.
     */
    private var paused = false
    private var currentUsername = ""
    private var currentToken:String? = ""
    private var currentAccountId = ""
    /**
     * Storage key for the JSON list; while it is empty, saveToStorage writes nothing.
     */
    private var storageKey = ""
    /**
     * Enables the kind 3 fallback in findContact and the kind 1/3 swap in refreshList.
     */
    private var hasAltLookup = false

    /**
     * Stop flag read by the current pump task.
     */
    private var pumpCancel:BooleanHolder? = null
    /**
     * Gate the pump waits on; producers signal it after queuing work.
     */
    private var pumpSignal:Gate? = null
    /**
     * Items that have image bytes in storage, in sort-comparator order; entries moved to the tail
     * with sort key Long.MAX_VALUE are waiting to be erased.
     */
    private var pumpQueue:ObjectArrayList? = null
    /**
     * FIFO of pump operations (DeleteMarker, SaveRequest and ImageJob); the pump takes them from
     * index 0.
     */
    private var deletionQueue:ObjectArrayList? = null
    /**
     * Running pump task, or null when stopped or paused.
     */
    private var pumpThread:BackgroundTask? = null

    init {
        items = ArrayList()
        indexById = Hashtable()
        imageCache = KeyedListenerCache()
        listeners = mutableSetOf()
    }

    /**
     * Brings the pump thread in line with the paused flag and returns true only if it stopped or
     * started a thread. It does nothing before load has created the queues. Pausing sets the
     * cancel flag and wakes the gate so the task leaves its wait and its loop. Resuming starts a
     * new task over the same queue, operations and gate, so work queued while paused runs on
     * resume. Callers hold the items lock.
     */
    private fun updateImagePump():Boolean {
        if (pumpQueue == null) { return false }
        if (paused) {
            if (pumpThread == null) { return false }
            pumpCancel?.setEnabled(true)
            pumpSignal?.signalAll()
            pumpThread = null
            logVerbose("(RECENTS) Pausing image thread")
            return true
        }

        // Already running, so there is nothing to start.
        if (pumpThread != null) { return false }
        val accountId = currentAccountId
        val queue = pumpQueue
        val deletions = deletionQueue
        val cancel = BooleanHolder()
        val signal = pumpSignal
        // Both exist once load has run; stopImagePump sets them to null.
        if (signal == null || pumpCancel == null) { return false }
        // A pause leaves the old cancel set, so the new task gets a fresh one.
        pumpCancel = cancel
        // The task receives the account id, queues and gate as local values, so a later load or
        // clearCache that replaces the fields cannot redirect it.
        val thread = object:BackgroundTask("Recent image pump") {
            override fun doWork() {
                runImagePump(this@RecentsManager, accountId, cancel, signal, queue, deletions)
            }
        }
        thread.start()
        pumpThread = thread
        logVerbose("(RECENTS) Resuming image thread")
        return true
    }

    /**
     * Tears the pump down for clearCache and load. The cancel flag and gate signal make the
     * running task exit, and both queues are reset and detached so the next load starts with new
     * ones. Callers hold the items lock.
     */
    private fun stopImagePump() {
        pumpCancel?.let { it.setEnabled(true); pumpCancel = null; }
        pumpSignal?.let { it.signalAll(); pumpSignal = null; }
        pumpQueue?.let { it.reset(); pumpQueue = null; }
        deletionQueue?.let { it.reset(); deletionQueue = null; }
        pumpThread?.let { pumpThread = null; logVerbose("(RECENTS) Stopping image thread"); }
    }

    /**
     * Handles a retry count that has reached the limit. If the item is in status 0 or 6 and is not
     * an incoming item at trust level 1, it moves to status 1 with the current time. Otherwise
     * only the new count is recorded, and saved only if it changed. Example: an outgoing item in
     * status 0 that hits its limit becomes status 1.
     */
    private fun bumpAttempts(item:ChatItem, attempts:Int) {
        val status = item.status
        if (((status != 0) && (status != 6)) || (item.isIncoming && (item.trustLevel == 1))) {
            if (attempts != item.readCount) {
                item.readCount = attempts
                saveAndNotify()
            }
            return
        }
        item.setStatusAndTime(1, Clock.getBaseTime())
        saveAndNotify()
    }

    /**
     * Binary-searches the pump queue with the sort comparator and returns the position only if the
     * entry there compares equal to item; otherwise, or for a null queue, it returns -1. The queue
     * must stay in comparator order for this to find anything.
     */
    private fun findIndexIn(item:ChatItem, list:ObjectArrayList?):Int {
        if (list == null) { return -1 }
        val comparator = ChatItem.getSortComparator()
        val index = list.binarySearch(comparator, item)
        if (index < 0 || index >= list.size) { return -1 }
        return if (comparator.compare(list[index], item) == 0) index else -1
    }

    /**
     * Looks up the id's sort key in indexById and binary-searches items for that key through
     * searchKey; a null or unknown id gives -1. The result relies on indexById and the items' sort
     * keys staying in step.
     */
    private fun indexOfId(id:String?):Int {
        val sortKey = indexById[id ?: return -1] ?: return -1
        searchKey.setSortKey(sortKey.toLong())
        val position = items.binarySearch(searchKey)
        // binarySearch returns a negative insertion point when the key is absent.
        if ((position < 0) || (position >= items.size)) { return -1 }
        return position
    }

    /**
     * Renumbers sort keys 0..n-1 in list order and refills indexById; it is called before the
     * nextIndex count-down runs out.
     */
    private fun rebuildIndex() {
        indexById.clear()
        for (i in 0 until items.size) {
            val item = items[i]
            item.setSortKey(i.toLong())
            indexById[item.id] = i
        }
        // With items present, front insertions restart at -1, just below the new key 0.
        nextIndex = if (items.isEmpty()) 0 else -1
    }

    /**
     * Tells the saver to clear; called after changes to the list structure.
     */
    private fun flushSaver() {
        saver?.onCleared()
    }

    /**
     * Used after a field change on a single item: the saver is told to refresh and then to start.
     */
    private fun saveAndNotify() {
        saver?.let {
            it.onRefresh()
            it.onStarted()
        }
    }

    /**
     * Builds a ChatItem for the contact from the given fields and hands it to saveImages, which
     * merges it with the contact's current item or replaces it, and queues any image bytes. A null
     * contact adds nothing.
     */
    private fun addRecent(type:Int, incoming:Boolean, contact:Contact?, user:ChannelUser?, subchannel:String?, channelUserName:String?,
        time:Long, hid:String?, displayName:String?, servers:Array<String?>?, sessionId:String?, source:String?,
        transmitTime:Long, tbytes:ByteArray?, fbytes:ByteArray?, script:String?, unusedFlag:BooleanHolder?,
        status:Int, level:Int, recipientCount:Int, latitude:Double, longitude:Double, accuracy:Double,
        emergencyId:String?, emergencyStarted:Boolean, emergencyCode:MessageItem.ConnectionState?) {
        if (contact == null) { return }
        val item = ChatItem(type, contact.id, time, incoming, displayName, contact.type, contact.name, contact.fullName, hid)
        // A negative status (callers pass -1 when they have none) becomes 0.
        item.setStatusAndTime(if (status <= -1) 0 else status, time)
        item.trustLevel = 0
        item.readCount = 0
        item.author = user?.copy()
        item.subchannel = subchannel
        item.channelUser = channelUserName
        item.setServersAndSessionId(null, sessionId)
        item.source = source
        item.transmitTime = transmitTime
        item.deleteTime = Clock.getBaseTime()
        item.level = level
        item.recipientCount = recipientCount
        item.latitude = latitude
        item.longitude = longitude
        item.accuracy = accuracy
        item.emergencyId = emergencyId
        item.isEmergencyStarted = emergencyStarted
        item.emergencyEndReason = emergencyCode
        // Setting target is required: saveImages returns immediately for an item without one.
        item.target = contact
        // No holder is passed, so whether an existing item matched is not reported back.
        saveImages(item, tbytes, fbytes, null)
    }

    /**
     * Sets a contact's image item to status 5 and schedules its stored bytes for erasure. It acts
     * only when the item is an image, the hids match or either hid is empty, and the pump queue
     * exists. If the item is in pumpQueue, it is taken out and a DeleteMarker naming it is queued
     * so the pump removes its keys. The gate is signalled and the saver cleared after the lock is
     * released.
     */
    private fun markForDeletion(id: String?, hid: String?) {
        if (id == null) { return }
        var fired = false
        var signal: Gate? = null
        synchronized(items) {
            val item = getById(id)
            if (item != null && item.itemType == TYPE_IMAGE) {
                val oldHid = item.hid
                // An empty hid on either side matches anything, so a call without a hid marks
                // whatever image the contact holds.
                if (TextUtils.isEmpty(oldHid) || TextUtils.isEmpty(hid) || oldHid == hid) {
                    pumpQueue?.let { queue ->
                        val iExisting = findIndexIn(item, queue)
                        if (iExisting >= 0) {
                            val persisted = queue[iExisting] as ChatItem
                            signal = pumpSignal
                            (queue as MutableList<*>).removeAt(iExisting)
                            // Carrying the item lets the pump erase its keys even though the item
                            // is no longer in the queue.
                            deletionQueue?.add(DeleteMarker(persisted))
                            if (persisted.status != 5) {
                                persisted.setStatusAndTime(5, Clock.getBaseTime())
                            }
                        } else if (item.status != 5) {
                            item.setStatusAndTime(5, Clock.getBaseTime())
                        }
                        fired = true
                    }
                }
            }
        }
        signal?.signalAll()
        if (fired) {
            flushSaver()
        }
    }

    /**
     * Empties the recents list and saves the empty JSON. Each image item found in pumpQueue is
     * moved to the queue tail with sort key Long.MAX_VALUE, and one empty DeleteMarker is queued
     * per item, so the pump pops those tail entries and removes their stored bytes. Without a
     * pump, the images stay in storage and a warning is logged.
     */
    @WorkerThread
    override fun flushPending() {
        var signal: Gate? = null
        synchronized(items) {
            for (item in items) {
                if (item.itemType == TYPE_IMAGE) {
                    pumpQueue?.let { queue ->
                        val i = findIndexIn(item, queue)
                        if (i >= 0) {
                            signal = pumpSignal
                            deletionQueue?.add(DeleteMarker())
                            // Moving the item to the tail is what an empty DeleteMarker relies on,
                            // since it only pops tail entries whose sort key is Long.MAX_VALUE.
                            if (i < queue.size - 1) {
                                (queue as MutableList<*>).removeAt(i)
                                queue.add(item)
                            }
                            item.setSortKey(Long.MAX_VALUE)
                        }
                    } ?: logWarning("(RECENTS) Can't remove image - pump is not running")
                }
            }
            items.clear()
            indexById.clear()
            // Bumped so that a refreshList running at the same time discards its snapshot.
            version++
        }
        signal?.signalAll()
        // Runs without the lock; with no account loaded it does nothing.
        saveToStorage()
    }

    /**
     * Returns the contact's item only if its hid equals hid, with a null item hid compared as
     * empty. The contact must be a roster Contact, since it is cast.
     */
    override fun findItem(contact:ContactInfo?, hid:String?):ChatItem? {
        if ((contact == null) || (hid == null)) { return null }
        val item = getById((contact as Contact).id)
        return if ((item?.hid ?: "") == hid) item else null
    }

    /**
     * Passes the item through saveImages with no image bytes, which merges it with the contact's
     * current item or moves it to the front.
     */
    override fun saveItem(item:ChatItem) {
        saveImages(item, null, null, null)
    }

    /**
     * Outgoing location entry of type 512; addAuthorLocation is the incoming form, with an author.
     */
    override fun addLocation(contact:Contact?, time:Long, latitude:Double, longitude:Double, comment:String?,
        accuracy:Double, emergencyId:String?, hid:String?) {
        addRecent(512, false, contact, null, null, null, time, hid, comment, null, null, null,
            0, null, null, null, null, -1, 0, 0, latitude, longitude, accuracy, emergencyId, false, null)
    }

    override fun addReasonEvent(contact:Contact?, time:Long, singleUser:ChannelUser?, id:String?, hid:String?, code:MessageItem.ConnectionState?) {
        addRecent(8192, true, contact, singleUser, null, null, time, hid, null, null, null, null,
            0, null, null, null, null, -1, 0, 0, 0.0, 0.0, 0.0, id, false, code)
    }

    override fun addOutgoingStatus(contact:Contact?, recipients:String?, hidsStr:String?, time:Long, hid:String?,
        status:Int, recipientCount:Int, command:String?) {
        addRecent(1, false, contact, null, recipients, hidsStr, time, hid, null, null, null, null,
            0, null, null, null, null, status, 0, recipientCount, 0.0, 0.0, 0.0, command, false, null)
    }

    override fun addTextMessage(contact:Contact?, time:Long, displayName:String?, hid:String?, sessionId:String?,
        level:Int, singleUser:ChannelUser?, recipientCount:Int) {
        addRecent(2, true, contact, singleUser, null, null, time, hid, displayName, null, sessionId, null,
            0, null, null, null, null, -1, level, recipientCount, 0.0, 0.0, 0.0, null, false, null)
    }

    /**
     * Returns the item for a contact id, or null for an empty id or an id not in indexById. The
     * lookup holds the items lock because it reuses searchKey.
     */
    fun getById(id:String?):ChatItem? {
        if (!TextUtils.isEmpty(id)) {
            synchronized(items) {
                val i = indexOfId(id!!)
                if (i >= 0) {
                    return items[i]
                }
            }
            return null
        }
        return null
    }

    fun getContact(id:String?):Contact? {
        return getById(id)?.target
    }

    /**
     * Maps a display name to a stored contact by building ids with different kinds: kind 0 when
     * offline, kind 4 for adhoc names, and otherwise kind 1, then kind 3 when hasAltLookup is set.
     * Example: an online, non-adhoc name with no kind 1 item and hasAltLookup false returns null.
     */
    fun findContact(displayName:String?, isOnline:Boolean):Contact? {
        val item = if (displayName == null) {
            null
        } else if (!isOnline) {
            getById(Contact.buildId(displayName, 0))
        } else if (AdhocConversation.isAdhocId(displayName)) {
            getById(Contact.buildId(displayName, 4))
        } else {
            getById(Contact.buildId(displayName, 1)) ?: if (hasAltLookup) getById(Contact.buildId(displayName, 3)) else null
        }
        return item?.target
    }

    /**
     * Picks the item whose age gives the smallest refresh delay, then, when addConversations is
     * set, compares it with the oldest adhoc conversation. The item wins if there is no
     * conversation or both refer to the same contact; otherwise the shorter delay wins, and a tie
     * goes to the item. With no items, the conversation is returned, which may be null.
     */
    fun findNearest(addConversations:Boolean):Timestamped? {
        var conversation:Timestamped? = null
        var oldest:AdhocConversation? = null
        if (addConversations) {
            oldest = this.core.contacts.oldestConversation
            conversation = oldest
        }

        var actualBest:ChatItem? = null
        var maxDelay = Long.MAX_VALUE
        synchronized(items) {
            for (item in items) {
                // Age is the base clock minus the item timestamp; the strict comparison keeps the
                // first item on a tie.
                val delay = RetentionIntervals.getRefreshDelay(Clock.getBaseTime() - item.timestamp)
                if (maxDelay > delay) {
                    maxDelay = delay
                    actualBest = item
                }
            }
        }
        if (actualBest == null) {
            return conversation
        }

        if ((conversation == null) || oldest!!.isSameContact(actualBest!!.target)) {
            return actualBest
        }
        return if (RetentionIntervals.getRefreshDelay(Clock.getBaseTime() - oldest!!.lastUpdate) < maxDelay) conversation else actualBest
    }

    fun findContactFor(item:MessageItem?):Contact? {
        return if (item != null) findContact(item.displayName, item.isOnline) else null
    }

    /**
     * Lists the adhoc conversations that have no recents entry, sorted by the time comparator,
     * followed by recents items in list order. Items whose target is an AdhocConversation are
     * included only when addConversations is set, and items with no target never are.
     */
    override fun getAdhocs(addConversations:Boolean):ArrayList<Timestamped> {
        val connections = ArrayList<Timestamped>()
        val conversations:ObjectArrayList? = if (addConversations) this.core.contacts.activeConversations else null
        if (conversations != null) {
            (conversations as ButtonList).sortWith(AdhocConversation.getTimeComparator())
        }
        synchronized(items) {
            if (conversations != null) {
                for (i in 0 until conversations.size) {
                    val conversation = conversations[i] as AdhocConversation
                    // Skips conversations that already have a recents item, so they are not listed
                    // twice.
                    if (!indexById.containsKey(conversation.id)) {
                        connections.add(conversation)
                    }
                }
            }
            for (item in items) {
                val adhoc = item.target
                if ((adhoc != null) && (addConversations || (adhoc !is AdhocConversation))) {
                    connections.add(item)
                }
            }
        }
        return connections
    }

    /**
     * True if the contact has a recents item, or is an adhoc conversation that the roster still
     * finds by name.
     */
    fun isRecent(contact:ContactInfo?):Boolean {
        if (contact == null) { return false }
        val last = getLastItem(contact)
        if (last != null) { return true }
        if (contact !is AdhocConversation) { return false }
        return this.core.contacts.findConversation(contact.name) != null
    }

    /**
     * True when recents has any item, or when the roster holds an adhoc conversation that is not
     * available. The two locks are taken one after the other and are not nested.
     */
    fun hasRecents():Boolean {
        synchronized(items) {
            if (items.isNotEmpty()) { return true }
        }
        val contacts = this.core.contacts.contacts ?: return false
        synchronized(contacts) {
            for (i in 0 until contacts.size) {
                val contact = contacts[i] as Contact?
                if ((contact is AdhocConversation) && !contact.isAvailable) { return true }
            }
        }
        return false
    }

    /**
     * Switches recents to the account given by username and token, and returns false only for an
     * empty username. If the same user (by Contact.namesEqual) and token (ignoring case) are
     * already loaded, it returns true without reloading. Otherwise it parses the stored JSON list,
     * rebuilds the pump queues and matches stored image keys to loaded items. After the lock is
     * released, it deletes image keys that match nothing or go beyond the first 100.
     */
    fun load(username: String?, token:String?, lookup:Boolean):Boolean {
        if (TextUtils.isEmpty(username)) { return false }
        val changed = synchronized(items) { !Contact.namesEqual(currentUsername, username) || (StringUtils.compareIgnoreCaseNullSafe(currentToken, token) != 0) }
        if (!changed) { return true }

        // Cleared because the account is changing.
        imageCache.clear()
        val accountKey = BaseAccount.accountKey(username, token)
        val key = BaseAccount.recentsKey(username, token)
        val storage = AppStorage.getInstance()
        val json = storage.getOptionalString(key)
        val array = if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray(json!!)
            } catch (ex:JSONException) {
                logWarning("(RECENTS) Error parsing recents $ex")
                null
            }
        } else {
            null
        }
        // Keys of all stored images for this account, found by prefix. Entries are set to null as
        // they are matched, and every key left non-null is deleted below.
        val savedKeys = storage.getStringArray("recent-image-$accountKey-")
        var toDelete:ButtonList? = null
        synchronized(items) {
            currentAccountId = accountKey
            currentUsername = username!!
            currentToken = token
            hasAltLookup = lookup
            storageKey = key
            items.clear()
            version = 0L
            indexById.clear()
            nextIndex = 0
            // Stops the previous account's pump before new queues are created; updateImagePump at
            // the end starts the new one unless recents is paused.
            stopImagePump()
            pumpCancel = BooleanHolder()
            pumpSignal = Gate()
            pumpQueue = ButtonList()
            deletionQueue = ButtonList()
            if (array != null) {
                var nextSort = 0
                for (i in 0 until array.length()) {
                    val item = ChatItem.fromJson(array.optJSONObject(i))
                    // Unparsable entries and repeats of an id already seen are dropped; kept items
                    // get keys 0, 1, 2... in stored order.
                    if ((item != null) && (indexById[item.id] == null)) {
                        item.setSortKey(nextSort.toLong())
                        indexById[item.id] = nextSort
                        items.add(item)
                        version++
                        nextSort++
                    }
                }
            }

            nextIndex = if (items.isEmpty()) 0 else -1
            // Sorting lets each thumbnail key be paired with the key that follows it.
            if (savedKeys != null) {
                Arrays.sort(savedKeys)
                synchronized(items) {
                    var i = 0
                    while (i < savedKeys.size) {
                        // Only thumbnail keys start a match; a full key is used only as the
                        // partner of the thumbnail key before it.
                        val name = if (ImageKeys.isImageKey(savedKeys[i], false)) savedKeys[i] else null
                        // The time and item id are read from fixed positions in the key name.
                        val time = if (name != null) StringUtils.parseLongRange(name, 46, 16, 10) else 0L
                        val itemId = name?.substring(63, 95)
                        val fullName = name?.let {
                            // The next key is taken as the full image only if it is a full key
                            // with the same time, the same item id and the same characters at
                            // 96..128.
                            if ((i < savedKeys.size - 1) && ImageKeys.isImageKey(savedKeys[i + 1], true)) {
                                val next = savedKeys[i + 1]
                                if ((time == StringUtils.parseLongRange(next!!, 46, 16, 10)) && (itemId == next.substring(63, 95)) && (it.substring(96, 128) == next.substring(96, 128))) {
                                    next
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                        }

                        // A key that is not an image key gives -1.
                        val iExisting = itemId?.let {
                            indexOfId(it)
                        } ?: -1
                        if (iExisting >= 0) {
                            val item = items[iExisting]
                            // Keys are kept only while the item's time still matches and its
                            // status is not 5; otherwise they stay in savedKeys and are deleted
                            // below.
                            if ((item.time == time) && (item.status != 5)) {
                                pumpQueue!!.add(item)
                                // Setting the entry to null keeps the key; the paired full key is
                                // skipped and kept as well.
                                savedKeys[i] = null
                                if (fullName != null) {
                                    savedKeys[++i] = null
                                }
                            }
                        }
                        i++
                    }
                }
                // The queue must be in comparator order for the binary search in findIndexIn.
                pumpQueue!!.sortWith(ChatItem.getSortComparator())
                // Example: with 130 matched items, the first 100 stay queued and the last 30 are
                // removed, giving 60 keys (thumbnail and full for each) to delete.
                if (pumpQueue!!.size > 100) {
                    val excess = ButtonList()
                    excess.ensureCapacity((pumpQueue!!.size - 100) * 2)
                    // Removing from the end backwards keeps the earlier positions valid.
                    for (i in pumpQueue!!.size-1 downTo 100) {
                        val item = pumpQueue!![i] as ChatItem
                        (pumpQueue!! as MutableList<*>).removeAt(i)
                        excess.add(ImageKeys.buildImageKey(accountKey, item.time, item.id, item.hid, false))
                        excess.add(ImageKeys.buildImageKey(accountKey, item.time, item.id, item.hid, true))
                        logWarning("(RECENTS) Deleting excess image that belongs to ${item.id}")
                    }
                    toDelete = excess
                }
            }

            // Starts the pump for the new account unless recents is paused.
            updateImagePump()
        }

        // Storage deletions run outside the lock; every key under the prefix that was not matched
        // is removed, including keys that are not image keys.
        if (savedKeys != null) {
            for (i in savedKeys.indices) {
                val name = savedKeys[i]
                if (name != null) {
                    logWarning("(RECENTS) Deleting invalid image $name")
                    storage.remove(name)
                }
            }
        }

        val excessKeys = toDelete
        if (excessKeys != null) {
            for (i in 0 until excessKeys.size) {
                storage.remove(excessKeys[i] as String)
            }
        }
        return true
    }

    /**
     * Moves the contact's latest item to status 1 if its hid matches and it is not already in that
     * status.
     */
    fun markFailed(contact:Contact?, hid:String?) {
        if ((contact == null) || TextUtils.isEmpty(hid)) { return }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != hid) || (item.status == 1)) { return }
        item.setStatusAndTime(1, Clock.getBaseTime())
        saveAndNotify()
    }

    /**
     * The reverse of markFailed: an item in status 1 with the matching hid goes back to status 0.
     */
    override fun markRequested(contact:Contact?, historyId:String?) {
        if ((contact == null) || TextUtils.isEmpty(historyId)) { return }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != historyId) || (item.status != 1)) { return }
        item.setStatusAndTime(0, Clock.getBaseTime())
        saveAndNotify()
    }

    /**
     * Advances or resets the retry count of the matching item. The target status is 6 for item
     * type 1 and 0 otherwise. The count grows by one per online call only while the item already
     * has that status, and restarts at 0 from any other status. Items in status 5 are left alone.
     * Example: an item of type 2 in status 0 with readCount 2, isOnline true and a limit of 3
     * gives attempt 3, so bumpAttempts decides.
     */
    fun updateStatus(contact:ContactInfo?, hid:String?, isOnline:Boolean) {
        if ((contact == null) || TextUtils.isEmpty(hid)) { return }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != hid)) { return }
        if (item.status == 5) { return }

        val status = if (item.itemType == 1) 6 else 0
        var attempt = 0
        if (item.status == status) {
            attempt = item.readCount + if (isOnline) 1 else 0
        }
        if ((item.status == status) && (attempt >= HistoryManager.getItemLimit(item.itemType))) {
            bumpAttempts(item, attempt)
            return
        }

        // Below the limit, or coming from another status: the time is refreshed and the count is
        // stored.
        item.setStatusAndTime(status, Clock.getBaseTime())
        item.readCount = attempt
        saveAndNotify()
    }

    /**
     * Like updateStatus, but the target status is always 0 and the trust level is tracked. The
     * count only carries over when the item is in status 0 at the same trust level, or when
     * trustLevel is -1. Returns true only when the item was updated below the limit.
     */
    fun tryUpdateStatus(contact:Contact?, hid:String?, isOnline:Boolean, trustLevel:Int):Boolean {
        if ((contact == null) || TextUtils.isEmpty(hid)) { return false }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != hid)) { return false }
        if (item.status == 5) { return false }

        var attempt = 0
        if (((item.status == 0) && (item.trustLevel == trustLevel)) || (trustLevel == -1)) {
            attempt = item.readCount + if (isOnline) 1 else 0
        }

        if ((item.status == 0) && (attempt >= HistoryManager.getItemLimit(item.itemType))) {
            bumpAttempts(item, attempt)
            return false
        }

        item.setStatusAndTime(0, Clock.getBaseTime())
        // A negative trustLevel keeps the item's current level.
        val safeTrustLevel = if (trustLevel < 0) item.trustLevel else trustLevel
        item.readCount = attempt
        item.trustLevel = safeTrustLevel
        saveAndNotify()
        return true
    }

    /**
     * Delivers a cached thumbnail synchronously when there is one; otherwise queues an ImageJob
     * for the pump. When the pump is not running, the request is dropped and the callback is not
     * called. A cache hit needs a non-null callback, since it is dereferenced.
     */
    fun requestImage(item:ChatItem?, callback:ImageCallback?, listener:HistoryManager?, isFull:Boolean) {
        if (item == null) { return }
        if (!isFull) {
            val data = imageCache.find(item.hid, false)
            if (data != null) {
                callback!!.onLoaded(item.hid, data, false)
                data.firstChild
                return
            }
        }
        var signal:Gate? = null
        synchronized(this.items) {
            // Because pumpThread is checked, a paused pump does not collect requests.
            if ((deletionQueue != null) && (pumpThread != null)) {
                signal = pumpSignal
                deletionQueue!!.add(ImageJob(item, callback, listener, isFull))
            }
        }
        signal?.signalAll()
    }

    /**
     * Registers a callback for a thumbnail id in the cache.
     */
    fun getImage(id:String?, callback:IconNode?) {
        imageCache.add(id, false, callback)
    }

    override fun getLastItem(contact:ContactInfo?):ChatItem? {
        return if (contact != null) getById(contact.id) else null
    }

    /**
     * Marks the image item of the contact id built from name and type; see markForDeletion.
     */
    fun getItemFor(name:String?, type:Int, hid:String?) {
        if (name != null) {
            markForDeletion(Contact.buildId(name, type), hid)
        }
    }

    /**
     * Returns the contact's item only if its session id equals sessionId; an item with no session
     * id never matches a non-empty one.
     */
    override fun findByServerId(contact:Contact?, sessionId:String?):ChatItem? {
        if ((contact == null) || (sessionId == null)) { return null }
        val item = getById(contact.id)
        return if ((item?.sessionId ?: "") == sessionId) item else null
    }

    /**
     * Forgets the account: clears the identity fields, the list and the index, and stops the pump,
     * without touching storage.
     */
    fun clearCache() {
        synchronized(items) {
            storageKey = ""
            currentUsername = ""
            currentToken = ""
            hasAltLookup = false
            currentAccountId = ""
            items.clear()
            version = 0L
            indexById.clear()
            nextIndex = 0
            stopImagePump()
        }
    }

    override fun addEmergency(contact:Contact?, time:Long, emergencyId:String?, hid:String?) {
        addRecent(8192, false, contact, null, null, null, time, hid, null, null, null, null,
            0, null, null, null, null, -1, 0, 0, 0.0, 0.0, 0.0, emergencyId, true, null)
    }

    /**
     * Drops cached thumbnails only; stored bytes stay.
     */
    fun flushImages() {
        imageCache.clear()
    }

    /**
     * Retry counting without a trust level: while the item is in status 0, the count grows by one
     * per isJit call, and any other status restarts it at 0.
     */
    override fun incrementRetry(contact:Contact?, hid:String?, isJit:Boolean) {
        if ((contact == null) || TextUtils.isEmpty(hid)) { return }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != hid)) { return }
        if (item.status == 5) { return }

        val attempt = if (item.status == 0) item.readCount + if (isJit) 1 else 0 else 0
        if ((item.status == 0) && (attempt >= HistoryManager.getItemLimit(item.itemType))) {
            bumpAttempts(item, attempt)
            return
        }
        item.setStatusAndTime(0, Clock.getBaseTime())
        item.readCount = attempt
        saveAndNotify()
    }

    /**
     * Serializes items under the lock and writes the JSON afterwards; returns false only when no
     * account key is set. Items whose toJson is null are left out.
     */
    fun saveToStorage():Boolean {
        var json:String? = null
        var key:String? = null
        synchronized(items) {
            if (!TextUtils.isEmpty(storageKey)) {
                val array = JSONArray()
                key = storageKey
                for (item in items) {
                    val itemJson = item.toJson()
                    if (itemJson != null) {
                        array.put(itemJson)
                    }
                }
                json = array.toString()
            }
        }
        val data = json
        if (data != null) {
            AppStorage.getInstance().putStringIfAbsent(key, data)
            return true
        }
        return false
    }

    override fun addSentText(contact:Contact?, time:Long, displayName:String?, hid:String?, recipientCount:Int) {
        addRecent(4096, false, contact, null, null, null, time, hid, displayName, null, null, null,
            0, null, null, null, null, -1, 0, recipientCount, 0.0, 0.0, 0.0, null, false, null)
    }

    /**
     * Sets the paused flag and starts or stops the pump; returns whether a thread was started or
     * stopped.
     */
    fun setPaused(paused: Boolean):Boolean {
        synchronized(items) {
            this.paused = paused
            return updateImagePump()
        }
    }

    override fun addAuthorLocation(contact:Contact?, u:ChannelUser?, time:Long, latitude:Double, longitude:Double,
        comment:String?, accuracy:Double, emergencyId:String?, hid:String?) {
        addRecent(512, true, contact, u, null, null, time, hid, comment, null, null, null,
            0, null, null, null, null, -1, 0, 0, latitude, longitude, accuracy, emergencyId, false, null)
    }

    /**
     * Replaces the listener that is told of changes; null turns notifications off.
     */
    fun setSaver(saver:ChatItemListener?) {
        this.saver = saver
    }

    override fun hasHistory(contact:Contact?):Boolean {
        return getLastItem(contact) != null
    }

    /**
     * Stores new server addresses and session id for the matching item, sets the trust level,
     * resets the count and refreshes the time while keeping the status. A null contact matches
     * nothing.
     */
    fun updateImageInfo(contact:Contact?, hid:String?, newServerAddresses:Array<String?>?,
        newMid:String?, newToken:String?, trustLevel:Int) {
        if (TextUtils.isEmpty(hid)) { return }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != hid)) { return }
        item.setServersAndSessionId(newServerAddresses, newMid)
        item.trustLevel = trustLevel
        item.readCount = 0
        // The same status is passed back in, so only the time changes.
        item.setStatusAndTime(item.status, Clock.getBaseTime())
        saveAndNotify()
    }

    /**
     * Outgoing image entry. For a ChannelWithSettings target, the author is built from
     * currentUsername. The thumbnail and full bytes go to saveImages, which queues them for the
     * pump.
     */
    override fun addImage(contact:Contact?, singleUserHid:String?, hids:String?, time:Long, path:String?,
        hid:String?, source:String?, tbytes:ByteArray?, fbytes:ByteArray?, script:String?) {
        addRecent(TYPE_IMAGE, false, contact,
            if (contact is ChannelWithSettings) ChannelUser.createPlain(currentUsername) else null,
            singleUserHid, hids, time, hid, null, null, null, source,
            0, tbytes, fbytes, script, null, -1, 0, 0, 0.0, 0.0, 0.0, null, false, null)
    }

    /**
     * Sets status, time and recipient count on the matching item; returns false when hid is empty,
     * nothing matches or the status is already newStatus.
     */
    fun setRecentStatus(contact:Contact?, hid:String?, newStatus:Int, time:Long, recipientCount:Int):Boolean {
        if (TextUtils.isEmpty(hid)) { return false }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != hid) || (item.status == newStatus)) { return false }
        item.setStatusAndTime(newStatus, time)
        item.recipientCount = recipientCount
        saveAndNotify()
        return true
    }

    override fun addIncomingStatus(contact:Contact?, user:ChannelUser?, subchannel:String?, hidsStr:String?,
        time:Long, hid:String?, status:Int, command:String?) {
        addRecent(1, true, contact, user, subchannel, hidsStr, time, hid, null, null, null, null,
            0, null, null, null, null, status, 0, 0, 0.0, 0.0, 0.0, command, false, null)
    }

    /**
     * Updates the trust level and refreshes the time for the matching item; does nothing when the
     * level is unchanged.
     */
    override fun updateTransferred(contact:Contact?, hid:String?, trustLevel:Int) {
        if ((contact == null) || TextUtils.isEmpty(hid)) { return }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != hid) || (item.trustLevel == trustLevel)) { return }
        item.setStatusAndTime(item.status, Clock.getBaseTime())
        item.trustLevel = trustLevel
        saveAndNotify()
    }

    /**
     * Keeps the item but sets status 0 with readCount Int.MAX_VALUE; saveImages recognises that
     * pair and revives the item when the same message is saved again.
     */
    override fun removeItem(contact:Contact?, hid:String?) {
        if ((contact == null) || TextUtils.isEmpty(hid)) { return }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != hid)) { return }
        if (item.status == 5) { return }
        item.setStatusAndTime(0, Clock.getBaseTime())
        item.readCount = Int.MAX_VALUE
        saveAndNotify()
    }

    /**
     * Returns true only when the status actually changed; the time comes from the caller.
     */
    override fun updateStatus(contact:ContactInfo?, hid:String?, newStatus:Int, time:Long):Boolean {
        if ((contact == null) || TextUtils.isEmpty(hid)) { return false }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != hid)) { return false }
        if (item.status == newStatus) { return false }
        item.setStatusAndTime(newStatus, time)
        saveAndNotify()
        return true
    }

    override fun addEmergencyAuthor(contact:Contact?, time:Long, author:ChannelUser?, emergencyId:String?, hid:String?) {
        addRecent(8192, true, contact, author, null, null, time, hid, null, null, null, null,
            0, null, null, null, null, -1, 0, 0, 0.0, 0.0, 0.0, emergencyId, true, null)
    }

    /**
     * Same rules as tryUpdateStatus, with isJit as the increment condition and no result.
     */
    override fun updateRetry(contact:Contact?, hid:String?, isJit:Boolean, trustLevel:Int) {
        if ((contact == null) || TextUtils.isEmpty(hid)) { return }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != hid)) { return }
        if (item.status == 5) { return }

        var attempt = 0
        var safeTrustLevel = trustLevel
        if (((item.status == 0) && (item.trustLevel == trustLevel)) || (trustLevel == -1)) {
            attempt = item.readCount + if (isJit) 1 else 0
        }

        if ((item.status == 0) && (attempt >= HistoryManager.getItemLimit(item.itemType))) {
            bumpAttempts(item, attempt)
            return
        }

        item.setStatusAndTime(0, Clock.getBaseTime())
        if (trustLevel < 0) {
            safeTrustLevel = item.trustLevel
        }
        item.readCount = attempt
        item.trustLevel = safeTrustLevel
        saveAndNotify()
    }

    /**
     * Inserts or merges one item, keyed by its target's id. If the contact already has an item for
     * the same message (a matching non-empty session id or an equal normalized hid), with the same
     * direction and type, that item is updated in place and the call ends. Otherwise a newer item
     * replaces the old one, and the result goes to the front of the list with a new sort key.
     * Image bytes become a SaveRequest with the item at the head of pumpQueue, and the contact's
     * previous queued image moves to the queue tail to be erased.
     */
    override fun saveImages(local:ChatItem, thumb:ByteArray?, full:ByteArray?, foundHolder:BooleanHolder?) {
        // An item without a target cannot be keyed and is ignored.
        val target = local.target ?: return
        var signal:Gate? = null
        synchronized(items) {
            val i = indexOfId(target.id)
            val existing:ChatItem? = if (i >= 0) items[i] else null
            var item = local
            // Replacement case: the direction or type differ, or neither a matching non-empty
            // session id nor an equal normalized hid links the two items.
            if ((existing != null) && ((local.isIncoming != existing.isIncoming) ||
                  (local.itemType != existing.itemType) || (!(!TextUtils.isEmpty(local.sessionId) && (local.sessionId == (existing.sessionId ?: ""))) &&
                  !MessageItem.equalsNormalized(local.hid, existing.hid)))) {

                // An older message never replaces a newer one; the call returns without saving.
                if (existing.time > local.time) { return }
                // The replacement starts from existing.copy() and then takes each message field
                // from local, with trust level and count reset to 0.
                val saved:ChatItem = existing.copy()
                saved.itemType = local.itemType
                saved.time = local.time
                saved.isIncoming = local.isIncoming
                saved.hid = local.hid
                saved.text = local.text
                saved.setFullName(local.fullName)

                // As in addRecent, a negative status becomes 0.
                saved.setStatusAndTime(if (local.status > -1) local.status else 0, local.time)
                saved.trustLevel = 0
                saved.readCount = 0
                saved.author = local.author?.copy()
                saved.subchannel = local.subchannel
                saved.channelUser = local.channelUser
                saved.setServersAndSessionId(local.servers, local.sessionId)
                saved.source = local.source
                saved.transmitTime = local.transmitTime
                saved.level = local.level
                saved.recipientCount = local.recipientCount
                saved.latitude = local.latitude
                saved.longitude = local.longitude
                saved.accuracy = local.accuracy
                saved.emergencyId = local.emergencyId
                saved.isEmergencyStarted = local.isEmergencyStarted
                saved.emergencyEndReason = local.emergencyEndReason
                // Removed here and reinserted at the front below; its indexById entry is
                // overwritten there unless it was already first.
                items.removeAt(i)
                version++

                item = saved
            } else if ((existing != null) && ((!TextUtils.isEmpty(local.sessionId) && (local.sessionId == (existing.sessionId ?: ""))) ||
                              MessageItem.equalsNormalized(local.hid, existing.hid))) {
                // Tells the caller that an existing entry matched.
                foundHolder?.setEnabled(true)
                // An item revived from removeItem (status 0 with an Int.MAX_VALUE count), or an
                // item in status 1, is reset to status 0 with the new servers and session.
                if (((existing.status == 0) && (existing.readCount == Int.MAX_VALUE)) ||
                     (existing.status == 1)) {
                    existing.setServersAndSessionId(local.servers, local.sessionId)
                    existing.readCount = 0
                    existing.setStatusAndTime(0, local.time)
                    saveAndNotify()
                } else if (local.status > -1) {
                    existing.setStatusAndTime(local.status, local.time)
                    saveAndNotify()
                }

                return
            }

            item.deleteTime = Clock.getBaseTime()
            val queue:ObjectArrayList? = pumpQueue
            if (queue != null) {
                signal = pumpSignal
                // Only an item that already had a list entry can have a queued image to replace.
                val iExisting = if (i >= 0) findIndexIn(item, queue) else -1
                // A non-image item with no stored image leaves the pump untouched.
                if ((iExisting < 0) && (item.itemType != TYPE_IMAGE)) {
                    // Do nothing.
                } else {
                    if (iExisting >= 0) {
                        val queued = queue[iExisting] as ChatItem
                        // Marked for the empty DeleteMarker queued below, which erases tail
                        // entries with this key.
                        queued.setSortKey(Long.MAX_VALUE)
                        if (iExisting < queue.size-1) {
                            (queue as MutableList<*>).removeAt(iExisting)
                            queue.add(queued)
                        }
                        deletionQueue?.add(DeleteMarker())
                    }
                    // The new bytes are written by the pump; the new item goes to the head of the
                    // queue, as it goes to the head of the list.
                    if ((item.itemType == TYPE_IMAGE) && ((thumb != null) || (full != null))) {
                        deletionQueue?.add(SaveRequest(item, thumb, full))
                        queue.insertAt(item, 0)
                    }
                }
            }
            item.target = target
            items.add(0, item)
            // An item that was already first keeps its sort key.
            if (i != 0) {
                // Example: with keys 0..4 and nextIndex -1, a new contact's item gets key -1 and
                // nextIndex becomes -2.
                item.setSortKey(nextIndex.toLong())
                indexById[item.id] = nextIndex
                nextIndex--
                if (nextIndex == Int.MIN_VALUE) {
                    // Renumbering before the counter wraps keeps the sort keys in order.
                    rebuildIndex()
                }
                // Trimming happens only on this path; each dropped tail item is removed from the
                // index and reported to the saver.
                while (items.size > 100) {
                    val dropped = items[items.size-1]
                    items.removeAt(items.size-1)
                    indexById.remove(dropped.id)
                    version++
                    saver?.onItemAdded(dropped)
                }
            }
        }
        signal?.signalAll()
        flushSaver()
    }

    /**
     * Queues image bytes that arrive later for the contact's current item, as thumbnail or full
     * according to isFull, and moves the item to the head of pumpQueue. Without a pump, only a
     * warning is logged. The pump writes the bytes and trims the queue to 100.
     */
    override fun saveImageData(contact:Contact?, hid:String?, isFull:Boolean, jpegBytes:ByteArray?) {
        if (hid == null) { return }
        var signal:Gate? = null
        synchronized(items) {
            val item = getLastItem(contact)
            if ((item != null) && ((item.hid ?: "") == hid)) {
                pumpQueue?.let { queue ->
                    signal = pumpSignal
                    deletionQueue?.add(
                        SaveRequest(item,
                            if (isFull) null else jpegBytes,
                            if (isFull) jpegBytes else null))
                    // Removed first so that the item is not listed twice.
                    val i = findIndexIn(item, queue)
                    if (i >= 0) {
                        (queue as MutableList<*>).removeAt(i)
                    }
                    queue.insertAt(item, 0)
                } ?: logWarning("(RECENTS) Can't save image - image imagePump is not running")
            }
        }
        signal?.signalAll()
    }

    override fun addIncomingText(contact:Contact?, time:Long, displayName:String?, hid:String?, sessionId:String?,
        user:ChannelUser?, recipientCount:Int) {
        addRecent(4096, true, contact, user, null, null, time, hid, displayName, null, sessionId, null,
            0, null, null, null, null, -1, 0, recipientCount, 0.0, 0.0, 0.0, null, false, null)
    }

    /**
     * Like updateImageInfo, but also sets newStatus.
     */
    override fun updateFileTransfer(contact:Contact?, hid:String?, newServerAddresses:Array<String?>?,
        newMid:String?, newToken:String?, trustLevel:Int, newStatus:Int) {
        if ((contact == null) || TextUtils.isEmpty(hid)) { return }
        val item = getLastItem(contact)
        if ((item == null) || ((item.hid ?: "") != hid)) { return }
        item.setServersAndSessionId(newServerAddresses, newMid)
        item.trustLevel = trustLevel
        item.readCount = 0
        item.setStatusAndTime(newStatus, Clock.getBaseTime())
        saveAndNotify()
    }

    override fun addEmergencyReason(contact:Contact?, time:Long, emergencyId:String?, hid:String?, code:MessageItem.ConnectionState?) {
        addRecent(8192, false, contact, null, null, null, time, hid, null, null, null, null,
            0, null, null, null, null, -1, 0, 0, 0.0, 0.0, 0.0, emergencyId, false, code)
    }

    override fun addIncomingAlert(contact:Contact?, time:Long, displayName:String?, hid:String?, level:Int, recipientCount:Int) {
        addRecent(2, false, contact, null, null, null, time, hid, displayName, null, null, null,
            0, null, null, null, null, -1, level, recipientCount, 0.0, 0.0, 0.0, null, false, null)
    }

    /**
     * Listeners are told about contacts whose recents item remove() took out.
     */
    fun addListener(listener:ContactHandler) {
        listeners.add(listener)
    }

    fun removeListener(listener:ContactHandler) {
        listeners.remove(listener)
    }

    /**
     * Removes the contact's item and returns whether one existed. A stored image moves to the
     * pumpQueue tail with sort key Long.MAX_VALUE, and an empty DeleteMarker is queued so the pump
     * erases it. The saver gets the removed item through onItemAdded, followed by a clear, and
     * listeners are called once all locks are released.
     */
    fun remove(contact:Contact?):Boolean{
        var contactDirty = false
        var signal:Gate? = null
        contact?.let {
            if (!TextUtils.isEmpty(it.id)) {
                contactDirty = synchronized(items) {
                    val i = indexOfId(it.id)
                    if (i >= 0) {
                        val persisted:ChatItem = items[i]
                        items.removeAt(i)
                        version++
                        indexById.remove(it.id)
                        if (persisted.itemType == TYPE_IMAGE) {
                            pumpQueue?.let { queue ->
                                val iExisting = findIndexIn(persisted, queue)
                                if (iExisting >= 0) {
                                    signal = pumpSignal
                                    deletionQueue?.add(DeleteMarker())
                                    if (iExisting < queue.size-1) {
                                        (queue as MutableList<*>).removeAt(iExisting)
                                        queue.add(persisted)
                                    }
                                    persisted.setSortKey(Long.MAX_VALUE)
                                }
                            } ?: logWarning("(RECENTS) Can't remove image - pump is not running")
                        }

                        saver?.onItemAdded(persisted)
                        true
                    } else {
                        false
                    }
                }
                signal?.signalAll()
                if (contactDirty) {
                    flushSaver()
                }
            }
        }
        // Listeners run outside the items lock.
        if (contactDirty) {
            for (listener in listeners) {
                listener.accept(contact!!)
            }
        }
        return contactDirty
    }

    fun discardFor(contact:Contact?, hid:String?) {
        contact?.let { markForDeletion(it.id, hid) }
    }

    /**
     * Resolves each item's contact against the roster again and rebuilds the list. Resolution runs
     * on a snapshot without the lock; if version changed meanwhile, the work is thrown away and
     * the loop starts over. Items that resolve to no contact, or that fall past the first 100, are
     * dropped and reported to the saver. The saver is cleared when anything changed and refreshed
     * otherwise.
     */
    fun refreshList() {
        val contacts = this.core.contacts
        while (true) {
            var snapshot:ArrayList<ChatItem> = arrayListOf()
            val resolved = ArrayList<Contact?>()
            val snapshotVersion:Long
            var needCleanup = false
            val dropped = ArrayList<ChatItem>()

            synchronized(items) {
                snapshot = ArrayList(items)
                snapshotVersion = version
            }

            var dirty = false
            for (item in snapshot) {
                val kind = item.kind
                var contact = contacts.getContact(item.id)
                // With hasAltLookup, a kind 1 item missing from the roster may match a kind 3
                // contact of the same name, and the reverse; such a switch counts as a change.
                if ((contact == null) && (hasAltLookup && (kind == 1 || kind == 3))) {
                    val alt = contacts.findByName(item.name, if (kind == 1) 3 else 1)
                    if (alt != null) {
                        contact = alt
                        dirty = true
                    }
                }

                // Not in the roster: fall back to the stored target, or build an offline
                // placeholder of the item's kind from its name. Kinds other than 0, 1, 3 and 4
                // stay null and are dropped.
                if (contact == null) {
                    contact = item.target
                    if (contact == null) {
                        val name = item.name
                        if (!TextUtils.isEmpty(name)) {
                            when (kind) {
                                0 -> contact = User(name!!)
                                1 -> contact = ChannelWithSettings(name!!)
                                3 -> contact = ContactGroup(name!!, true)
                                4 -> contact = AdhocConversation(name!!, item.fullName)
                            }
                        }
                    }
                    // Placeholders and stored targets are shown offline with sort order 0.
                    if (contact != null) {
                        contact.sortOrder = 0
                        contact.setOnline(false)
                    }
                }

                resolved.add(contact)
            }

            synchronized(items) {
                // The list changed while the lock was released; resolving again avoids overwriting
                // that change.
                if (snapshotVersion != version) {
                    needCleanup = true
                    return@synchronized
                }
                items.clear()
                indexById.clear()
                var next = 0
                for (index in 0 until snapshot.size) {
                    val contact = resolved[index]
                    val item = snapshot[index]
                    // Unresolved items, and any item beyond the first 100, are dropped.
                    if ((contact != null) && (items.size < 100)) {
                        val id = contact.id
                        indexById[id] = next
                        items.add(item)
                        item.target = contact
                        // Storing the resolved contact's id and kind means a switched item is
                        // indexed under its new id.
                        item.id = id
                        item.kind = contact.type
                        item.setSortKey(next.toLong())
                        next++
                    } else {
                        dirty = true
                        dropped.add(item)
                    }
                }
                // Same rule as in rebuildIndex.
                nextIndex = if (items.isEmpty()) 0 else -1
            }

            if (needCleanup) {
                continue
            }
            if (dropped.isNotEmpty()) {
                saver?.let { for (item in dropped) { it.onItemAdded(item) } }
            }

            if (dirty) {
                flushSaver()
                return
            }
            saver?.onRefresh()
            return
        }
    }

    companion object {
        const val FLAG_THUMBNAIL = false
        const val FLAG_FULL = true

        /**
         * Item type whose entries have thumbnail and full image bytes in storage.
         */
        const val TYPE_IMAGE = 8

        /**
         * Body of the pump task. Each round takes operations from the front of the operation queue
         * one at a time, without holding the items lock during storage reads and writes, then
         * blocks on the gate until a producer signals. The cancel flag is checked after each
         * operation and before waiting, so the set-and-signal in stopImagePump or a pause ends the
         * task. Its own pumpQueue edits are made under manager.items, as the producers' are.
         */
        private fun runImagePump(manager:RecentsManager, accountId:String?, cancel:BooleanHolder?,
            signal:Gate?, queue:ObjectArrayList?, operations:ObjectArrayList?) {
            // Missing pieces mean load never set up this account, so the task ends at once.
            if ((accountId == null) || (cancel == null) || (signal == null) || (queue == null) || (operations == null)) { return }
            val store:AppStorage = AppStorage.getInstance() as AppStorage
            while (!cancel.isEnabled()) {
                var op:Any?
                do {
                    // Removing from index 0 keeps operations in the order they were queued.
                    op = synchronized(operations) {
                        if (!operations.empty()) {
                            val first = operations[0]
                            (operations as MutableList<*>).removeAt(0)
                            first
                        } else {
                            null
                        }
                    }

                    if (op is DeleteMarker) {
                        val erased = op.item
                        // An empty marker pops tail entries with sort key Long.MAX_VALUE until it
                        // reaches one without that key or the queue is empty, so one marker can
                        // erase several items.
                        if (erased == null) {
                            while (true) {
                                val item = synchronized(manager.items) {
                                    if (queue.empty() || ((queue[queue.size - 1] as ChatItem).sortKey != Long.MAX_VALUE)) {
                                        null
                                    } else {
                                        val last = queue[queue.size - 1] as ChatItem
                                        (queue as MutableList<*>).removeAt(queue.size - 1)
                                        last
                                    }
                                } ?: break

                                logVerbose("Deleting an image from recents ${item.target}")
                                val key = ImageKeys.buildImageKey(accountId, item.time, item.id, item.hid, false)
                                store.remove(key)
                                store.remove(ImageKeys.buildImageKey(accountId, item.time, item.id, item.hid, true))
                            }
                        } else {
                            // markForDeletion already took this item out of the queue, so only its
                            // keys are erased.
                            logVerbose("Erasing an image from recents ${erased.target}")
                            val key = ImageKeys.buildImageKey(accountId, erased.time, erased.id, erased.hid, false)
                            store.remove(key)
                            store.remove(ImageKeys.buildImageKey(accountId, erased.time, erased.id, erased.hid, true))
                        }
                    } else if (op is ImageJob) {
                        // The callback decides whether the load is still needed.
                        if (op.callback!!.shouldLoad(op.id, op.isFull)) {
                            var key:String? = null
                            var imageBytes:ByteArray? = null
                            // Items marked for erasure are not read from storage, so their
                            // requests go to the listener.
                            if (op.item.sortKey != Long.MAX_VALUE) {
                                key = ImageKeys.buildImageKey(accountId, op.timestamp, op.item.id, op.item.hid, op.isFull)
                                imageBytes = store.getBytes(key)
                            }
                            if (imageBytes != null) {
                                op.callback!!.onSaved(op.id, imageBytes, op.isFull, store.getPath(key))
                            } else {
                                // When no bytes are stored, the image is requested through the
                                // listener, with the job itself as the message.
                                op.listener?.requestImage(op, op.callback, op.isFull, true)
                            }
                        }
                    } else if (op is SaveRequest) {
                        val item = op.item
                        var key1:String? = null
                        val thumbBytes = op.thumbBytes
                        if (thumbBytes != null) {
                            key1 = ImageKeys.buildImageKey(accountId, item.time, item.id, item.hid, Companion.FLAG_THUMBNAIL)
                            store.putBytes(key1, thumbBytes)
                        }
                        var key2:String? = null
                        val fullBytes = op.fullBytes
                        if (fullBytes != null) {
                            key2 = ImageKeys.buildImageKey(accountId, item.time, item.id, item.hid, Companion.FLAG_FULL)
                            store.putBytes(key2, fullBytes)
                        }
                        // Keeps at most 100 items with stored images by erasing the keys of queue
                        // tail entries.
                        while (true) {
                            val lastItem:ChatItem = synchronized(manager.items) {
                                if (queue.size > 100) {
                                    val last = queue[queue.size - 1] as ChatItem
                                    (queue as MutableList<*>).removeAt(queue.size - 1)
                                    last
                                } else {
                                    null
                                }
                            } ?: break
                            val key = ImageKeys.buildImageKey(accountId, lastItem.time, lastItem.id, lastItem.hid, false)
                            store.remove(key)
                            store.remove(ImageKeys.buildImageKey(accountId, lastItem.time, lastItem.id, lastItem.hid, true))
                        }
                        // The saver is told about each part that was written, along with the key
                        // it was stored under.
                        manager.saver?.let {
                            op.thumbBytes?.let { x -> it.onDataReceived(item, x, Companion.FLAG_THUMBNAIL, key1) }
                            op.fullBytes?.let { x -> it.onDataReceived(item, x, Companion.FLAG_FULL, key2) }
                        }
                    }
                } while ((op != null) && !cancel.isEnabled())
                // Skipping the wait once cancelled lets the loop exit.
                if (!cancel.isEnabled()) {
                    // Waits with no effective time limit until signalAll is called.
                    signal.waitFor(Long.MAX_VALUE)
                }
            }
        }
    }
}
