/*
 * Loads contact images from a KeyValueStore on one background worker and lets one load serve every
 * request for the same name. load() merges a new request into the one being loaded or into a
 * queued one; if none matches, it queues the request and starts the worker or wakes it. The worker
 * takes requests in queue order and marks each as currentRequest so that late duplicates can still
 * merge. It reads outside the lock, then delivers to the request chain and to the loader-wide
 * listener, then releases the handle. After waiting once on an empty queue, the worker clears
 * loaderThread and exits, so the next load starts a new one.
 */
package app.cache

import android.os.SystemClock
import app.device.BackgroundTask
import app.device.Gate
import app.session.StringUtils
import com.seldezo.core.KeyValueStore
import com.seldezo.platform.BitmapHolder
import java.lang.ref.WeakReference

class ImageLoader(private val storage: KeyValueStore) {
    private val lock = Gate()
    private val queue = ArrayList<LoadRequest>()

    /**
     * Loader-wide listener, null until setListener; it gets every loaded image with contactType 0,
     * including empty handles for missing data.
     */
    private var listener: WeakReference<ImageListener?>? = null

    private var listenerTag: WeakReference<Any?>? = null

    private var currentRequest: LoadRequest? = null

    private var loaderThread: BackgroundTask? = null

    fun load(name: String, fileName: String, listener: ImageListener?, listenerTag: Any?) {
        // The request carries its own listener; results also go to the loader's listener.
        val request = LoadRequest(name, fileName, storage, listener, listenerTag)

        var found = false
        synchronized(lock) {
            // A request for the name being loaded joins that load and is never queued.
            if (currentRequest?.mergeWith(request) == true)
                return
            for (r in queue) {
                if (r.mergeWith(request)) {
                    found = true
                    break
                }
            }
            if (!found) {
                queue.add(request)
                if (loaderThread == null) {
                    // Created only when no worker exists; both this assignment and the clearing
                    // below happen under the lock, so a new worker is only made after the old one
                    // has given up.
                    loaderThread = object : BackgroundTask("picture loader") {
                        override fun doWork() {
                            while (true) {
                                // Getting the next request.
                                val current: LoadRequest?
                                synchronized(lock) {
                                    // Takes requests from the head of the queue, first in first
                                    // out.
                                    current = if (queue.isEmpty()) null else {
                                        val temp = queue.removeAt(0)
                                        currentRequest = temp
                                        temp
                                    }
                                }
                                if (current != null) {
                                    // Loading image.
                                    val image = current.loadImage()

                                    // Delivering the image.
                                    val target = this@ImageLoader.listener
                                    var found = true;
                                    synchronized(lock) {
                                        if (currentRequest == null)
                                            found = false
                                        // Once this is cleared under the lock, nothing more can
                                        // merge, so the chain delivered below is complete; later
                                        // requests for the name are queued and loaded again.
                                        currentRequest = null
                                    }
                                    if (found) {
                                        current.deliver(image)
                                        if (target != null) {
                                            val d = target.get()
                                            if (d != null) {
                                                val tag = this@ImageLoader.listenerTag?.get()
                                                d.onImage(tag, 0, current.requestName, image)
                                            }
                                        }
                                        // Drops the loader's reference after the request chain and
                                        // the loader listener have both been called.
                                        image.release()
                                    }
                                }

                                // Checking the queue.
                                synchronized(lock) {
                                    if (queue.isEmpty()) {
                                        // Waits for a signal from load() or for the timeout; if
                                        // the queue is still empty after that, the worker ends.
                                        lock.waitFor(5000)
                                        if (queue.isEmpty()) {
                                            // Cleared under the lock before returning, so a later
                                            // load() starts a new worker instead of signalling one
                                            // that has exited.
                                            loaderThread = null
                                            return
                                        }
                                    }
                                }
                            }
                        }
                    }
                    loaderThread!!.start()
                } else
                    lock.signalAll()
            }
        }
    }

    /**
     * Replaces any earlier listener; a null listener or tag is still wrapped, and its get() then
     * returns null.
     */
    fun setListener(listener: ImageListener?, listenerTag: Any?) {
        this.listener = WeakReference(listener)
        this.listenerTag = WeakReference(listenerTag)
    }

    class LoadRequest(val requestName: String, private val fileName: String, private val storage: KeyValueStore, listener: ImageListener?, listenerTag: Any?) {
        private val listener: WeakReference<ImageListener>? = if (listener == null) null else WeakReference(listener)

        private val listenerTag: WeakReference<Any?>? = if (listenerTag == null) null else WeakReference(listenerTag)

        private var next: LoadRequest? = null

        /**
         * Names are matched with StringUtils.compareNullSafe, and a match is added at the tail.
         * E.g. A, then B and C with the same name, give A→B→C.
         */
        fun mergeWith(request: LoadRequest): Boolean {
            if (StringUtils.compareNullSafe(request.requestName, requestName) == 0) {
                if (next == null)
                    next = request
                else
                    next!!.mergeWith(request)
                return true
            }
            return false
        }

        /**
         * Recurses before calling its own listener, so the tail goes first: for A→B→C the order is
         * C, B, A.
         */
        fun deliver(image: RefCountedHandle) {
            val l = listener?.get()
            val tag = listenerTag?.get()
            next?.deliver(image)
            if (l != null) {
                l.onImage(tag, 0, requestName, image)
            }
        }

        fun loadImage(): RefCountedHandle {
            val data = storage.getBytes(fileName)
            if (data == null)
                // Missing data gives an empty handle rather than null, so delivery and release
                // always have a handle to work with.
                return RefCountedHandle()
            val bitmap = BitmapHolder(data)
            val image = RefCountedHandle(bitmap, "account $requestName", SystemClock.elapsedRealtime())
            // This reference belongs to the loader and is released after delivery.
            image.retain()
            return image
        }
    }
}
