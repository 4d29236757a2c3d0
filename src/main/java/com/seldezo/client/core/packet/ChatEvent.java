/*
 * Event of code 45 for one chat message: type, sender contact, sender name, text and time.
 */
package com.seldezo.client.core.packet;

import app.events.Event;
import app.roster.Contact;
public class ChatEvent extends Event {

	public ChatEvent(int type, Contact sender, String senderName, String payload, long time) {
		super(45);
		this.type2 = type;
		this.contact = sender;
		// The inherited payload field holds the sender name, and text holds the payload argument.
		// The getters check types, so a null name reads as "", while a null contact or text reads
		// as null, as does the channel name.
		this.payload = senderName;
		this.text = payload;
		this.time = time;
	}

	public Contact getContact() {
		return (contact instanceof Contact) ? (Contact)contact : null;
	}

	public String getContactName() {
		return (payload instanceof String) ? (String)payload : "";
	}

	public String getChannelName() {
		return (contact instanceof Contact) ? ((Contact)contact).getName() : null;
	}

	public String getText() {
		return (text instanceof String) ? (String)text : null;
	}

	public long getTime() {
		return time;
	}

	public int getType() {
		return type2;
	}

	private int type2;
	private Object contact;
	private Object text;
	private long time;
}
