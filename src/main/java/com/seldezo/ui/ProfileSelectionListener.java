/*
 * Maps a spinner position to an image mode and stores it on the profile, but only when the
 * activity's profile is a ChannelInfo. A value of -1 or below from the choices leaves the mode
 * unchanged, and clearing the selection does nothing.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.cache.ChannelInfo;
import com.seldezo.ui.pickers.ChannelImagesChoices;

/* package */ class ProfileSelectionListener implements AdapterView.OnItemSelectedListener {
	final ProfileActivity activity;


	ProfileSelectionListener(ProfileActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (activity.profile instanceof ChannelInfo) {
			int value = ((ChannelImagesChoices)ProfileActivity.imageChoices).valueAt(position);
			if (value > -1) {
				((ChannelInfo)activity.profile).setImageMode(value);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
