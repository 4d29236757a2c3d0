/*
 * Background task that deletes the selected history items of the owner's contact, then dismisses
 * the ConfirmClearDialog on the UI thread. First, if the contact's last item has type 8 and its id
 * matches one of the selected image messages, that item is discarded from the message store too.
 * The nested runnables carry completion from the history manager to the UI thread.
 */
package com.seldezo.ui

import app.history.ImageMessage
import app.history.MessageItem
import app.session.ObjectArrayList
import app.device.BackgroundTask

class DeleteMessagesTask(
    private val owner: DetailsHistoryController,
    private val contacts: ObjectArrayList,
    private val doneCallback: ConfirmClearDialog
) : BackgroundTask("delete messages") {
    override fun doWork() {
        val client = owner.client
        val messages = client.messages
        val lastItem = messages.getLastItem(owner.contact)
        if (lastItem != null && lastItem.type == 8) {
            val id = lastItem.hid
            // The loop stops at the first match, so discardFor is called at most once.
            run {
                var i = 0
                val count = contacts.size
                while (i < count) {
                    val item = contacts[i] as MessageItem
                    if (item is ImageMessage) {
                        if (item.matchesId(id)) {
                            messages.discardFor(owner.contact, id)
                            break
                        }
                    }
                    i++
                }
            }
        }

        val done = DeleteMessagesDone(doneCallback)
        val historyManager = owner.client.historyManager
        // Without a history manager, completion runs at once, so the dialog is still dismissed.
        historyManager?.deleteMessages(contacts, done) ?: done.run()
    }

    /**
     * Completion callback that posts the dismissal through runOnUiThread.
     */
    protected class DeleteMessagesDone(private val doneCallback: ConfirmClearDialog) : Runnable {
        override fun run() {
            SeldezoBaseApplication.getInstance().runOnUiThread(DeleteMessagesDoneOnUi(doneCallback))
        }

        protected class DeleteMessagesDoneOnUi(
            private val doneCallback: ConfirmClearDialog
        ) : Runnable {
            override fun run() {
                doneCallback.dismiss()
            }
        }
    }
}
