/*
 * Kotlin callback that takes a SessionVerification and schedules a ChannelUpdateRunnable for it
 * through client.runWhenReady, returning Unit. Any other argument type fails the cast with a
 * ClassCastException.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.analytics.SessionVerification;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ContactUpdateHandler implements Function1 {
    public final ClientCore client;

    @Override
    public final Object invoke(Object argument) {
        ClientCore client = this.client;
        SessionVerification verification = (SessionVerification) argument;
        client.runWhenReady(new ChannelUpdateRunnable(verification, client));
        return Unit.INSTANCE;
    }

    public ContactUpdateHandler(ClientCore client) {
        this.client = client;
    }
}
