/*
 * Logs a channel_subscribed event once both the channel and the outcome of its profile lookup are
 * known, whichever arrives last. Each callback stores its half under a lock on this listener and
 * logs only if the other half is already there.
 */
package com.seldezo.client.core.analytics

import com.seldezo.client.core.analytics.AnalyticsEvent.AnalyticsEventFactory.channelSubscribed
import com.seldezo.client.core.analytics.AnalyticsEvent.ChannelSource
import app.roster.Contact
import contact.ContactStatusListener
import app.cache.ChannelInfo
import app.cache.ContactBase
import app.cache.ProfileListener
import app.roster.ChannelWithSettings
class ChannelSubscriptionListener(private val source: ChannelSource, private val analytics: Analytics) :
    ProfileListener, ContactStatusListener {

    private var contact: ChannelWithSettings? = null
    private var profile: ChannelInfo? = null
    private var hasProfile = false
    private val enabled: Boolean

    init {
        enabled = true
    }

    override val isVisible: Boolean
        get() = enabled

    override fun onProfileLoaded(session: Any?, id: String?, cookie: Int, profile: ContactBase?) {
        synchronized(this) {
            // A profile that is not a ChannelInfo is stored as null but still counts as received,
            // so the event is logged without profile details.
            this.profile = profile as? ChannelInfo
            hasProfile = true
            val channel = contact
            if (channel == null) {
                return
            }
            analytics.logEvent(channelSubscribed(channel, source, this.profile))
        }
    }

    override fun onProfileMissing(session: Any?, id: String?, cookie: Int) {
        synchronized(this) { hasProfile = true
            val channel = contact
            if (channel == null) {
                return
            }
            analytics.logEvent(channelSubscribed(channel, source, profile)) }
    }

    override fun onContactUpdated(updatedContact: contact.Contact) {
        synchronized(this) {
            // A contact that is not a ChannelWithSettings clears the stored channel, so profile
            // callbacks log nothing until a channel arrives again.
            this.contact = updatedContact as? ChannelWithSettings
            val channel = this.contact
            if (channel == null || !hasProfile) {
                return
            }
            analytics.logEvent(channelSubscribed(channel, source, profile))
        }
    }
}
