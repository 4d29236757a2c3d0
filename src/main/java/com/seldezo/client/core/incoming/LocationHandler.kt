/*
 * Handles an incoming location: for a Contact sender it logs an analytics event, hands any message
 * carrying an emergency id to the EmergencyManager, and records the position in the contact
 * database and the history. A stored location with the same contact name and subject is refreshed
 * only when the incoming one is newer, and in that case handling ends early. A new location is
 * enqueued on the contact, which can lead to a UI refresh and an alert tone. It is then sent, or
 * queued for retry, and unless it is an emergency it is dispatched to the session host.
 */
package com.seldezo.client.core.incoming

import com.seldezo.client.core.analytics.AnalyticsUtils
import com.seldezo.client.core.analytics.MaskedValue
import app.history.HistoryManager
import app.history.MessageItem
import app.history.VideoMessage
import app.roster.ChannelUser
import app.roster.Contact
import chat.messages.MessageWithText
import chat.messages.VoiceMessage
import app.session.BooleanHolder
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.client.core.analytics.MessageEvent
import com.seldezo.client.core.emergency.EmergencyManager
import com.seldezo.platform.ImageUtils
import com.seldezo.platform.App as SeldezoApp

class LocationHandler(environment: MessageEnvironment?, private val emergency: EmergencyManager): MessageHandler<VoiceMessage>(environment) {

    public override fun handle(message: VoiceMessage, environment: MessageEnvironment): Boolean {
        SeldezoApp.getCoreSettings().log("Incoming location from ${message.contact}")
        val database = environment.contactDatabase
        val authorInfo = message.authorInfo as ChannelUser?
        val contact = message.contact
        var alert = false
        if (contact is Contact) {
            // For a LocationMessage, codec is the emergency id, so a non-empty value marks this as
            // an emergency location.
            alert = !ImageUtils.isEmpty(message.codec)
            val notifier = environment.notifier
            val hits = mapOf(2 to "message_received",
                4 to "app_message_received")
            val event = InternalEvent(MaskedValue(hits))
            event.setCategory(4)
            event["type"] = "location"
            event["from"] = AnalyticsUtils.contactTypeName(contact)
            notifier.logEvent(event)

            if (alert && authorInfo != null) {
                emergency.receiveEmergency(contact, authorInfo, message.codec, message.messageId)
            }

            var entry: MessageItem? = null
            val historyId: String?
            if (database != null) {
                val existingEntry = database.findUserLocation(contact.name, message.subject, true)
                if (existingEntry != null) {
                    // For a LocationMessage, messageId is the millisecond timestamp from
                    // BaseMessage, so only a strictly newer fix overwrites the stored one; an
                    // older or equal one is dropped but still reported as handled.
                    if (message.messageId > existingEntry.timestamp) {
                        SeldezoApp.getCoreSettings()
                                .log("Updating existing location history and recents from ${message.contact}")
                        // For a LocationMessage, these arguments are latitude, longitude,
                        // reverse-geocoded location, accuracy and emergency id, in that order.
                        database.updateLocation(
                                existingEntry,
                                message.packetLoss,
                                message.ratio,
                                message.path,
                                message.level,
                                message.codec)
                        environment.history.addAuthorLocation(
                                contact,
                                authorInfo,
                                message.messageId,
                                message.packetLoss,
                                message.ratio,
                                message.path,
                                message.level,
                                message.codec, existingEntry.id)
                    }
                    return true
                }
                entry = VideoMessage(message)
                database.saveItem(entry)
                historyId = entry.id
            }
            else {
                historyId = HistoryManager.currentAccountId()
            }

            environment.history.addAuthorLocation(
                    contact,
                    authorInfo,
                    message.messageId,
                    message.packetLoss,
                    message.ratio,
                    message.path,
                    message.level,
                    message.codec,
                    historyId)

            val toneNeeded = BooleanHolder()
            // The last argument is true when the sender isn't the contact in preferences or the
            // app isn't active; toneNeeded is read after the call to decide whether to play the
            // alert tone.
            if (contact.enqueue(entry, toneNeeded, !contact.isSameContact(environment.preferences.contact) ||
                        !environment.isAppActive)) {
                environment.refreshUi()
            }
            if (toneNeeded.isEnabled) {
                environment.playAlertTone()
            }

            if (!ImageUtils.isEmpty(message.subject) && contact.type == 0) {
                if (environment.isOnline) {
                    environment.sendItem(contact, entry, 512, message.subject, historyId, false)
                }
                else {
                    environment.history.incrementRetry(contact, historyId, false)
                    if (entry != null) database?.updateRetry(entry, false)
                }
            }
            // Emergency locations skip the media session notice and the session dispatch, so an
            // emergency without author info is only stored and enqueued.
            if (!alert) {
                if (environment.isUnrestricted && !contact.hasVoice()) {
                    environment.mediaSession?.notifyLocationEvent(contact, authorInfo, message.path)
                }
                environment.sessionHost.dispatch(MessageWithText(message, historyId, 120))
            }
            return true
        }
        return false
    }
}
