/*
 * Created by DownloadCompletion for contacts of type 0. It sends a ReceiptRequest for the item and
 * gets the outcome in onResult. If the database and user are unchanged, the outcome goes to a
 * ResendRunnable on the background runner. That runnable updates history, the database and the
 * status text.
 */
package com.seldezo.client.core.incoming

import app.history.ImageMessage
import app.history.MessageDatabase
import app.history.MessageItem
import app.roster.Contact
import app.roster.ContactList
import com.seldezo.client.core.ClientCore
import com.seldezo.client.core.ReceiptRequest

internal class ResendRequest(
    private val database: MessageDatabase?,
    private val downloader: ImageDownloader,
    private val userName: String?,
    private val contactList: ContactList,
    private val id: String?,
    private val message: ImageMessage?,
    private val notify: Boolean,
    contact: Contact,
    messageId: String?,
    client: ClientCore,
    timestamp: Long
) : ReceiptRequest(client, contact, 8, 4, messageId, timestamp, notify) {
    override fun onResult(success: Boolean, contact: Contact, item: MessageItem?, text: String?) {
        if (database !== downloader.environment.contactDatabase || userName != downloader.environment.userName) {
            return
        }

        // With a delay of 0, the store updates run on the background runner instead of inside this
        // callback.
        downloader.imageEnvironment.backgroundRunner.submitDelayed(
            ResendRunnable(database, downloader, userName, contactList, contact, message, id, success, notify),
            0
        )
    }
}
