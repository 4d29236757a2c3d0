package com.seldezo.client.core;

import app.roster.Contact;

/**
 * The UI hook told when a contact is selected from outside the contact list (the channel knob).
 */
public interface ContactSelectionListener {
	void onContactSelected(Contact contact);
}
