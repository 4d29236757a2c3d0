/*
 * Queued packet of priority 1 for a contact request, stamped with the time the caller passes in. A
 * null contact name is rejected.
 */
package com.seldezo.client.core.packet;

public class ContactRequest extends QueuedPacket {

	public ContactRequest(String contact, long time) {
		super(1, time);
		if (contact == null) {
			throw new IllegalArgumentException("Contact name can't be null");
		}
		this.contact = contact;
	}

	public String getContact() {
		return contact;
	}

	@Override
	public String getKey() {
		// Builds the key from "user\n" plus the contact name. equals compares only the contact, so
		// two requests for the same contact at different times are equal.
		return new StringBuilder("user\n").append(contact == null ? "" : contact).toString();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ContactRequest) && contact.equals(((ContactRequest)obj).contact);
	}

	@Override
	public String toString() {
		return new StringBuilder("Contact request from ").append(contact).toString();
	}
	
	private String contact;
}
