/*
 * Applies the outcome of one notify attempt, but only while the history manager it was built for
 * is still the core's active session and the contact id still matches the channel name; otherwise
 * it does nothing. On success it reports the event and stamps status 3 with the current base time
 * in both the message sink and the history manager. On failure it reports the event, then either
 * updates retry state or marks the inbox full, and it may queue the message again. If the contact
 * is missing or invalid, status 1 is recorded instead.
 */
package com.seldezo.client.core;

import app.roster.Contact;
import app.history.HistoryManager;
import app.history.MessageItem;
import app.device.Clock;

public final class NotifyResultTask implements Runnable {
    public final ClientCore.NotifyCallback owner;
    public final HistoryManager connection;
    public final String contactId;
    public final MessageItem message;
    public final Contact contact;
    public final boolean success;
    public final String reason;

    @Override
    public final void run() {
        ClientCore.NotifyCallback owner = this.owner;
        HistoryManager connection = this.connection;
        String contactId = this.contactId;
        MessageItem message = this.message;
        Contact contact = this.contact;
        boolean success = this.success;
        String reason = this.reason;
        // This is an identity comparison, so a different session object makes the task a no-op.
        if (connection == owner.core.activeSession && contactId.equals(owner.core.getChannelName())) {
            int type = message.getType();
            String id = message.getId();
            String name;
            // Type 8 messages are reported by display name, all others by id.
            if (type == 8) {
                name = message.getDisplayName();
            } else {
                name = id;
            }
            Contact targetContact = owner.core.contacts.find(contact);
            if (targetContact != null && targetContact.isValid()) {
                if (success) {
                    owner.core.reportMessageEvent(message.getType(), name, "notified", true, false);
                    long now = Clock.getBaseTime();
                    owner.core.messageSink.updateStatus(targetContact, id, 3, now);
                    connection.updateStatus(message, 3, now);
                } else {
                    owner.core.reportMessageEvent(message.getType(), name, "failed to notify", true, true);
                    // A null reason counts as not "inbox full".
                    boolean inboxFull = (reason == null ? "" : reason).equals("inbox full");
                    if (!inboxFull) {
                        owner.core.messageSink.updateStatus(targetContact, id, owner.core.isResendEnabled());
                        connection.updateRetry(message, owner.core.isResendEnabled());
                    } else {
                        targetContact.markInboxFull();
                    }
                    // With resend enabled, the message is queued on the contact again when the
                    // inbox was full or the contact already has queued messages.
                    if (owner.core.isResendEnabled() && (inboxFull || targetContact.hasQueuedMessages())) {
                        targetContact.addItem(message);
                    }
                }
            } else {
                owner.core.reportMessageEvent(message.getType(), name, "failed (contact not found)", true, true);
                long now = Clock.getBaseTime();
                // The sink receives the original contact, not the looked-up one, since the lookup
                // failed.
                owner.core.messageSink.updateStatus(contact, id, 1, now);
                connection.updateStatus(message, 1, now);
            }
        }
    }

    public NotifyResultTask(ClientCore.NotifyCallback owner, HistoryManager connection, String contactId, MessageItem message, Contact contact, boolean success, String reason) {
        this.owner = owner;
        this.connection = connection;
        this.contactId = contactId;
        this.message = message;
        this.contact = contact;
        this.success = success;
        this.reason = reason;
    }
}
