/*
 * Keeps a sorted queue of pending contact requests and update requests, with running counts, next
 * to a separate snapshot list of contacts. Queue work runs under the queue's lock and snapshot
 * work under this object's lock. Every add or removal must go through addSorted and removeSorted,
 * which keep the order and the singleCount, groupCount and unreadCount counters in step. The count
 * stream publishes the sum of the last unread count and the last valid snapshot size. Callers fill
 * the snapshot with setSnapshot, then may prune, copy, invalidate or detach it.
 */
package com.seldezo.client.core

import com.seldezo.client.core.packet.ContactRequest
import com.seldezo.client.core.packet.QueuedPacket
import com.seldezo.client.core.packet.UpdateRequest
import com.seldezo.platform.ButtonList
import app.ptt.addressbook.Contact
import app.roster.User
import app.health.manager.CounterSource
import app.device.ObjectComparator
import app.session.Counter
import app.session.ObjectArrayList
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.Locale

open class PendingItemQueue : CounterSource {
    /**
     * Kept in defaultSorter order: priority first, then case-insensitive name.
     */
    private val queue = QueueList()
    private val unreadCountSubject = BehaviorSubject.create<Int>()
    /**
     * Carries the valid snapshot size; unreadSubject carries unreadCount. Together they are the
     * two halves of the sum on unreadCountSubject.
     */
    private val itemCountSubject = BehaviorSubject.create<Int>()
    private val unreadSubject = BehaviorSubject.create<Int>()

    /**
     * Counts of queued priority-1 and priority-8 entries, kept by addSorted, removeSorted and
     * QueueList.reset. getMessage and getContact answer only when the matching count is exactly 1.
     */
    private var singleCount = 0
    private var groupCount = 0

    /**
     * Raised for each accepted contact request and lowered when a handled one is removed.
     * resetUnread zeroes it without touching the queue.
     */
    private var unreadCount = 0
    private var snapshotItems: ObjectArrayList? = null
    /**
     * When false, the list may still be held: validCount reports 0 while validSize and
     * copySnapshot still see it.
     */
    private var snapshotValid = false
    /**
     * One reusable lookup key, created on first use and changed only under the queue lock. It lets
     * lookups by name avoid building a packet.
     */
    private var searchKey: SortKey? = null

    val contactCount: Int get() = singleCount
    /**
     * Each returns a result only when exactly one entry of its kind is queued. For example, two
     * contact requests make getContact return null.
     */
    fun getMessage(): UpdateRequest? = synchronized(queue) { if ((groupCount == 1)) findItemByType(8) as UpdateRequest? else null }
    fun getContact(): ContactRequest? = synchronized(queue) { if ((singleCount == 1)) findItemByType(1) as ContactRequest? else null }
    val items: ObjectArrayList get() = queue
    val validCount: Int @Synchronized get() = if (snapshotItems != null && snapshotValid) snapshotItems!!.size else 0
    val validSize: Int @Synchronized get() = if (snapshotItems != null) snapshotItems!!.size else 0
    val unreadItemCount: Int get() = unreadCount
    /**
     * Example: three unread contact requests and a valid two-contact snapshot give 5; after
     * clearSnapshot the result drops to 3.
     */
    override val count: Int get() = unreadCount + validCount
    val unreadStream: Observable<Int> get() = unreadSubject
    override fun countChanges(): Observable<Int> = unreadCountSubject

    /**
     * Both sources are seeded with 0 because combineLatest emits only after every source has
     * emitted once. distinctUntilChanged then drops any sum equal to the previous one.
     */
    init {
        itemCountSubject.onNext(0)
        unreadSubject.onNext(0)
        Observable.combineLatest(itemCountSubject, unreadSubject) { a: Int, b: Int -> a + b }
            .distinctUntilChanged()
            .subscribe(unreadCountSubject)
    }

    /**
     * Fills a new ButtonList from the held list. An invalidated snapshot is still copied; the
     * result is null only when no list is held.
     */
    fun copySnapshot(): ObjectArrayList? {
        synchronized(this) {
            val snapshot = ButtonList()
            if (snapshotItems != null) {
                snapshot.appendAll(snapshotItems!!)
                return snapshot
            }
            return null
        }
    }

    /**
     * Returns false for null, duplicates and priorities other than 1 or 8.
     */
    fun addItem(item: QueuedPacket?): Boolean {
        synchronized(queue) { return queue.addSorted(item) }
    }

    /**
     * With the flag set, any non-empty state is wiped. Otherwise a lone update request survives:
     * for [contact "bob", update U], everything is reset and U re-added, returning true; a queue
     * holding only U is left unchanged and returns false. queue.empty() also looks at counters and
     * the snapshot, and reset drops the snapshot and zeroes unread as well.
     */
    fun resetPending(resetMessageGroup: Boolean): Boolean {
        synchronized(queue) {
            if (!queue.empty()) {
                if (resetMessageGroup) {
                    queue.reset()
                    return true
                } else {
                    // getMessage takes the queue lock again, which JVM monitors allow because they
                    // are reentrant.
                    val message = getMessage()
                    if (message == null || queue.size > 1) {
                        queue.reset()
                        if (message != null) {
                            queue.addSorted(message)
                        }
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Removes the named entry from each snapshot contact and drops any contact left with no
     * entries. The index advances only when nothing was dropped, so the element shifted into slot
     * i is checked next. Returns true only if a contact was dropped; a null name does nothing.
     */
    fun removeMatchingName(name: String?): Boolean {
        if (name != null) {
            var result = false
            synchronized(this) {
                if (snapshotItems != null) {
                    var i = 0
                    while (i < snapshotItems!!.size) {
                        val c = snapshotItems!!.get(i) as Contact
                        if (c.removeEntry(name) && !c.hasEntries()) {
                            snapshotItems!!.remove(i)
                            result = true
                        } else {
                            i++
                        }
                    }
                }
            }
            return result
        }
        return false
    }

    /**
     * A contact is dropped when its id matches any contact in filterContacts, or when removing
     * filterEntries leaves it with no entries. A null filterContacts matches nothing.
     */
    fun removeMatching(filterContacts: ObjectArrayList?, filterEntries: ObjectArrayList?): Boolean {
        var removed = false
        synchronized(this) {
            if (snapshotItems != null) {
                var i = 0
                while (i < snapshotItems!!.size) {
                    val c = snapshotItems!!.get(i) as Contact
                    if (matches(c, filterContacts)) {
                        (snapshotItems as MutableList<*>).removeAt(i)
                        removed = true
                    } else if (c.removeEntries(filterEntries) && !c.hasEntries()) {
                        (snapshotItems as MutableList<*>).removeAt(i)
                        removed = true
                    } else {
                        ++i
                    }
                }
            }
        }
        return removed
    }

    /**
     * Linear scan with sameIdAs; false when either argument is null.
     */
    private fun matches(c: Contact?, o: ObjectArrayList?): Boolean {
        if (o != null && c != null) {
            for (i in 0..o.size - 1) {
                if (c.sameIdAs(o.get(i) as Contact?)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Hands the held list to the caller and forgets it, publishing 0 as the snapshot count.
     */
    fun detachSnapshot(): ObjectArrayList? {
        synchronized(this) {
            val snapshot = snapshotItems
            snapshotItems = null
            snapshotValid = false
            itemCountSubject.onNext(0)
            return snapshot
        }
    }

    /**
     * Zeroes unread and invalidates the snapshot but leaves queued packets in place, unlike
     * QueueList.reset.
     */
    override fun reset() {
        resetUnread()
        clearSnapshot()
    }

    /**
     * The shared SortKey makes matching use type 1 and case-insensitive name, so
     * removeContact("Bob") removes a request for "bob". A null name returns null without taking
     * the lock.
     */
    fun removeContact(name: String?): QueuedPacket? {
        var result: QueuedPacket? = null
        if (name != null) {
            synchronized(queue) {
                if (searchKey == null) {
                    searchKey = SortKey()
                }
                searchKey!!.setType(1)
                searchKey!!.setName(name)
                result = queue.removeSorted(searchKey)
            }
        }
        return result
    }

    /**
     * Unlike removeContact, a null name is still looked up and compares as the empty name.
     */
    fun findContact(name: String?): QueuedPacket? {
        synchronized(queue) {
            if (searchKey == null) {
                searchKey = SortKey()
            }
            searchKey!!.setName(name)
            searchKey!!.setType(1)
            val index = queue.indexOf(searchKey)
            return if (index >= 0) queue.get(index) as QueuedPacket else null
        }
    }

    fun removeItem(item: QueuedPacket?): QueuedPacket? {
        synchronized(queue) { return queue.removeSorted(item) }
    }

    /**
     * Only clears the valid flag; the list stays held. Returns false when the snapshot was already
     * invalid.
     */
    fun clearSnapshot(): Boolean {
        var result = false
        synchronized(this) {
            if (snapshotValid) {
                snapshotValid = false
                itemCountSubject.onNext(0)
                result = true
            }
        }
        return result
    }

    fun resetUnread(): Boolean {
        synchronized(queue) {
            if (unreadCount > 0) {
                unreadCount = 0
                unreadSubject.onNext(0)
                return true
            }
        }
        return false
    }

    /**
     * The count is published after the lock is released. validCount takes this lock again to read
     * the size.
     */
    fun setSnapshot(value: ObjectArrayList?) {
        synchronized(this) {
            snapshotItems = value
            snapshotValid = true
        }
        itemCountSubject.onNext(validCount)
    }

    /**
     * Uses a linear scan because the queue is ordered by priority and name, not by key.
     */
    fun findItemById(id: String?): QueuedPacket? {
        if (id != null) {
            synchronized(queue) {
                for (i in 0..queue.size - 1) {
                    val item = queue.get(i) as QueuedPacket
                    if (id == item.key) {
                        return item
                    }
                }
            }
        }
        return null
    }

    // Type 1 holds contact requests, type 8 update requests.
    private fun findItemByType(type: Int): QueuedPacket? {
        // The Counter key carries the priority and no name, so it compares as the empty name. The
        // slot found is accepted only if it is in range and holds that priority.
        val comparator = defaultSorter
        val key = Counter(type)
        val index = queue.binarySearch(comparator, key)
        if (index >= 0 && index < queue.size) {
            val item = queue.get(index) as QueuedPacket
            if (item.priority == type) {
                return item
            }
        }
        return null
    }

    /**
     * The overridden add, removeAt, insertAt and set do nothing, so callers holding items cannot
     * break the order or the counters. Internal changes use super.insertAt and super.removeRange
     * instead.
     */
    private inner class QueueList : ButtonList() {
        public override fun add(item: Any?): Boolean {
            return false // DO NOT USE
        }

        public override fun removeAt(index: Int) { /* NOT SUPPORTED */ }

        public override fun insertAt(item: Any?, index: Int) { /* NOT SUPPORTED */ }

        override fun set(index: Int, item: Any?): Any? {
            return null // NOT SUPPORTED
        }

        /**
         * Priority 1 is inserted only when no entry with the same case-insensitive name exists; it
         * is then counted as unread and marked handled. Update requests all compare equal, so one
         * found at the search slot is either kept, when the key is the same and false is returned,
         * or replaced, leaving groupCount unchanged. Other priorities are rejected.
         */
        fun addSorted(item: QueuedPacket?): Boolean {
            if (item != null) {
                val priority = item.priority
                val comparator = defaultSorter
                var index = binarySearch(comparator, item)
                when (priority) {
                    1 -> {
                        if (index < 0 || index >= size || comparator.compare(item, get(index)) != 0) {
                            super.insertAt(item, index)
                            ++singleCount
                            ++unreadCount
                            item.isHandled = true
                            unreadSubject.onNext(unreadCount)
                            return true
                        }
                    }
                    8 -> {
                        if (index >= 0 && index < size) {
                            val priorItem = get(index) as QueuedPacket
                            if (priorItem.priority == priority) {
                                // Null keys count as empty, so two keyless update requests are
                                // treated as duplicates.
                                if (((priorItem as UpdateRequest).key ?: "")
                                            == ((item as UpdateRequest).key ?: "")
                                ) {
                                    return false
                                }
                                super.removeRange(index, index + 1)
                                --groupCount
                            }
                        }
                        super.insertAt(item, index)
                        ++groupCount
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Accepts a packet or a SortKey; anything else, or a type of 0 or less, removes nothing.
         * Only handled contact requests lower unreadCount.
         */
        fun removeSorted(item: Any?): QueuedPacket? {
            if (item != null) {
                var type = -1
                if (item is QueuedPacket) {
                    type = (item as QueuedPacket).priority
                } else if (item is SortKey) {
                    type = (item as SortKey).getType()
                }
                if (type > 0) {
                    val index = indexOf(item)
                    if (index >= 0) {
                        val removedItem = get(index) as QueuedPacket
                        when (type) {
                            1 -> {
                                --singleCount
                                if (removedItem.isHandled) {
                                    --unreadCount
                                    unreadSubject.onNext(unreadCount)
                                }
                            }
                            8 -> {
                                --groupCount
                            }
                        }
                        super.removeRange(index, index + 1)
                        return removedItem
                    }
                }
            }
            return null
        }

        /**
         * Only an exact comparator match counts; a search slot holding a different entry gives -1.
         */
        public override fun indexOf(item: Any?): Int {
            if (item != null) {
                val comparator = defaultSorter
                val index = binarySearch(comparator, item)
                if (index >= 0 && index < size && comparator.compare(item, get(index)) == 0) {
                    return index
                }
            }
            return -1
        }

        /**
         * Also drops the snapshot under the outer lock and publishes 0 on both streams, so the
         * combined count falls to 0.
         */
        public override fun reset() {
            clear()
            singleCount = 0
            unreadCount = 0
            synchronized(this@PendingItemQueue) {
                snapshotItems = null
                snapshotValid = false
            }
            groupCount = 0
            itemCountSubject.onNext(0)
            unreadSubject.onNext(0)
        }

        /**
         * Stays false while a counter is non-zero or a snapshot is held, even when no entries are
         * queued.
         */
        override fun empty(): Boolean {
            synchronized(this) {
                return isEmpty() && groupCount == 0 && singleCount == 0 && unreadCount == 0 && snapshotItems == null
            }
        }
    }

    private class SortKey {
        private var type = 0
        private var name: String? = null

        fun getType() = type
        fun setType(value: Int) {
            type = value
        }

        fun getName() = name
        fun setName(value: String?) {
            name = value
        }
    }

    companion object {
        /**
         * Holds the defaultSorter comparator once it has been built on first access.
         */
        protected var comparator: ObjectComparator? = null
            private set (value) {
                field = value
            }

        @JvmStatic
        val defaultSorter: ObjectComparator
            get() {
                var sorter = comparator
                if (sorter == null) {
                    sorter = object : ObjectComparator() {
                        // The checks run in this order, so a ContactRequest uses its own priority.
                        // A User counts as 1, an UpdateRequest as 8, a Counter as its value and
                        // anything else as 0.
                        private fun getPri(obj: Any?): Int {
                            if (obj != null) {
                                if (obj is SortKey) {
                                    return obj.getType()
                                } else if (obj is ContactRequest) {
                                    return (obj as QueuedPacket).priority
                                } else if (obj is User) {
                                    return 1
                                } else if (obj is UpdateRequest) {
                                    return 8
                                } else if (obj is Counter) {
                                    return (obj as Counter).value
                                }
                            }
                            return 0
                        }

                        private fun getName(obj: Any?): String? {
                            if (obj != null) {
                                if (obj is SortKey) {
                                    return obj.getName()
                                } else if (obj is ContactRequest) {
                                    return obj.contact
                                } else if (obj is User) {
                                    return obj.name
                                }
                            }
                            return null
                        }

                        // Compares priority first, then names lowercased in Locale.ROOT, with null
                        // treated as empty. Example: ContactRequest "Bob" against an UpdateRequest
                        // gives -1 because 1 < 8, while "Bob" against "bob" gives 0.
                        override fun compare(a: Any?, b: Any?): Int {
                            val priA = getPri(a)
                            val priB = getPri(b)
                            if (priA != priB) {
                                return if (priA < priB) -1 else 1
                            }
                            val nameA = (getName(a) ?: "").lowercase(Locale.ROOT)
                            val nameB = (getName(b) ?: "").lowercase(Locale.ROOT)
                            return nameA.compareTo(nameB)
                        }
                    }
                    comparator = sorter
                }
                return sorter
            }
    }
}
