/*
 * A runnable that shows the profile activity's category loading state with the localized loading
 * text. It does this only while the activity reports hasDialog(), and otherwise does nothing.
 */
package com.seldezo.ui;

import com.seldezo.platform.App;

public final class ProfileLoadingRunnable implements Runnable {

    public ProfileLoadingRunnable(ProfileActivity activity)
    {
        this.activity = activity;
    }

    public final ProfileActivity activity;

    @Override
    public final void run()
    {
        ProfileActivity activity = this.activity;
        if (!activity.hasDialog()) return;
        activity.showCategoryLoading(
            App.getNetworkFactory().getString("profile_category_loading"));
    }
}
