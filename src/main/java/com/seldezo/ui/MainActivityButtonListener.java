/*
 * Click handler that starts the add-channel flow on MainActivity for any view it is attached to.
 */
package com.seldezo.ui;

import android.view.View;

public final class MainActivityButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        activity.startAddChannel();
    }

    public MainActivityButtonListener(MainActivity activity) {
        this.activity = activity;
    }
}
