/*
 * Applies the outcome of a resend request to history and the database. It marks the item as
 * requested on success and updates its retry state on failure. It then reports the status text and
 * clears messages when notify is set. Like the other steps, it does nothing once the environment's
 * database or user has changed.
 */
package com.seldezo.client.core.incoming

import app.history.ImageMessage
import app.history.MessageDatabase
import app.roster.ContactList
import app.roster.Contact
internal class ResendRunnable(
    private val database: MessageDatabase?,
    private val downloader: ImageDownloader,
    private val userName: String?,
    private val contactList: ContactList,
    private val contact: Contact,
    private val message: ImageMessage?,
    private val id: String?,
    private val success: Boolean,
    private val notify: Boolean
) : Runnable {
    override fun run() {
        if (database !== downloader.environment.contactDatabase || userName != downloader.environment.userName) {
            return
        }
        val c = contactList.findContact(contact)
        val entry = downloader.environment.history.findItem(c, id)
        // History changes only if an entry exists and its trustLevel is not 1. The database check
        // below is separate, so one store can be updated while the other is left alone.
        if (entry != null && entry.trustLevel != 1) {
            if (success) {
                downloader.environment.history.markRequested(c, id)
            } else {
                downloader.environment.history.updateRetry(c, id, downloader.environment.isOnline, -1)
            }
        }
        // A message whose transferStatus is 1 keeps its database record unchanged, whatever the
        // result.
        if (database != null && message != null && message.transferStatus != 1) {
            if (success) {
                database.updateMessage(message)
            } else {
                database.updateRetryAndTransfer(message, downloader.environment.isOnline, -1)
            }
        }
        // Both outcomes report under 8 with the item id; only the failure call passes true as its
        // last argument.
        if (success) {
            downloader.environment.updateStatus(8, id, "requested a resend", notify, false)
        } else {
            downloader.environment.updateStatus(8, id, "failed to request a resend", notify, true)
        }
        if (notify) {
            downloader.environment.clearMessages()
        }
    }
}
