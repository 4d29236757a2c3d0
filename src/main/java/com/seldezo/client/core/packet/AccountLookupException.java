package com.seldezo.client.core.packet;

import app.events.Event;
import app.session.ObjectList2;

/**
 * Extends Event, not an exception type; it carries event code 113 and the given list.
 */
public class AccountLookupException extends Event {

    public AccountLookupException(ObjectList2 account) {
    	super(113);
        this.account = account;
    }

    public ObjectList2 getAccount() { return account; }

    private ObjectList2 account;
}
