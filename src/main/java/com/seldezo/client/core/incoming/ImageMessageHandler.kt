package com.seldezo.client.core.incoming

import app.history.HistoryManager
import app.history.MessageFactory
import app.roster.ContactList
import chat.messages.ChatMessage
import com.seldezo.platform.AppGlobals

/**
 * Stores an incoming image message. An image kept on servers (tags lists them) becomes the
 * factory's history item, goes into the contact database, and the app's image loader then fetches
 * the small image and the large one into history. An image given only by its address (summary,
 * as a news item carries it) is fetched whole first and handed to the factory with its bytes. A
 * message whose contact isn't in the list, or whose image (by server id) is already stored, is
 * rejected. tag and name are taken in the same places as ImageProcessor's; nothing here reads them.
 */
class ImageMessageHandler(
    environment: MessageEnvironment?,
    private val contacts: ContactList,
    tag: Any?,
    name: String?,
    private val factory: MessageFactory
) : MessageHandler<ChatMessage>(environment) {
    override fun handle(message: ChatMessage, environment: MessageEnvironment): Boolean {
        val contact = message.contact?.let { contacts.findContact(it) } ?: return false
        val database = environment.contactDatabase
        if (database != null && database.findImage(message.subject) != null) {
            return false
        }
        AppGlobals.getCoreSettings().log("Incoming image from $contact")
        val loader = AppGlobals.getImageCache()
        if (message.tags.isNullOrEmpty()) {
            val address = message.summary ?: return false
            loader ?: return false
            loader.loadImage(address) { bytes ->
                // A failed fetch stores nothing.
                if (bytes != null) {
                    database?.saveItem(factory.createMessage(message, bytes))
                    environment.postToMain { environment.refreshUi() }
                }
            }
            return true
        }
        val image = factory.createMessage(message, null)
        database?.saveItem(image)
        // Without a database the current account id stands for the history id, as in the other
        // handlers.
        val historyId = if (database != null) image.id else HistoryManager.currentAccountId()
        // The small image comes first; the large one follows once it is stored.
        loader?.sendImage(message, contact, image, true, historyId, false)
        return true
    }
}
