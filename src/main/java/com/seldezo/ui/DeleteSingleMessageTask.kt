/*
 * Background task that deletes one contact's whole history, then dismisses a dialog through
 * DismissDialogHandler on the UI thread. If the contact's last item has type 8, it is discarded
 * first, with no id check against other items.
 */
package com.seldezo.ui

import app.roster.Contact
import app.device.BackgroundTask

class DeleteSingleMessageTask(
    private val owner: DetailsHistoryController,
    private val message: Contact,
    private val doneCallback: DismissDialogHandler
) : BackgroundTask("delete messages") {
    override fun doWork() {
        val messages = owner.client.messages
        val lastItem = messages.getLastItem(message)
        if (lastItem != null && lastItem.type == 8) {
            val id = lastItem.hid
            messages.discardFor(message, id)
        }

        val done = DeleteSingleMessageDone(doneCallback)
        val historyManager = owner.client.historyManager
        // With no history manager, completion runs at once so the dismissal still happens.
        historyManager?.deleteContactHistory(message, done) ?: done.run()
    }

    /**
     * Passed to deleteContactHistory as its completion; forwards the dismissal to the UI thread.
     */
    protected class DeleteSingleMessageDone(
        private val doneCallback: DismissDialogHandler
    ) : Runnable {
        override fun run() {
            SeldezoBaseApplication.getInstance().runOnUiThread(DeleteSingleMessageDoneOnUi(doneCallback))
        }

        protected class DeleteSingleMessageDoneOnUi(
            private val doneCallback: DismissDialogHandler
        ) : Runnable {
            override fun run() {
                doneCallback.dismiss()
            }
        }
    }
}
