/*
 * Runnable that, when run, schedules updateAddOns on the profile activity's UI thread.
 */
package com.seldezo.ui;

public final class ProfileRunnable implements Runnable {
    public final ProfileActivity profile;

    @Override
    public final void run() {
        ProfileActivity profileActivity = this.profile;
        profileActivity.runOnUiThread(() -> profileActivity.updateAddOns());
    }

    public ProfileRunnable(ProfileActivity profileActivity) {
        this.profile = profileActivity;
    }
}
