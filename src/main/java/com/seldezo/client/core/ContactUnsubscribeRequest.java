package com.seldezo.client.core;

import app.roster.Contact;
import app.session.BooleanHolder;
import com.seldezo.platform.ButtonList;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends an unsubscribe request for users and channels.
 */
public class ContactUnsubscribeRequest extends BulkSubscribeRequest {

	// Constructor.
	public ContactUnsubscribeRequest(ClientCore client, List<Contact> contacts_in) {
		super(client);

		// Collect data.
		ArrayList<String> users = new ArrayList<String>();
		ArrayList<String> channels = new ArrayList<String>();
		for (int i = 0; i < contacts_in.size(); i++) {
			Contact contact = contacts_in.get(i);
			// Null entries in the input list are skipped instead of failing the whole request.
			if (contact == null) {
				continue;
			}
			if (contact.isChannel()) {
				channels.add(contact.getName());
			} else {
				users.add(contact.getName());
			}
		}

		// Build a request.
		ButtonList buttons = new ButtonList();
		// One flag is shared by both appendParts calls, so only the very first part written, user
		// or channel, is treated as first.
		BooleanHolder first = new BooleanHolder(true);
		appendParts(users, "users", first, buttons, true);
		appendParts(channels, "channels", first, buttons, true);
		queue = BulkSubscribeRequest.buildMessages("part_unsubscribe", buttons, false);

		sendNext();
	}

	@Override
	protected int getTimeout() {
		return 5000; // 5 seconds
	}

}
