package com.seldezo.ui;

import android.app.Activity;
import android.view.View;

import app.roster.Contact;
import app.roster.ChannelWithSettings;

public final class OpenProfileClickListener implements View.OnClickListener {

    public OpenProfileClickListener(ContactRowPresenter owner) {
        this.owner = owner;
    }

    public final ContactRowPresenter owner;

    @Override
	public void onClick(View v) {
        ContactRow owner = this.owner;
        Object tag = v.getTag();
		// The tag must be an Object[] holding the contact and its parent channel. Any other tag,
		// or fewer than two entries, is ignored.
		if (!(tag instanceof Object[])) {
			return;
		}

		Object[] args = (Object[])tag;
		if (args.length <= 1) {
			return;
		}

		Contact contact = (Contact)args[0];
		ChannelWithSettings parent = (ChannelWithSettings)args[1];
		Activity activity = ListViews.getActivity(v);
		if (activity != null) {
			// In the channel users and talk screen modes, the channel profile opens when a parent
			// channel is set. In all other cases the contact profile opens.
			if ((owner.viewMode == ContactRow.ContactViewMode.CHANNEL_USERS || owner.viewMode == ContactRow.ContactViewMode.TALK_SCREEN) && (parent != null)) {
				MainActivity.openChannelProfile(activity, contact.getName(), parent.getName());
			} else {
				MainActivity.openContactProfile(activity, contact);
			}
		}
	}
}
