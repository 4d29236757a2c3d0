package com.seldezo.ui;

import android.view.View;

public final class AddChannelClickListener implements View.OnClickListener {

    public AddChannelClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;

    @Override
    public final void onClick(View v) {
        // Any click on the attached view starts the add-channel flow.
        activity.startAddChannel();
    }
}
