/*
 * Adapts a SeldezoActivity to ListViews.SendLocationCallback, answering getActivity with the
 * activity it was built with.
 */
package com.seldezo.ui;

import android.app.Activity;

public final class SeldezoActivityProvider implements ListViews.SendLocationCallback {
    public final SeldezoActivity activity;

    @Override
    public final Activity getActivity() {
        SeldezoActivity activity = this.activity;
        return activity;
    }

    public SeldezoActivityProvider(SeldezoActivity activity) {
        this.activity = activity;
    }
}
