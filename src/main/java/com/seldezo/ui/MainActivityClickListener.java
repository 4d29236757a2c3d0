/*
 * Click handler that ignores the clicked view and calls the activity's startCreateAdhoc with null.
 */
package com.seldezo.ui;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.startCreateAdhoc(null);
    }

}
