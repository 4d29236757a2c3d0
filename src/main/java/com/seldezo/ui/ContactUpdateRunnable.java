/*
 * Runnable that, when run, passes the stored contact to the client core's updateContact, so the
 * update can be posted to run later.
 */
package com.seldezo.ui;

import app.roster.Contact;

import com.seldezo.client.core.ClientCore;

public final class ContactUpdateRunnable implements Runnable
{
	/**
	 * The runnable implementation
	 */
	@Override
	public final void run()
	{
		this.contacts.updateContact(this.contact);
	}
	
	public ContactUpdateRunnable(ClientCore contacts, Contact contact)
	{
		this.contacts = contacts;
		this.contact = contact;
	}
	
	public final ClientCore contacts;
	public final Contact contact;
}
