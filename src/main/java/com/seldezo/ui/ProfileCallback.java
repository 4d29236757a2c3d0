/*
 * Add-on listener that, on each change, posts a task to the UI runner; the task calls
 * ProfileActivity.onAddOnsChanged for the profile screen this listener was built with.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.addons.AddOnListener;

public final class ProfileCallback implements AddOnListener {
    public final ProfileActivity profile;

    @Override
    public final void onChanged() {
        ProfileActivity profileActivity = this.profile;
        AppGlobals.getUiRunner().post(() -> ProfileActivity.onAddOnsChanged(profileActivity));
    }

    public ProfileCallback(ProfileActivity profileActivity) {
        this.profile = profileActivity;
    }
}
