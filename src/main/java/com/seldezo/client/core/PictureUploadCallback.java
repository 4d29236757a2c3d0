/*
 * Continues an image send once the image file has been read. Both callbacks act only while the
 * captured history session is still the client's active session and the username still equals the
 * client's channel name; otherwise the result is dropped. A cancelled read is handed to
 * ReadFileFailedTask. A saved read does one of three things: it marks the message failed, uploads
 * the bytes, or records retry state when the client is offline.
 */
package com.seldezo.client.core;

import app.history.EmptyImageCallback;
import app.history.HistoryManager;
import app.history.ImageMessage;
import app.roster.Contact;
import app.device.Clock;

class PictureUploadCallback extends EmptyImageCallback {

    PictureUploadCallback(
            ClientCore client,
            HistoryManager session,
            String username,
            Contact contact,
            String channel,
            boolean isSmall,
            ImageMessage message,
            String[] tags) {
        this.client = client;
        this.session = session;
        this.username = username;
        this.contact = contact;
        this.channel = channel;
        this.isSmall = isSmall;
        this.message = message;
        this.tags = tags;
    }

    /**
     * Everything needed to resume the send is captured at construction, because these callbacks
     * run after the read completes.
     */
    final ClientCore client;

    final HistoryManager session;
    final String username;
    final Contact contact;
    final String channel;
    final boolean isSmall;
    final ImageMessage message;
    final String[] tags;

    @Override
    public void onCancelled(String url, boolean cancelled) {
        if (session == client.activeSession && username.equals(client.getChannelName())) {
            client.runWhenReady(new ReadFileFailedTask(this, session, username, channel, isSmall, contact, message));
        }
    }

    @Override
    public void onSaved(String url, byte[] body, boolean cancelled, String error) {
        if (session == client.activeSession && username.equals(client.getChannelName())) {
            Contact c = client.contacts.find(contact);
            // If the contact is gone or no longer valid, the message gets status 1 with the
            // current base time in both the message sink and the history, and the client is reset.
            if (c == null || !c.isValid()) {
                client.reportDebugLog(channel, "failed (contact not found)", true, true);
                long time = Clock.getBaseTime();
                client.messageSink.updateStatus(client.messageSink.findContactFor(message), message.getId(), 1, time);
                session.updateStatus(message, 1, time);
                client.notifyReset();
                return;
            }

            if (client.isOnline()) {
                client.reportDebugLog(channel, isSmall ? "read small, uploading small" : "read large, uploading large", true, false);
                // Small images are uploaded with the content type only; large ones go to the small
                // upload's servers (tags) under its id (the message's source).
                ImageUploadRequest uploader = isSmall ?
                        new ImageUploadRequest(client, body, "image/jpeg")
                        :
                        new ImageUploadRequest(client, body, "image/jpeg", tags, message.getSource());


                uploader.execute(client.scheduler, new ImageUploadTask(this, session, username, contact, uploader, channel, isSmall, message));

            } else {
                // When offline nothing is uploaded: the message's retry and transfer fields are
                // set to false and -1 in both the message sink and the history.
                client.messageSink.tryUpdateStatus(contact, message.getId(), false, -1);
                session.updateRetryAndTransfer(message, false, -1);
            }
        }
    }
}
