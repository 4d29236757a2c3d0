/*
 * Applies the spinner's chosen text permission to the profile, and only when the profile is a
 * ChannelInfo.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.cache.ChannelInfo;
import com.seldezo.ui.pickers.ChannelTextsChoices;

class ProfileSpinnerListener implements android.widget.AdapterView.OnItemSelectedListener  {

	final ProfileActivity activity;

	ProfileSpinnerListener(ProfileActivity owner) {
		activity = owner;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
        if (activity.profile instanceof ChannelInfo) {
        	// Maps the spinner position to a permission through the shared textPermissions
        	// choices; -1 or lower is skipped, leaving the current permission unchanged.
        	int permission = ((ChannelTextsChoices)ProfileActivity.textPermissions).valueAt(position);
        	if (permission <= -1) {
        		return;
        	}
        	((ChannelInfo)activity.profile).setTextPermission(permission);
        }
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
