package com.seldezo.ui;

import android.app.Activity;

public final class SendLocationActivityProvider implements ListViews.SendLocationCallback {
    public final SeldezoActivity activity;

    @Override
    public final Activity getActivity() {
        // Hands back the wrapped activity as given, which may be null.
        return this.activity;
    }

    
    public SendLocationActivityProvider(SeldezoActivity activity) {
        this.activity = activity;
    }
}
