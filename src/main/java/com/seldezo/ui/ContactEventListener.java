/*
 * Callback for a changed chat item and for the selection of a queued packet at a list index.
 */
package com.seldezo.ui;

import com.seldezo.client.core.packet.QueuedPacket;

import app.chat.item.ChatItem;

public interface ContactEventListener {
    public void onItemChanged(ChatItem item);

    public void onItemSelected(QueuedPacket packet, int index);
}
