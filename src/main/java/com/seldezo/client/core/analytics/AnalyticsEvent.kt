/*
 * Defines the shape of an analytics event and builds the contact and channel events the app
 * reports. Each factory creates an InternalEvent by name, sets its properties and category, and
 * only then wraps it in a DelegatingEvent, so all changes happen before wrapping. Both channel
 * factories share fillChannelProperties, which turns a channel's type and optional profile into
 * fixed string or 0/1 properties and does the wrapping itself.
 */
package com.seldezo.client.core.analytics

import android.os.Bundle
import com.seldezo.platform.StringUtils
import app.cache.ChannelInfo
import app.roster.ChannelWithSettings
/**
 * A structured record of app activity for reporting to metrics systems.
 *
 * The factory functions below build events wrapped in DelegatingEvent.
 */
interface AnalyticsEvent {
    fun getName(namespace: Int): String

    val flags: Int

    val properties: Map<String, Any>

    fun toMap(namespace: Int): Map<String, Any>

    fun describe(namespace: Int): String

    fun toBundle(namespace: Int): Bundle

    fun addProperty(key: String, value: Any?): AnalyticsEvent

    val isEnabled: Boolean

    /**
     * Each source carries the label sent as the source property, so renaming a constant leaves
     * reported data unchanged but editing a label changes it.
     */
    enum class ChannelSource (val label: String) {
        SEARCH_CHANNEL ("find channel"),
        SEARCH_USER ("user search"),
        QR ("qr code"),
        POPULAR ("popular"),
        INVITATION ("invitation"),
        ADDRESS_BOOK ("address book"),
        CHANNEL ("channel"),
        UNKNOWN ("unknown"),
    }

    companion object {
        /**
         * Returns a new event representing a contact request.
         */
        fun contactRequest(source: ChannelSource): AnalyticsEvent {
            val event = InternalEvent("contact_request")
            event.putProperty("source", source.label)
            event.setCategory(16)
            return DelegatingEvent(event)
        }

        /**
         * Returns a new event representing a response to a request to add this user.
         */
        fun contactBlocked(): AnalyticsEvent {
            // Both response factories reuse the name contact_responded and differ only in the
            // result property, so reports must tell block from decline by that value.
            val event = InternalEvent("contact_responded")
            event.putProperty("result", "block")
            event.setCategory(16)
            return DelegatingEvent(event)
        }

        /**
         * Returns a new event representing a response to a request to add this user.
         */
        fun contactDeclined(): AnalyticsEvent {
            val event = InternalEvent("contact_responded")
            event.putProperty("result", "decline")
            event.setCategory(16)
            return DelegatingEvent(event)
        }
    }

    object AnalyticsEventFactory {
        /**
         * Joins the non-empty entries with a comma and space; for example en, an empty string and
         * fr give "en, fr", while null or all-empty input gives an empty string.
         */
        private fun joinNonEmpty(items: Array<String>?): String {
            if (items == null) {
                return ""
            }
            val builder = StringBuilder()
            for (item in items) {
                if (StringUtils.isEmpty(item)) {
                    continue
                }
                // A separator is added only once something has been written, so a skipped empty
                // item never leaves a stray comma.
                if (builder.isNotEmpty()) {
                    builder.append(", ")
                }
                builder.append(item)
            }
            return builder.toString()
        }

        /**
         * Every property is always set, even with a null profile: text properties fall back to an
         * empty string and flags to 0, so a missing profile gives language "", verified_phone "",
         * verified_email 0, category "" and password 0.
         */
        private fun fillChannelProperties(event: InternalEvent, channel: ChannelWithSettings, profile: ChannelInfo?): AnalyticsEvent {
            // Channel types outside 0 to 3 are reported as an empty string rather than causing a
            // failure.
            event.putProperty("type",
                    when (channel.getChannelType()) {
                        0 -> "anyone can talk"
                        1 -> "listen only"
                        2 -> "zelect"
                        3 -> "zelect+"
                        else -> ""
                    })
            event.putProperty("language", joinNonEmpty(profile?.tags))
            event.putProperty("verified_phone",
                    when (profile?.textPermission) {
                        0 -> "never"
                        1 -> "to speak"
                        2 -> "always"
                        else -> ""
                    })
            event.putProperty("verified_email", if (profile?.isRequireVerifiedEmail == true)
                1 else 0)
            event.putProperty("category", joinNonEmpty(profile?.categories))
            event.putProperty("password", if (profile?.hasPassword() == true) 1 else 0)
            // Wrapping happens here, so callers must set their own category and properties on the
            // InternalEvent before calling this.
            return DelegatingEvent(event)
        }

        /**
         * Returns a new event representing a channel-created event, with the given channel profile.
         */
        fun channelCreated(channel: ChannelWithSettings, profile: ChannelInfo): AnalyticsEvent {
            val event = InternalEvent("channel_created")
            event.setCategory(16)
            return fillChannelProperties(event, channel, profile)
        }

        /**
         * Returns a new event representing a channel-subscribed event, with the given channel profile.
         */
        fun channelSubscribed(channel: ChannelWithSettings, source: ChannelSource, profile: ChannelInfo?): AnalyticsEvent {
            // Unlike channelCreated, this also records the source label and the online and total
            // member counts, and it accepts a null profile.
            val event = InternalEvent("channel_subscribed")
            event.setCategory(16)
            event.putProperty("source", source.label)
            event.putProperty("number_online", channel.getOnlineCount())
            event.putProperty("number_total", channel.getSubscribers())
            return fillChannelProperties(event, channel, profile)
        }
    }
}
