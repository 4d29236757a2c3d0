/*
 * Applies the outcome of an image upload, but only while the HistoryManager it was built with is
 * still the active session and the client's channel name still matches. On success it records
 * servers and media id in both the message sink and the history and dispatches the message; after
 * the small copy it also sends the image to the contact and requests the large copy through a new
 * callback. On failure it logs, resets the large copy's upload info for a "bad id" error and marks
 * the message for retry in both stores. If the contact is gone or unavailable, both stores set
 * status 1.
 */
package com.seldezo.client.core;

import app.device.Clock;
import app.history.HistoryManager;
import app.history.ImageMessage;
import app.roster.Contact;

import com.seldezo.client.accounts.AccountDisplayName;

public final class ImageUploadTask implements Runnable {

    public final PictureUploadCallback client;
    public final HistoryManager sender;
    public final String channelId;
    public final Contact contact;

    public final ImageUploadRequest upload;
    public final String requestId;
    public final boolean small;

    public final ImageMessage message;

    public ImageUploadTask(PictureUploadCallback client, HistoryManager sender, String channel, Contact contact, ImageUploadRequest upload, String requestId, boolean small, ImageMessage message) {
        this.client = client;
        this.sender = sender;
        this.channelId = channel;
        this.contact = contact;
        this.upload = upload;
        this.requestId = requestId;
        this.small = small;
        this.message = message;
    }

    @Override
    public final void run() {
        // Check if the current session is the same.
        PictureUploadCallback client = this.client;
        HistoryManager sender = this.sender;
        String channelId = this.channelId;
        Contact contact = this.contact;
        ImageUploadRequest upload = this.upload;
        String text = this.requestId;
        boolean uploadSmall = this.small;
        ImageMessage msg = this.message;
        // When either check fails nothing happens, so results that arrive after a session or
        // channel change are dropped.
        if ((sender == client.client.activeSession) && channelId.equals(client.client.getChannelName())) {
            // Rediscover the contact.
            Contact c = client.client.contacts.findContact(contact);
            // The contact is looked up again in the current roster, and only an available one gets
            // the result.
            if ((c != null) && c.isAvailable()) {
                if (upload.isUploaded()) {
                    // The picture was uploaded.
                    client.client.reportDebugLog(text, uploadSmall ? "uploaded small" : "uploaded large", true, false);
                    // The small copy takes its servers and id from the upload itself, while the
                    // large copy reuses those already stored on the message.
                    String[] servers;
                    String mediaId;
                    if (uploadSmall) {
                        servers = upload.getServers();
                        mediaId = upload.getUploadId();
                    }
                    else {
                        servers = msg.getParts();
                        mediaId = msg.getSource();
                    }
                    // Update the history.
                    client.client.messageSink.updateFileTransfer(contact, msg.getId(), servers, mediaId, "image/jpeg", uploadSmall ? 2 : 1, 0);
                    // The history gets the same values as the sink: 2 after the small copy and 1
                    // after the large one, so both views agree.
                    sender.updateImageUpload(msg, servers, mediaId, "image/jpeg", uploadSmall ? 2 : 1, 0);
                    ClientCore.dispatchEvent(client.client, msg);
                    // Once the small copy is up, the contact gets the image under the upload's id and servers.
                    if (uploadSmall) {
                        // The new request is addressed to the freshly found contact c, not the
                        // stored one.
                        ClientCore core = client.client;
                        SendImageRequest request = new SendImageRequest(core, c, servers, mediaId, core.getOwnUsername(), Clock.getBaseTime(),
                                msg.getTimestamp(), "image/jpeg", null, false, null, null, new AccountDisplayName(core.getAccount(), core.contacts));
                        // In the callback passed to execute, the history status becomes 2 when the
                        // image was sent and 1 otherwise.
                        request.execute(null, () -> sender.updateStatus(msg, request.isImageSent() ? 2 : 1, Clock.getBaseTime()));
                        // Then the large copy goes up under the same id to the same servers, where the contact's gallery asks for it.
                        sender.requestImage(msg, new PictureUploadCallback(core, sender, channelId, contact, text, false, msg, servers), true, true);
                    }
                }
                else {
                    String error = upload.getErrorMessage();
                    client.client.reportDebugLog(text, uploadSmall ? ("failed to upload small (" + error + ")") : ("failed to upload large (" + error + ")"), true, true);
                    // If the server rejected the ID of a large picture, clear its upload info.
                    boolean retry = "bad id".equals(error);
                    // Only a large copy is reset to 0, keeping its stored parts, source and
                    // status; a "bad id" on the small copy goes straight to the retry step below.
                    if (retry && !uploadSmall) {
                        client.client.messageSink.updateFileTransfer(contact, msg.getId(), msg.getParts(), msg.getSource(), "image/jpeg", 0, msg.getStatus());
                        sender.updateImageUpload(msg, msg.getParts(), msg.getSource(), "image/jpeg", 0, msg.getStatus());
                    }
                    // Both stores get the same online flag and -1, and notifyReset runs after
                    // them.
                    client.client.messageSink.tryUpdateStatus(contact, msg.getId(), client.client.isOnline(), -1);
                    sender.updateRetryAndTransfer(msg, client.client.isOnline(), -1);
                    client.client.notifyReset();
                }
            }
            else {
                client.client.reportDebugLog(text, "failed (contact not found)", true, true);
                // One timestamp is shared so the sink and the history record the same time; the
                // sink's contact is found from the message, since the stored one was not found.
                long time = Clock.getBaseTime();
                client.client.messageSink.updateStatus(client.client.messageSink.findContactFor(msg), msg.getId(), 1, time);
                sender.updateStatus(msg, 1, time);
                client.client.notifyReset();
            }
        }
    }

}
