/*
 * Session timer listener that, when it fires, schedules core.onRemoveTimedOut(target, contact)
 * through runWhenReady. onTimer passes this task and the time to EventDispatcher.dispatch, and
 * handleTimer does the work with the stored client, target and contact.
 */
package com.seldezo.client.core;

import app.roster.Contact;
import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

public final class ContactSendTask implements Session.Listener {
    public final ClientCore client;
    public final String target;
    public final Contact contact;

    @Override
    public final void handleTimer(long time) {
        ClientCore core = this.client;
        String target = this.target;
        Contact contact = this.contact;
        core.runWhenReady(() -> core.onRemoveTimedOut(target, contact));
    }

    public ContactSendTask(ClientCore client, String target, Contact contact) {
        this.client = client;
        this.target = target;
        this.contact = contact;
    }

    @Override
    public void onTimer(long time) {
        EventDispatcher.dispatch(this, time);
    }
}
