/*
 * On each click, opens the confirm exit screen from the main activity with DismissReason.EXIT,
 * null for the three optional arguments and false for the last flag.
 */
package com.seldezo.ui;

import android.view.View;

import com.seldezo.client.core.emergency.DismissReason;
import com.seldezo.platform.EmergencyNotifier;

public final class MainExitClickListener implements View.OnClickListener {

    public MainExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        EmergencyNotifier.startConfirmExitActivity(activity, DismissReason.EXIT, null, null, null, false);
    }

}
