package com.seldezo.ui;

import app.invite.InviteLinks;
import app.session.ObjectArrayList;

/**
 * Receives the invite link made for the looked-up users and sends the invitations on the UI
 * thread.
 */
final class AddUserLookupCallback implements InviteLinks.LinkCallback {

	private final AddUserLookupListener listener;
	private final String to;
	private final ObjectArrayList emails;
	private final ObjectArrayList phones;

	AddUserLookupCallback(AddUserLookupListener listener, String to, ObjectArrayList emails, ObjectArrayList phones) {
		this.listener = listener;
		this.to = to;
		this.emails = emails;
		this.phones = phones;
	}

	@Override
	public void onLink(String link) {
		listener.activity.runOnUiThread(new AddUserRunnable(listener, to, emails, phones, link));
	}
}
