package com.seldezo.client.core.incoming

import com.seldezo.client.core.analytics.AnalyticsUtils
import com.seldezo.client.core.analytics.MaskedValue
import app.history.HistoryManager
import app.history.MessageItem
import app.history.VideoMessage
import app.base.data.roster.RosterChannelUser
import app.base.data.roster.RosterContact
import chat.messages.MessageWithText
import app.base.messages.VoiceMessage
import app.session.BooleanHolder
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.client.core.analytics.MessageEvent
import com.seldezo.client.core.emergency.EmergencyManager
import com.seldezo.platform.ImageUtils
import com.seldezo.platform.App as SeldezoApp

/**
 * Accepts locations only from a RosterContact; any other contact returns false.
 */
class LocationHandler(environment: MessageEnvironment?, private val emergency: EmergencyManager): MessageHandler<VoiceMessage>(environment) {

    public override fun handle(message: VoiceMessage, environment: MessageEnvironment): Boolean {
        SeldezoApp.getCoreSettings().log("Incoming location from ${message.getContact()}")
        val database = environment.getContactDatabase()
        val authorInfo = message.getAuthorInfo() as RosterChannelUser?
        val contact = message.getContact()
        var alert = false
        if (contact is RosterContact) {
            // A non-empty emergency id marks the location as an alert. It is passed to the
            // emergency manager when the author is known, and the notification and dispatch at the
            // end are skipped.
            alert = !ImageUtils.isEmpty(message.getCodec())
            val notifier = environment.getNotifier()
            val hits = mapOf(2 to "message_received",
                4 to "app_message_received")
            val event = InternalEvent(MaskedValue(hits))
            event.category = 4
            event["type"] = "location"
            event["from"] = AnalyticsUtils.contactTypeName(contact)
            notifier.logEvent(MessageEvent(event, null))

            if (alert && authorInfo != null) {
                emergency.receiveEmergency(contact, authorInfo, message.getCodec(), message.getMessageId())
            }

            var entry: MessageItem? = null
            val historyId: String?
            if (database != null) {
                // An entry with the same subject is updated only when this message is newer
                // (getMessageId is a millisecond timestamp). Either way the method returns true
                // without adding a row, tone, send or dispatch.
                val existingEntry = database.findLocationEntry(contact.getName(), message.getSubject(), true)
                if (existingEntry != null) {
                    if (message.getMessageId() > existingEntry.timestamp) {
                        SeldezoApp.getCoreSettings()
                                .log("Updating existing location history and recents from ${message.getContact()}")
                        database.setLocation(
                                existingEntry,
                                message.getPacketLoss(),
                                message.getRatio(),
                                message.getPath(),
                                message.getLevel(),
                                message.getCodec())
                        environment.getHistory().addAuthorLocation(
                                contact,
                                authorInfo,
                                message.getMessageId(),
                                message.getPacketLoss(),
                                message.getRatio(),
                                message.getPath(),
                                message.getLevel(),
                                message.getCodec(), existingEntry.id)
                    }
                    return true
                }
                entry = VideoMessage(message)
                database.addItem(entry)
                historyId = entry.id
            }
            else {
                historyId = HistoryManager.currentAccountId()
            }

            environment.getHistory().addAuthorLocation(
                    contact,
                    authorInfo,
                    message.getMessageId(),
                    message.getPacketLoss(),
                    message.getRatio(),
                    message.getPath(),
                    message.getLevel(),
                    message.getCodec(),
                    historyId)

            val toneNeeded = BooleanHolder()
            // The third argument is true when the contact differs from the preferences contact or
            // the app is not active. applyItemUpdate fills toneNeeded.
            if (contact.applyItemUpdate(entry, toneNeeded, !contact.isSameContact(environment.getPreferences().contact) ||
                        !environment.isAppActive())) {
                environment.refreshUi()
            }
            if (toneNeeded.isEnabled) {
                environment.playAlertTone()
            }

            // Only type-0 contacts with a non-empty subject are sent back. When offline, the retry
            // count is raised and the entry is marked; entry is null without a database.
            if (!ImageUtils.isEmpty(message.getSubject()) && contact.type == 0) {
                if (environment.isOnline) {
                    environment.sendItem(contact, entry, 512, message.getSubject(), historyId, false)
                }
                else {
                    environment.getHistory().incrementRetry(contact, historyId, false)
                    database?.markForRetry(entry, false)
                }
            }
            // Alerts skip these because the emergency manager already received them.
            if (!alert) {
                if (environment.isUnrestricted && !contact.hasVoice()) {
                    environment.getMediaSession()?.notifyLocation(contact, authorInfo, message.getPath())
                }
                environment.sessionHost.dispatch(MessageWithText(message, historyId, 120))
            }
            return true
        }
        return false
    }
}
