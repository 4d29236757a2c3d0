/*
 * Callback that runs when an outgoing voice message event arrives and asks the client to reset its
 * notifications, but only when the event belongs to the active channel. The client's active
 * session must be this same history manager, compared by reference, and the channel name must
 * equal the stored username. In every case the callback returns Unit.
 */
package com.seldezo.client.core;

import app.history.HistoryManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResetHandler implements Function1 {
    public final String username;

    public final PacketListener session;

    public final HistoryManager channel;

    public ResetHandler(PacketListener session, HistoryManager channel, String username) {
        this.session = session;
        this.channel = channel;
        this.username = username;
    }

    @Override
    public final Object invoke(Object obj) {
        PacketListener session = this.session;
        HistoryManager channel = this.channel;
        String username = this.username;
        // The argument must be an OutgoingVoiceMessage, or the cast throws.
        OutgoingVoiceMessage message = (OutgoingVoiceMessage) obj;
        // Both conditions must hold; a matching name on a different session does not trigger the
        // reset.
        if (channel == session.client.activeSession && username.equals(session.client.getChannelName())) {
            session.client.notifyReset();
        }
        return Unit.INSTANCE;
    }
}
