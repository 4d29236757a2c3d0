package com.seldezo.ui;

import app.invite.InviteLinks;
import app.session.ObjectList2;

/**
 * Receives the invite link made for the looked-up users and sends the invitations on the UI
 * thread.
 */
final class AddUserLookupCallback implements InviteLinks.LinkCallback {

	private final AddUserLookupListener listener;
	private final String to;
	private final ObjectList2 emails;
	private final ObjectList2 phones;

	AddUserLookupCallback(AddUserLookupListener listener, String to, ObjectList2 emails, ObjectList2 phones) {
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
