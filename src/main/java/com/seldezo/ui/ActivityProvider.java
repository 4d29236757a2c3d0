package com.seldezo.ui;

import android.app.Activity;

/**
 * Adapts a SeldezoActivity to SendLocationCallback by returning the same activity.
 */
public final class ActivityProvider implements ListViews.SendLocationCallback {
    public ActivityProvider(SeldezoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Activity getActivity() {
        SeldezoActivity activity = this.activity;
        return activity;
    }

    public final SeldezoActivity activity;
}
