/*
 * Event built with code 113 that carries one ObjectArrayList; the constructor stores it and
 * getAccount returns that same reference.
 */
package com.seldezo.client.core.packet;

import app.events.Event;
import app.session.ObjectArrayList;

public class AccountLookupException extends Event {

    public AccountLookupException(ObjectArrayList account) {
    	super(113);
        this.account = account;
    }

    public ObjectArrayList getAccount() { return account; }

    private ObjectArrayList account;
}
