/*
 * Captures every argument of ClientCore.onOutgoingMessageSent at construction and replays them in
 * one call when run, so the call can be handed to anything that takes a Runnable. All fields are
 * final, so the references passed to the constructor are the ones used later.
 */
package com.seldezo.client.core;

import app.history.AudioMessage;
import app.history.HistoryManager;
import app.roster.User;

public final class DeferredLoadTask implements Runnable {

    public DeferredLoadTask(ClientCore core, AudioMessage account, HistoryManager history, String id, User target, String title, TextMessageRequest callback, boolean force, boolean silent, Callback listener) {
        this.core = core;
        this.account = account;
        this.history = history;
        this.id = id;
        this.target = target;
        this.title = title;
        this.callback = callback;
        this.force = force;
        this.silent = silent;
        this.listener = listener;
    }

    public final ClientCore core;
    public final AudioMessage account;
    public final HistoryManager history;
    public final String id;
    public final User target;
    public final String title;
    public final TextMessageRequest callback;
    public final boolean force;
    public final boolean silent;
    public final Callback listener;

    @Override
    public final void run() {
        // The arguments go in the same order as the constructor takes them.
        core.onOutgoingMessageSent(account, history, id, target, title, callback, force, silent, listener);
    }

}
