/*
 * Holds one profile request and delivers its result once. The listener and data are held only
 * through weak references, so a queued request does not keep them reachable. deliver returns early
 * if the cancel flag is enabled or the listener has been collected. Otherwise it reads the profile
 * from the store, calls onProfileLoaded or onProfileMissing, and clears both references so that
 * later deliver calls do nothing.
 */
package app.cache

import app.session.BooleanHolder
import java.lang.ref.WeakReference

class PendingProfile(
    private val contactName: String,
    private val network: String,
    private val type: Int,
    listener: ProfileListener?,
    data: Any?,
    private val cancelled: BooleanHolder?
) {
    private var listenerRef: WeakReference<ProfileListener>? = null
    private var dataRef: WeakReference<Any>? = null

    init {
        if (listener != null) {
            listenerRef = WeakReference(listener)
        }
        if (data != null) {
            dataRef = WeakReference(data)
        }
    }

    fun deliver(store: DiskProfileCache) {
        if (cancelled?.isEnabled() == true) {
            return
        }

        val listener = listenerRef?.get() ?: return
        val contact = store.read(contactName, network, type)
        // The data may already have been collected, in which case the listener receives null.
        val data = dataRef?.get()

        if (contact != null) {
            listener.onProfileLoaded(data, contactName, type, contact)
        } else {
            listener.onProfileMissing(data, contactName, type)
        }

        listenerRef = null
        dataRef = null
    }
}
