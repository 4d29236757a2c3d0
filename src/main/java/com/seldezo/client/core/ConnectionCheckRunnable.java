/*
 * Applies a newly arrived message item to its contact, but only while the history it was created
 * for is still the client's active session. If the contact takes the item as its latest voice or
 * text message, a status event is posted through the client. The event carries the contact and the
 * current connection state.
 */
package com.seldezo.client.core;

import app.roster.Contact;
import app.history.HistoryManager;
import app.history.MessageItem;
import com.seldezo.client.core.packet.StatusFilter;

public final class ConnectionCheckRunnable implements Runnable {
    public ConnectionCheckRunnable(ClientCore.ClientListener owner, HistoryManager history, MessageItem item) {
        this.owner = owner;
        this.history = history;
        this.item = item;
    }

    @Override
    public final void run() {
        ClientCore.ClientListener subOwner = this.owner;
        HistoryManager subHistory = this.history;
        MessageItem subItem = this.item;
        // This is a reference comparison, so a history that has been replaced since this runnable
        // was queued is ignored without touching any contact.
        if (subOwner.client.activeSession == subHistory) {
            Contact contact = (Contact) subItem.findContact(subOwner.client.contacts);
            if (contact != null) {
                boolean isText = subItem.isText();
                // The item's kind decides which update runs, so only one of the two is called. The
                // event is posted only when that call returns true.
                if (((!isText) && (contact.updateLastVoiceMessage(subItem))) || ((isText && (contact.updateLastTextMessage(subItem))))) {
                    ClientCore client = subOwner.client;
                    client.postEvent(new StatusFilter(true, contact, false, client.connectionState.getState()));
                }
            }
        }
    }

    public final ClientCore.ClientListener owner;
    public final HistoryManager history;
    public final MessageItem item;
}
