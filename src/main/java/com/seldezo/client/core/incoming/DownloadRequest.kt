/*
 * Downloads one image through the ImageDownloadRequest base class and stores the body that
 * handleBody receives. Each call first checks that the database and user are unchanged and that
 * the contact is still found and valid. If any check fails, it returns false and writes nothing.
 * When success is false, the body is stored as the first image-data variant, a history ChatItem is
 * created if needed, and the message is enqueued on the contact. That branch may also refresh the
 * UI, play a tone, call the plugin or post to the session host. When success is true, the body is
 * stored only as the second variant with transferred status 1.
 */
package com.seldezo.client.core.incoming

import app.history.ImageMessage
import app.history.MessageDatabase
import app.chat.item.ChatItem
import app.roster.ChannelUser
import app.roster.Contact
import app.roster.ContactList
import app.device.Clock
import chat.messages.ChatMessage
import chat.messages.MessageWithText
import chat.messages.OutgoingMessage
import app.session.BooleanHolder
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ImageDownloadRequest

internal class DownloadRequest(
    private val database: MessageDatabase?,
    private val downloader: ImageDownloader,
    private val userName: String?,
    private val contactList: ContactList,
    private val contact: Contact,
    private val name: String?,
    private val notify: Boolean,
    private val timestamp: Long,
    private val message: ImageMessage?,
    private val id: String?,
    private val channelUser: ChannelUser?,
    private val subchannel: String?,
    private val serverId: String?,
    private val parts: Array<String>,
    private val source: String?,
    private val size: Long,
    private val contentType: String?,
    private val chatMessage: ChatMessage?,
    private val small: Boolean,
    client: ClientCore
) : ImageDownloadRequest(client, parts, name, small, true, timestamp) {
    override fun handleBody(success: Boolean, buf: ByteArray): Boolean {
        // Returning here leaves history and database untouched, so a response that arrives after a
        // user or database switch cannot write into the new session.
        if (database !== downloader.environment.contactDatabase || userName != downloader.environment.userName) {
            return false
        }
        val c = contactList.findContact(contact)
        c ?: return false
        if (!c.isValid) {
            return false
        }
        if (!success) {
            downloader.environment.markFailed(name, "downloaded small, downloading large", notify, false)

            // This stays false unless saveImages sets it, so when a history item already exists
            // and saveImages is skipped, the message is still enqueued below.
            val wasDiscarded = BooleanHolder(false)
            // A ChatItem is built only when history has no item for this contact and name, so
            // repeated bodies for the same name do not add duplicates.
            if (downloader.environment.history.findItem(contact, name) == null) {
                val chatItem = ChatItem(
                    8,
                    contact.id,
                    timestamp,
                    true,
                    null,
                    contact.type,
                    contact.name,
                    message?.sender.orEmpty(),
                    id
                )

                chatItem.setAuthor(channelUser)
                chatItem.setSubchannel(subchannel)
                chatItem.setServersAndSessionId(parts, name)
                chatItem.setSource(source)
                chatItem.setTransmitTime(size)
                chatItem.setDeleteTime(Clock.getBaseTime())
                chatItem.setTarget(contact)

                downloader.environment.history.saveImages(chatItem, null, null, wasDiscarded)
            }

            // Copies parts into a new Array<String?> holding the same elements and records
            // transferred status 2 for this branch.
            downloader.environment.history.updateFileTransfer(contact, id, arrayOf<String?>(*parts), name, contentType, 2, 0)
            // The false flag here and the first slot of updateImageData hold this body; the other
            // branch uses true and the second slot.
            downloader.environment.history.saveImageData(c, id, false, buf)
            if (database != null && message != null) {
                database.updateImageData(message, buf, null)
                database.updateTransferred(message, 2)
            }

            if (!wasDiscarded.isEnabled) {
                if (message != null) {
                    val unreadCount = BooleanHolder()
                    // The last argument is true when the contact differs from the one in
                    // preferences, or when the app is not active. enqueue reports through
                    // unreadCount whether to play the alert tone, and through its result whether
                    // to refresh the UI.
                    val b = c.enqueue(message, unreadCount, !c.isSameContact(downloader.environment.preferences.contact) || !downloader.environment.isAppActive)
                    if (b) {
                        downloader.environment.refreshUi()
                    }
                    if (unreadCount.isEnabled) {
                        downloader.environment.playAlertTone()
                    }
                }
                // The plugin and session-host steps run only when notify is false and the item was
                // not discarded.
                if (!notify) {
                    // The plugin is called only for an unrestricted environment and a contact
                    // without voice; a null pluginHost skips it.
                    if (downloader.environment.isUnrestricted && !c.hasVoice()) {
                        val plugin = downloader.environment.pluginHost
                        if (plugin != null) {
                            plugin.onMessageReceived(OutgoingMessage(c, message))
                        }
                    }
                    if (chatMessage != null) {
                        val chatMessage1 = chatMessage
                        val messageWithText = MessageWithText(chatMessage1, id, 148)
                        downloader.environment.sessionHost.post(messageWithText)
                    }
                }
            }
        } else {
            // This branch does not create a history item or enqueue the message; it only stores
            // the body and sets transferred status 1.
            downloader.environment.markFailed(name, "downloaded large", notify, false)
            downloader.environment.history.saveImageData(c, id, true, buf)
            downloader.environment.history.updateTransferred(c, id, 1)
            if (database != null && message != null) {
                database.updateImageData(message, null, buf)
                database.updateTransferred(message, 1)
            }
        }
        return true
    }
}
