/*
 * Runs as the completion step of a DownloadRequest, which ImageDownloader starts on its background
 * runner. It reads the finished request's isDone, errorMessage and isNotFound to decide the
 * outcome. If the contact can no longer be found, or is not valid, the item gets status 1. A
 * completed request is passed on through sendItem. A failed one either starts a ResendRequest or
 * has its retry state updated. Every branch first checks that the environment still has the same
 * database and user as when the download was queued.
 */
package com.seldezo.client.core.incoming

import app.history.ImageMessage
import app.history.MessageDatabase
import app.roster.Contact
import app.roster.ContactList
import app.device.Clock

internal class DownloadCompletion(
    private val database: MessageDatabase?,
    private val downloader: ImageDownloader,
    private val userName: String?,
    private val contactList: ContactList,
    private val contact: Contact,
    private val request: DownloadRequest,
    private val message: ImageMessage?,
    private val name: String?,
    private val id: String?,
    private val notify: Boolean,
    private val small: Boolean
) : Runnable {
    override fun run() {
        // The database is compared by reference, so a different database instance counts as a
        // change even if the user name is the same; in that case nothing is recorded.
        if (database !== downloader.environment.contactDatabase || userName != downloader.environment.userName) {
            return
        }
        val c = contactList.findContact(contact)
        if (c == null || !c.isValid) {
            downloader.environment.markFailed(name, "failed (contact not found)", notify, true)
            // One timestamp is read once and used for both the history and the database update, so
            // the two stores get the same time.
            val baseTime = Clock.getBaseTime()
            downloader.environment.history.updateStatus(contact, id, 1, baseTime)
            if (database != null && message != null) {
                database.updateStatus(message, 1, baseTime)
            }
            if (notify) {
                downloader.environment.clearMessages()
            }
        } else {
            if (request.isDone) {
                downloader.environment.sendItem(c, message, 8, name, id, notify)
            } else {
                downloader.environment.markFailed(name, "failed to download " + (if (small) "small" else "large") + " (" + request.errorMessage + ")", notify, true)
                // When the error was "not found" or the client is offline, no resend is tried; the
                // item's retry state is updated with the current online flag and -1.
                if (!request.isNotFound && downloader.environment.isOnline) {
                    // Contacts of type 0 get an explicit resend request
                    if (c.type == 0) {
                        val client = downloader.imageEnvironment.client2
                        val timeout = Clock.getBaseTime()
                        // The early return skips the clearMessages call below; when notify is set,
                        // ResendRunnable calls clearMessages itself later.
                        ResendRequest(database, downloader, userName, contactList, id, message, notify, c, name, client, timeout).execute(null, null)
                        return
                    }
                    downloader.environment.history.markRequested(c, id)
                    if (database != null && message != null) {
                        database.updateMessage(message)
                    }
                } else {
                    downloader.environment.history.updateRetry(c, id, downloader.environment.isOnline, -1)
                    if (database != null && message != null) {
                        database.updateRetryAndTransfer(message, downloader.environment.isOnline, -1)
                    }
                }
                if (notify) {
                    downloader.environment.clearMessages()
                }
            }
        }
    }
}
