/*
 * Watches profile text edits and reacts only after a change. It does nothing while the activity's
 * updating flag is set. When the focused channel-password field carries a boolean array tag, it
 * sets element 0, unless element 1 is already true.
 */
package com.seldezo.ui;

import android.text.Editable;
import android.text.TextWatcher;

class ProfileTextWatcher implements TextWatcher {
	ProfileTextWatcher(ProfileActivity activity) {
		this.activity = activity;
	}

	final ProfileActivity activity;

	@Override
	public void afterTextChanged(Editable text) {
		if (activity.updating) {
			return;
		}
		if ((activity.channelPasswordEdit != null) && activity.channelPasswordEdit.isFocused()) {
			boolean[] state = (boolean[])activity.channelPasswordEdit.getTag();
			// A missing tag, an array shorter than 2, or a true state[1] leaves the flags
			// untouched.
			if ((state != null) && (state.length > 1) && !state[1]) {
				state[0] = true;
			}
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}	
}
