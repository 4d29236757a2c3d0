/*
 * RxJava consumer for a Boolean stream. True hides the MainActivity badge with
 * setBadgeVisible(false, false), and false refreshes the action bar. A non-Boolean value would
 * fail the cast.
 */
package com.seldezo.ui;

import io.reactivex.rxjava3.functions.Consumer;

public final class ForegroundStateConsumer
implements Consumer {
    public final MainActivity activity;

    @Override
    public final void accept(Object object) {
        MainActivity mainActivity = this.activity;
        if (((Boolean)object).booleanValue()) {
            mainActivity.setBadgeVisible(false, false);
            return;
        }
        mainActivity.updateActionBar();
    }

    public ForegroundStateConsumer(MainActivity activity) {
        this.activity = activity;
    }
}
