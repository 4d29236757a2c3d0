/*
 * Gates delivery of history packets to the client. A packet is accepted, and later handed on, only
 * while its HistoryManager is still the client's active session and the stored user equals the
 * client's current channel name. Delivery schedules a DiskReadTask carrying the stored channel,
 * subchannel and handler through runWhenReady.
 */
package com.seldezo.client.core;

import app.history.AbstractItem;
import app.history.HistoryManager;
import app.history.QueuedMessage;
import app.history.SendListener;
import app.roster.Contact;

import java.util.List;

class PacketListener implements SendListener {
    final String user;
    final Contact channel;
    final String subchannel;
    final QueuedMessage handler;
    final HistoryManager owner;
    final ClientCore client;

    /**
     * user must be non-null, since both accept and deliver call equals on it.
     */
    PacketListener(ClientCore client, HistoryManager owner, String user,
            Contact channel, String subchannel, QueuedMessage handler)
    {
        this.client = client;
        this.owner = owner;
        this.user = user;
        this.channel = channel;
        this.subchannel = subchannel;
        this.handler = handler;
    }

    @Override
    public boolean accept(AbstractItem item) {
        return (owner == client.activeSession) && user.equals(client.getChannelName());
    }

    @Override
    public void deliver(AbstractItem item, byte[] packet, int ptype, List<byte[]> segments) {
        // The check from accept is repeated here, so a packet is dropped if the active session or
        // the channel name changed after it was accepted.
        if ((owner == client.activeSession) && user.equals(client.getChannelName()))
            client.runWhenReady(new DiskReadTask(this, owner, user, channel,
        segments, subchannel, handler, packet, ptype));
    }

}
