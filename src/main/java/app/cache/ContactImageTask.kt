/*
 * Holds one pending contact-image request and hands its image, or the lack of one, to a weakly
 * held listener. Later requests for the same contact are linked through `next`, so one result
 * reaches the whole chain. setImage stores a retained handle under the task's own lock. complete
 * takes the handle out, walks the chain through deliver, then drops the task's reference. A set
 * cancel token only silences this task's own callback, and cancel() clears listeners down the
 * chain.
 */
package app.cache

import app.roster.Contact
import app.session.BooleanHolder
import java.lang.ref.WeakReference

class ContactImageTask (
    val contactName: String,
    val contactHash: String,
    val contactType: Int,
    var time: Long,
    historyId: String?,
    listener: ImageListener?,
    listenerTag: Any?,
    cancelToken: BooleanHolder?
) {
    enum class State {
        IDLE,
        WORKING,
        COMPLETE;
    }

    /**
     * Used for save work rather than a request: no listener, tag or cancel token, and this is the
     * only place saveData is assigned.
     */
    constructor(contactName: String, contactHash: String, contactType: Int, time: Long, saveData: ByteArray) : this(contactName, contactHash, contactType, time, null, null, null, null) {
        this.saveData = saveData
    }

    var state = State.IDLE

    var historyId : String? = historyId
        private set

    var saveData: ByteArray? = null
        private set

    private var cancelToken : BooleanHolder? = cancelToken

    /**
     * Weak, so a pending task does not keep its listener alive; cleared after delivery or cancel,
     * so each task calls back at most once.
     */
    private var listener: WeakReference<ImageListener?>? = WeakReference(listener)

    private var listenerTag: WeakReference<Any?>? = null

    private var image: RefCountedHandle? = null

    private var next: ContactImageTask? = null

    init {
        if (listenerTag != null)
            this.listenerTag = WeakReference(listenerTag)
    }

    private fun deliver(image: RefCountedHandle?) {
        // A missing token counts as not cancelled; a cancelled task skips its own callback but
        // still forwards the image to `next`.
        if (!(cancelToken?.isEnabled ?: false)) {
            val target = listener?.get()
            if (target != null) {
                val tag = listenerTag?.get()
                if (image != null)
                    target.onImage(tag, contactType, contactName, image)
                else
                    target.onNoImage(tag, contactType, contactName)
            }
        }
        listener = null
        listenerTag = null
        next?.deliver(image)
        next = null
    }

    /**
     * A repeat of the same instance is ignored; a ready `next` (cancelled, with everything behind
     * it ready) is cancelled and replaced, otherwise the task is added further down the chain.
     */
    fun append(task: ContactImageTask) {
        if (task === next)
            return
        if (next == null)
            next = task
        else if (next!!.isReady) {
            next?.cancel()
            next = task
        } else
            next?.append(task)
    }

    fun cancel() {
        next?.cancel()
        listener = null
        listenerTag = null
        next = null
    }

    val isReady: Boolean
        get() {
            // E.g. chain A→B where B's token is set and B has no next: B is ready, and A is ready
            // only if its own token is set too.
            if ((cancelToken?.isEnabled ?: false) && (next == null || next!!.isReady)) return true
            return false
        }

    fun complete() {
        var image: RefCountedHandle? = null
        synchronized(this) {
            image = this.image
            this.image = null
        }
        deliver(image)
        // Drops the reference taken in setImage once every listener in the chain has been called.
        image?.release()
    }

    fun setImage(image: RefCountedHandle) {
        synchronized(this) {
            // Replacing an earlier image releases it, and the new one is retained before it is
            // stored.
            this.image?.release()
            image.retain()
            this.image = image
        }
    }

    override fun equals(other: Any?): Boolean = this === other || (other is ContactImageTask && other.contactType == contactType && Contact.namesEqual(contactName, other.contactName))

    /**
     * Uses only contactType, which equal tasks always share, so it stays consistent with equals
     * whatever Contact.namesEqual treats as equal.
     */
    override fun hashCode(): Int {
        return contactType
    }

    override fun toString(): String {
        return if (contactType == 0) "user $contactName" else "channel $contactName"
    }
}
