/*
 * Holds a channel's dispatch calls as a read-only List, merges server updates into them and tracks
 * which call is active. Mutating methods synchronize on the instance. Changes to the active call
 * are pushed on the changes stream. While the active flag is set, every mutation recounts pending
 * calls and adds the difference to an optional shared counter. updateCall returns a UI state only
 * when the flag is set and the update changes which call the user should see. Message counts
 * recorded through addIdRef before a call arrives are moved onto that call when it is added.
 */
package app.dispatch

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import app.device.ObservableCounter
import app.dispatch.call.ui.DispatchCallState

class CallList : List<DispatchCall> {

    private val calls = mutableListOf<DispatchCall>()

    /**
     * Gates marking calls taken, pending counting and UI state results. When false, each newly
     * added call becomes the active one.
     */
    private var active = false

    private val callChanges = PublishSubject.create<DispatchCall>()
    val changes: Observable<DispatchCall> = callChanges
    /**
     * -1 means no call is active.
     */
    private var activeCallId: Long = -1

    /**
     * Always starts at 0 because active is false during initialization. Only updatePendingCount
     * changes it afterwards.
     */
    var pendingCount: Int = if (active) count { it.status == CallStatus.PENDING } else 0
        private set

    private var counter: ObservableCounter? = null

    /**
     * Per-ID counts for calls that are not yet in the list. They are consumed when the call is
     * added.
     */
    private val idCounts = HashMap<Long, Int>()

    /**
     * For example, three calls for ID 7 made before call 7 is added give that call a messageCount
     * of 3.
     */
    fun addIdRef(id: Long) {
        synchronized(this) {
            val count = idCounts[id] ?: 0
            idCounts[id] = count + 1
        }
    }

    /**
     * Adds a call to this list or updates an existing call that has the same ID.
     * @return The computed UI state.
     */
    fun updateCall(call: DispatchCall): DispatchCallState? {
        synchronized(this) {
            val index = calls.indexOfFirst { it.id == call.id }
            if (index < 0) {
                // An ended call that is not already listed is ignored.
                if (call.status == CallStatus.ENDED) return null
                if (active && (call.status == CallStatus.ACTIVE || call.status == CallStatus.PENDING)) {
                    call.markTaken()
                }
                calls.add(call)
                idCounts.remove(call.id)?.let { call.messageCount = it }
                // When inactive, each added call takes over as active, so the last one added wins.
                if (!active) {
                    setActiveCallId(call.id)
                }
                updatePendingCount()
                // When active, the active ID is not changed here. A new pending call yields
                // RECEIVED unless the current active call has status ACTIVE.
                if (active && call.status == CallStatus.PENDING) {
                    val anotherActiveCall = findActiveCall()?.status == CallStatus.ACTIVE
                    if (!anotherActiveCall) return DispatchCallState.RECEIVED
                }
                return null
            } else {
                val existing = calls[index]
                val oldStatus = existing.status
                val newStatus = call.status
                // Only status, endReason and dispatcher are copied from the incoming call.
                existing.status = call.status
                existing.endReason = call.endReason
                existing.dispatcher = call.dispatcher
                updatePendingCount()
                if (call.id == activeCallId) {
                    // Publishes the stored object, not the incoming one.
                    callChanges.onNext(existing)
                }
                // UI states come only from a real status change while active.
                if (oldStatus != newStatus && active) {
                    if (newStatus == CallStatus.ACTIVE) {
                        existing.markTaken()
                    }
                    // Example: active call 5 is PENDING and call 8 turns ACTIVE, which gives
                    // ACCEPTED. If call 5 were ACTIVE, the result would be null.
                    if (newStatus == CallStatus.ACTIVE && existing.id != activeCallId) {
                        val anotherActiveCall = findActiveCall()?.status == CallStatus.ACTIVE
                        if (!anotherActiveCall) return DispatchCallState.ACCEPTED
                    }
                    // The ended call stays listed and stays active until removeCall clears it.
                    if (newStatus == CallStatus.ENDED && call.id == activeCallId) {
                        existing.markEnded()
                        return DispatchCallState.ENDED
                    }
                }
                return null
            }
        }
    }

    fun removeCall(id: Long): Boolean {
        synchronized(this) {
            val didRemove = calls.removeAll { it.id == id }
            // Removing the active call resets the active ID to -1.
            if (activeCallId == id) {
                setActiveCallId(-1)
            }
            updatePendingCount()
            return didRemove
        }
    }

    fun replaceCalls(list: List<DispatchCall>) {
        synchronized(this) {
            // activeCallId and idCounts are kept. The call in the new list that matches the active
            // ID is re-emitted.
            calls.clear()
            calls.addAll(list)
            val call = findActiveCall()
            if (call != null) {
                callChanges.onNext(call)
            }
            updatePendingCount()
        }
    }

    /**
     * Not synchronized and does not recount. The pending count catches up on the next mutation.
     */
    fun setActive(value: Boolean) {
        active = value
    }

    fun isActive(): Boolean = active

    fun findActiveCall(): DispatchCall? {
        synchronized(this) {
            return find { it.id == activeCallId }
        }
    }

    fun setActiveCallId(id: Long) {
        synchronized(this) {
            activeCallId = id
            // Emits only if a call with this ID is present.
            findActiveCall()?.let(callChanges::onNext)
        }
    }

    fun findFirst(block: (DispatchCall) -> Boolean): DispatchCall? {
        synchronized(this) {
            return firstOrNull(block)
        }
    }

    fun copyFrom(other: CallList) {
        synchronized(this) {
            calls.clear()
            calls.addAll(other)
            // The active flag is copied before the active ID so that updatePendingCount sees the
            // copied flag.
            active = other.active
            setActiveCallId(other.activeCallId)
            updatePendingCount()
        }
    }

    private fun updatePendingCount() {
        // While inactive, pendingCount stays frozen and the counter is untouched.
        if (!active) return
        val oldValue = pendingCount
        pendingCount = count { it.status == CallStatus.PENDING }
        // Applies only the change in count. For example, going from 2 to 3 pending calls adds 1,
        // so a counter shared by several lists holds their sum.
        counter?.apply { count += pendingCount - oldValue }
    }

    fun setCounter(value: ObservableCounter?) {
        counter = value
    }

    /**
     * The List read methods delegate to the backing list without taking the lock.
     */
    override fun isEmpty(): Boolean {
        return calls.isEmpty()
    }

    override fun subList(fromIndex: Int, toIndex: Int): List<DispatchCall> {
        return calls.subList(fromIndex, toIndex)
    }

    override val size: Int
        get() = calls.size

    override fun contains(element: DispatchCall): Boolean {
        return calls.contains(element)
    }

    override fun containsAll(elements: Collection<DispatchCall>): Boolean {
        return calls.containsAll(elements)
    }

    override fun get(index: Int): DispatchCall {
        return calls.get(index)
    }

    override fun indexOf(element: DispatchCall): Int {
        return calls.indexOf(element)
    }

    override fun iterator(): Iterator<DispatchCall> {
        return calls.iterator()
    }

    override fun lastIndexOf(element: DispatchCall): Int {
        return calls.lastIndexOf(element)
    }

    override fun listIterator(): ListIterator<DispatchCall> {
        return calls.listIterator()
    }

    override fun listIterator(index: Int): ListIterator<DispatchCall> {
        return calls.listIterator(index)
    }
}
