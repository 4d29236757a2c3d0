/*
 * Creates a "profile_picture_added" event that reports itself disabled unless a photo source is
 * present and not DELETED.
 */
package com.seldezo.client.core.analytics

import com.seldezo.client.core.analytics.PhotoSource
import com.seldezo.client.core.analytics.SignUpSource

class ProfilePictureEvent(private val source: PhotoSource?, avatar: Boolean, from: SignUpSource)
    : AppEvent(createEvent(source, avatar, from)) {
    /**
     * isEnabled returns this value instead of the wrapped event's, so a null or DELETED source is
     * disabled even though its properties are still filled.
     */
    private val valid: Boolean = source != null && source != PhotoSource.DELETED

    override val isEnabled: Boolean
        get() = valid

    companion object {
        private fun createEvent(source: PhotoSource?, avatar: Boolean, from: SignUpSource): InternalEvent {
            val event = InternalEvent("profile_picture_added")
            event.putProperty2("source", source?.label)
            // Type is stored as the Int 1 or 0 rather than as a string.
            event.putProperty2("type", if (avatar) 1 else 0)
            event.putProperty2("from", from.sourceName)
            return event
        }
    }
}
