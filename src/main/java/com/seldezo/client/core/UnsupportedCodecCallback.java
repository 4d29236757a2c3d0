/*
 * Kotlin no-argument function that reports an "unsupported codec" user error for the stored
 * contact and JSON message through handleUserError, then returns Unit.
 */
package com.seldezo.client.core;

import app.roster.Contact;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class UnsupportedCodecCallback implements Function0 {
    public final ClientCore client;
    public final Contact contact;
    public final JSONObject message;

    @Override
    public final Object invoke() {
        client.handleUserError(contact, "unsupported codec", message, false, null);
        // Returning Unit.INSTANCE is how a Function0 signals that it returns no value to Kotlin
        // callers.
        return Unit.INSTANCE;
    }

    public UnsupportedCodecCallback(ClientCore client, Contact contact, JSONObject message) {
        this.client = client;
        this.contact = contact;
        this.message = message;
    }
}
