package com.seldezo.client.core;

import com.seldezo.client.core.incoming.MessageEnvironment;

import app.roster.Contact;
import chat.messages.VoiceOutEnd;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Posts a VoiceOutEnd event for the contact, carrying the message's id and end reason. The
 * argument must be an OutgoingVoiceMessage, or the cast throws. Unit is returned to satisfy Function1.
 */
public final class ContactEventForwarder implements Function1 {
    public final MessageEnvironment environment;
    public final Contact contact;

    @Override
    public final Object invoke(Object obj) {
        MessageEnvironment messageEnv = this.environment;
        Contact contact = this.contact;
        OutgoingVoiceMessage message = (OutgoingVoiceMessage) obj;
        messageEnv.getPluginHost().onStreamEnd(new VoiceOutEnd(contact, message.getDuration(), message.getEndReason()));
        return Unit.INSTANCE;
    }

    public ContactEventForwarder(MessageEnvironment messageEnvironment, Contact contact) {
        this.environment = messageEnvironment;
        this.contact = contact;
    }
}
