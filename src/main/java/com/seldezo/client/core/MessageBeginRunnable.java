package com.seldezo.client.core;

import com.seldezo.platform.TimerManager;

/**
 * Moves beginMessage onto an async timer task, so run() returns before the message begins.
 */
public final class MessageBeginRunnable implements Runnable {
    public MessageBeginRunnable(OutgoingVoiceMessage outgoingMessage2, ConnectRequest connectRequest) {
        this.session = outgoingMessage2;
        this.message = connectRequest;
    }

    @Override
    public final void run() {
        OutgoingVoiceMessage session = this.session;
        ConnectRequest message = this.message;
        TimerManager.getInstance().execute(() -> session.onTaskFinished(message), "async message begin");
    }

    public final OutgoingVoiceMessage session;
    public final ConnectRequest message;
}
