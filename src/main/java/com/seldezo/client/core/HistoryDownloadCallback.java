/*
 * Handles the completion of one history download in a batch that shares a Counter. A failed
 * download marks its item in the history. Every completion, success or failure, increments the
 * shared count, and the completion that brings the count to expectedCount posts a ChannelJoin
 * event for the channel. The TaskQueue is told the job finished in all cases.
 */
package com.seldezo.client.core;

import app.history.HistoryManager;
import app.history.MessageItem;
import app.history.MessageRecord;
import app.history.TaskQueue;
import app.history.UploadCallback;
import app.roster.Contact;
import app.session.Counter;
import com.seldezo.client.core.packet.ChannelJoin;
import com.seldezo.platform.AppGlobals;

public final class HistoryDownloadCallback implements UploadCallback {

    public final ClientCore core;
    public final HistoryManager history;
    public final Contact channel;
    public final MessageRecord options;
    public final Counter counter;
    public final int expectedCount;
    public final boolean notify;
    public final TaskQueue callback;

    public HistoryDownloadCallback(ClientCore core, HistoryManager history, Contact channel, MessageRecord options,
        Counter counter, int expectedCount, boolean notify, TaskQueue callback) {
        this.core = core;
        this.history = history;
        this.channel = channel;
        this.options = options;
        this.counter = counter;
        this.expectedCount = expectedCount;
        this.notify = notify;
        this.callback = callback;
    }

    @Override
    public final void onComplete(boolean success, MessageRecord messageRecord) {

        ClientCore core = this.core;
        HistoryManager history = this.history;
        Contact channel = this.channel;
        MessageRecord options = this.options;
        Counter counter = this.counter;
        int expectedCount = this.expectedCount;
        boolean notify = this.notify;
        TaskQueue callback = this.callback;

        if (!success && history != null) {
            // The item is found from the channel and the recording id in options. The
            // messageRecord passed in is only logged.
            long recordId = options.getRecordingId();
            MessageItem item = history.findItemByRef(
                    MessageItem.buildKey(channel, recordId)
            );

            if (item != null) {
                // Mark the item whose download failed
                history.updateTransferred(item, 3);
            }

        }

        AppGlobals.getDiagnostics().log(
                "History download for " + channel + "; " + messageRecord
                        + " finished downloading with success = " + success
        );

        int downloaded;
        // Other callbacks of the batch share this counter, so the increment and the read happen
        // under its lock. Each completion sees a distinct value, and at most one sees
        // expectedCount.
        synchronized (counter) {
            counter.increment();
            downloaded = counter.getValue();
        }

        // The test is equality, not greater-or-equal, so the event posts once. With expectedCount
        // 3 and a counter starting at 0, the third completion posts it and a fourth would not.
        if (downloaded == expectedCount) {
            AppGlobals.getDiagnostics().log("History download finished for " + channel);
            ChannelJoin evt = new ChannelJoin(
                    channel.getId(),
                    3,
                    notify
            );
            core.postEvent(evt);
        }

        // Runs after the failure marking and the event, whatever the outcome.
        callback.onJobFinished();
    }
}
