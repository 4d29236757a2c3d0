/*
 * Turns contact messages that arrive after a stretch with no interaction into per-contact
 * notification conversations, adds a badge to the contact, and publishes counts through two
 * subjects. acceptMessage creates or extends a conversation and shows it through the
 * ConversationStore. Conversations leave by several paths: a dismissal from the store's stream, a
 * screen view when focus moves away from the remembered contact, a sent message through
 * setContact, or a bulk clear or end. Each removal logs the conversation's analytics event. The
 * two maps share one lock, which is the monitor of conversationsByContactId.
 */
package app.gallafen

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.seldezo.client.core.analytics.AnalyticsListener
import contact.Contact
import contact.ContactActions
import contact.ContactBadge
import app.contacts.avatar.ContactImageProvider
import app.device.Clock
import app.events.Event
import app.lifecycle.AppMode
import chat.messages.ContactMessage
import chat.messages.Message
import chat.messages.MessageSender
import app.unattended.reason.UnattendedRemovalReason
import settings.SettingEntry
import com.seldezo.core.LogWriter
import com.seldezo.core.cache.IconNode
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class UnattendedConversations(
    private val notificationManager: ConversationStore,
    private val profileImageHelper: ContactImageProvider,
    private val notificationDisplayNames: MessageSender,
    private val interactionTimeoutMinutes: SettingEntry<Int>,
    private val activeContactSource: ContactActions?,
    private val logger: LogWriter?,
    private val analytics: AnalyticsListener?,
    private val suppressWhenActive: Boolean
) : ConvoTracker {

    /**
     * Id of the contact remembered on entering the foreground; its conversation is left out of
     * unattendedCount and is removed with SCREEN_VIEW when the app leaves the foreground or the
     * contact changes.
     */
    private var currentContactId: String? = null
    /**
     * Keyed by contact id, or by an empty string when the contact has no id.
     */
    private val conversationsByContactId = HashMap<String, NewConversation>()
    /**
     * Time of the last message or explicit interaction per contact; the timeout check measures
     * from here.
     */
    private val lastInteractionTimes = HashMap<String, Long>()
    /**
     * Counts conversations minus the remembered contact's one; both subjects are seeded with 0, so
     * a reader always gets a value.
     */
    private val unattendedCount = BehaviorSubject.create<Int>().apply { onNext(0) }
    private val unattendedCountChanges = BehaviorSubject.create<Int>().apply { onNext(0) }

    init {
        // Every conversation the store emits is removed; a null lastAction is logged as a system
        // dismissal.
        notificationManager.stream.subscribe { conversation ->
            removeConversation(conversation.id, conversation.lastAction ?:
            UnattendedRemovalReason.NOTIFICATION_DISMISSED_IN_SYSTEM)
        }
    }

    @WorkerThread
    override fun acceptMessage(message: Message): Boolean {
        // Requires message.contact to be non-null.
        val contact = message.contact!!
        val contactId = contact.id.orEmpty()
        // Returns before the interaction time is recorded, so messages from an active contact
        // never reset the timer.
        if (contact.isActive && suppressWhenActive) {
            return false
        }
        synchronized(conversationsByContactId) {
            val now = Clock.getBaseTime()
            // With no earlier entry the gap is measured from 0, so it equals now.
            val lastChatInteractionElapsedMs = now - (lastInteractionTimes[contactId] ?: 0L)
            // Only known when there was an earlier interaction with this contact
            val elapsedSinceInteractionMs = lastInteractionTimes[contactId]?.let {
                now - it
            }
            // Recorded before the type check, so messages that are not ContactMessage also restart
            // the timeout.
            lastInteractionTimes[contactId] = now
            if (message !is ContactMessage) {
                return false
            }
            // Example: with a 5-minute setting the limit is 300000 ms; a message 360000 ms after
            // the last one qualifies, one 240000 ms after returns false.
            if (lastChatInteractionElapsedMs > TimeUnit.MILLISECONDS.convert(
                    interactionTimeoutMinutes.value.toLong(), TimeUnit.MINUTES)) {
                val conversation = conversationsByContactId[contactId]
                // An existing conversation grows only when each new message comes after a full
                // timeout gap, because every message refreshes the interaction time.
                if (conversation != null) {
                    // We have an existing unattended conversation for this contact.
                    // Add the current message to that and show the notification again.
                    conversation.messages.add(
                        ConvoMessage(
                            message,
                            notificationDisplayNames.sendMessage(message, false)))
                    // Counts are not republished here, since the number of conversations is
                    // unchanged.
                    notificationManager.show(conversation)
                    return true
                } else {
                    // We do not have an existing unattended conversation for this contact.
                    // Start a new one.
                    val avatar = profileImageHelper.createImage(contact, true, true, 0.0f, 0.0f)
                    // Returns false if there is no name or label, after the interaction time was
                    // updated and the avatar was built.
                    val contactName = contact.name ?: return false
                    val contactNameLabel = notificationDisplayNames.sendNamed(contactName,
                        message, false) ?: return false
                    val newConversation = NewConversation(contact,
                        contactId,
                        mutableListOf(
                            ConvoMessage(
                                message,
                                notificationDisplayNames.sendMessage(message, false))),
                        avatar,
                        contactNameLabel)

                    // Calculate and then log timeout statistic once to analytics.
                    @Suppress("EXPERIMENTAL_API_USAGE")
                    newConversation.analyticsEvent.addProperty("new_convo_timeout",
                        elapsedSinceInteractionMs)
                    // The timeout property stays null for a contact with no earlier interaction.
                    notificationManager.show(newConversation)
                    conversationsByContactId[contactId] = newConversation

                    // Add the new badge into the existing contact
                    contact.addBadge(ContactBadge(0, "new_conversations_talk_badge_text"))
                    // Runs inside the lock; updateCounts takes the same monitor again, which is
                    // allowed because it is reentrant.
                    updateCounts()
                    return true
                }
            }
            return false
        }
    }

    override val activeCount: Int
        @MainThread
        get() = conversationsByContactId.size

    override val countStream: Observable<Int>
        @MainThread
        get() = unattendedCount

    override val countChanges: Observable<Int>
        @MainThread
        get() = unattendedCountChanges

    override val unreadCount: Int
        /**
         * Reads the subject's current value, which exists because of the seed.
         */
        @MainThread
        get() = unattendedCount.first(0).blockingGet()

    @MainThread
    override fun end() {
        synchronized(conversationsByContactId) {
            // Each notification is dismissed here and again in clear.
            conversationsByContactId.values.forEach { notificationManager.dismiss(it.id) }
            clear()
        }
    }

    @MainThread
    override fun clear() {
        synchronized(conversationsByContactId) {
            // Badges are removed and counts are published again here. Each logged event carries
            // whatever lastAction it already had.
            conversationsByContactId.values.forEach {
                notificationManager.dismiss(it.id)
                // Logs with whatever lastAction the conversation already has; clear sets none.
                logConversationClosed(it)
                (it.contact as? app.roster.Contact)?.removeBadge(ContactBadge(0, "new_conversations_talk_badge_text"))
            }
            conversationsByContactId.clear()
            updateCounts()
        }
    }

    @MainThread
    override fun onForegroundChanged(current: Boolean) {
        // Leaving the foreground counts as having viewed the remembered contact's conversation.
        if (!current) {

            // There is no current active contact;
            // check to see if it was active previously and remove it from the list
            if (currentContactId != null) {
                removeConversation(currentContactId!!,
                    UnattendedRemovalReason.SCREEN_VIEW)
                currentContactId = null
            }
        } else {

            // Remember the selected contact, if there is one
            currentContactId = activeContactSource?.selectedItem?.contact?.id
            updateCounts()
        }
    }

    @Suppress("EXPERIMENTAL_API_USAGE")
    @MainThread
    override fun onContactChanged(previous: Contact?, current: Contact?) {
        // Does nothing unless a contact is already remembered; in that case the new contact is not
        // remembered either.
        if (currentContactId != null) {
            removeConversation(currentContactId!!,
                UnattendedRemovalReason.SCREEN_VIEW)
            currentContactId = current?.id
            updateCounts()
        }
    }

    override fun setContact(toContactId: String) {
        synchronized(conversationsByContactId) {
            // The time is recorded under the lock, and removal then takes the lock again inside
            // removeConversation.
            lastInteractionTimes[toContactId] = Clock.getBaseTime()
        }
        removeConversation(toContactId,  UnattendedRemovalReason.MESSAGE_SENT)
    }

    /**
     * Only refreshes the time, so the next message within the timeout does not start a
     * conversation.
     */
    override fun setContactById(contactId: String) {
        synchronized(conversationsByContactId) {
            lastInteractionTimes[contactId] = Clock.getBaseTime()
        }
    }

    override fun onImageReady(image: IconNode, contact: Contact) {
        @Suppress("EXPERIMENTAL_API_USAGE")
        synchronized(conversationsByContactId) {
            // A late avatar replaces the target and re-shows only a conversation that still
            // exists.
            conversationsByContactId[contact.id]?.let { conversation ->
                conversation.target = image
                notificationManager.show(conversation)
            }
        }
    }

    override fun isContact(another: String): Boolean {
        @Suppress("EXPERIMENTAL_API_USAGE")
        return synchronized(conversationsByContactId) {
            conversationsByContactId[another] != null
        }
    }

    @Suppress("EXPERIMENTAL_API_USAGE")
    private fun removeConversation(
        uuid: String,
        reason: UnattendedRemovalReason) {
        synchronized(conversationsByContactId) {
            // Unknown ids are a no-op, so repeated removals of one id log and dismiss once.
            if (conversationsByContactId[uuid] != null) {
                val conversation = conversationsByContactId.remove(uuid)
                conversation?.let {
                    // Set before logging so that the event carries the removal reason.
                    it.lastAction = reason
                    logConversationClosed(it)
                }
                notificationManager.dismiss(uuid)
                (conversation?.contact as? app.roster.Contact)?.removeBadge(ContactBadge(0, "new_conversations_talk_badge_text"))
                updateCounts()
            }
        }
    }

    /*
     * Logs the unattended conversations event that was queued up for this conversation.
     * Currently called when all conversations are cleared or a conversation is removed
     */
    private fun logConversationClosed(conversation: NewConversation?) {
        if (conversation == null) { return }
        @Suppress("EXPERIMENTAL_API_USAGE")
        conversation.analyticsEvent.addProperty(
            "active_time", Clock.getBaseTime() - conversation.timestamp)
        // Without an analytics listener the event is only written to the log as a warning.
        if(analytics == null) {
            logger?.logWarning("(NEW CONVERSATIONS) Unable to log analytics " +
                    conversation.analyticsEvent)
        } else {
            analytics.logEvent(conversation.analyticsEvent)
        }
    }

    @MainThread
    @Suppress("EXPERIMENTAL_API_USAGE")
    private fun updateCounts() {
        val contactId = currentContactId
        val isActive = synchronized(conversationsByContactId) {
            contactId != null && conversationsByContactId[contactId] != null
        }
        // Example: with 3 conversations, one of them the remembered contact's, unattendedCount
        // gets 2 and countChanges gets 3.
        if (isActive) {

            // the current contact is active (viewing the screen) and it is still available
            unattendedCount.onNext(conversationsByContactId.size - 1)
        } else {
            unattendedCount.onNext(conversationsByContactId.size)
        }

        unattendedCountChanges.onNext(conversationsByContactId.size)
    }

    override fun onEvent(event: Event) {
        // Events are ignored.
        return
    }

    override fun onModeChanged(mode: AppMode) {
    }
}
