/*
 * Records that a picture file could not be read from disk, provided the history manager is still
 * the client's active session and the contact id matches the channel name. It logs whether the
 * small or the large file failed and stamps status 5 with the current base time in both the
 * message sink and the history manager. It then calls notifyReset.
 */
package com.seldezo.client.core;

import app.roster.Contact;
import app.history.HistoryManager;
import app.history.ImageMessage;
import app.device.Clock;

public final class ReadFileFailedTask implements Runnable {
    public final PictureUploadCallback owner;
    public final HistoryManager connection;
    public final String contactId;
    public final String path;
    public final boolean isSmall;
    public final Contact contact;
    public final ImageMessage message;

    @Override
    public final void run() {
        PictureUploadCallback owner = this.owner;
        HistoryManager connection = this.connection;
        String contactId = this.contactId;
        String path = this.path;
        boolean isSmall = this.isSmall;
        Contact contact = this.contact;
        ImageMessage message = this.message;
        // A task from an earlier session or another channel is dropped with no effect.
        if (connection == owner.client.activeSession && contactId.equals(owner.client.getChannelName())) {
            owner.client.reportDebugLog(path, (isSmall ? "failed to read small from disk" : "failed to read large from disk"), true, true);
            // One timestamp keeps the sink and the history entry in step.
            long now = Clock.getBaseTime();
            owner.client.messageSink.updateStatus(contact, message.getId(), 5, now);
            connection.updateStatus(message, 5, now);
            owner.client.notifyReset();
        }
    }

    public ReadFileFailedTask(PictureUploadCallback owner, HistoryManager connection, String contactId, String path, boolean isSmall, Contact contact, ImageMessage message) {
        this.owner = owner;
        this.connection = connection;
        this.contactId = contactId;
        this.path = path;
        this.isSmall = isSmall;
        this.contact = contact;
        this.message = message;
    }
}
