package com.seldezo.client.core;

import com.seldezo.client.accounts.BaseAccount;
/**
 * Hands one batch of audio packets for an account to the core. The packet arrays are stored and
 * passed on without copying, so callers must not reuse them.
 */
public final class DeliverChunksRunnable implements Runnable {
    public DeliverChunksRunnable(ClientCore.PacketCallback callback, BaseAccount account, byte[][] packets, long packetId) {
        this.owner = callback;
        this.channel = account;
        this.chunks = packets;
        this.id = packetId;
    }

    @Override
    public final void run() {
        this.owner.core.deliverAudioPacket(this.channel, this.chunks, this.id);
    }

    public final ClientCore.PacketCallback owner;
    public final BaseAccount channel;
    public final byte[][] chunks;
    public final long id;
}
