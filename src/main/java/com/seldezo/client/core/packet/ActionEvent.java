/*
 * Event of code 49 pairing a message direction, in or out, with the id of the item it concerns;
 * both fields are final.
 */
package com.seldezo.client.core.packet;

import app.events.Event;

public class ActionEvent extends Event {

    public ActionEvent(MessageAction action, long itemID) {
        super(49);
        this.action = action;
        this.id = itemID;
    }

    public enum MessageAction {
        ACTION_MESSAGE_IN,
        ACTION_MESSAGE_OUT,
    }

    public final MessageAction action;
    public final long id;
}
