/*
 * Invitation-sending callbacks for the add-user screen. Start and failure events post runnables
 * onto the activity's UI thread. Once the recipient, contacts and channels are ready, an invite
 * link is built and handed to a lookup callback that carries them.
 */
package com.seldezo.ui;

import com.seldezo.client.core.InvitationSender;
import com.seldezo.platform.environment.AppEnvironment;

import app.invite.InviteLinks;
import app.session.ObjectArrayList;

class AddUserLookupListener extends InvitationSender {

	AddUserLookupListener(AddUserActivity activity) {
		this.activity = activity;
	}

	final AddUserActivity activity;

	@Override
	public void onSendStarted() {
		activity.runOnUiThread(new ShowInvitingProgressRunnable(this));
	}
	
	@Override
	public void onInvitationFailed() {
		activity.runOnUiThread(new InviteErrorRunnable(this));
	}

	@Override
	public void onInvitationsReady(String to, ObjectArrayList contacts, ObjectArrayList channels) {
		// The key is looked up by resource name at runtime, so without a google_api_key string
		// resource getIdentifier returns 0 and getString throws.
		String apiKey = activity.getString(activity.getResources().getIdentifier("google_api_key", "string", activity.getPackageName()));
		// The invite link is created for the profile of the account that is currently signed in.
		new InviteLinks(new AppEnvironment(activity.getPackageName()), apiKey).
			createInviteLink(to, InviteLinks.InviteType.USER,
					new AddUserLookupCallback(this, to, contacts, channels),
				SeldezoClientHelper.getClient().getSelfProfile().getRecord());
	}

}
