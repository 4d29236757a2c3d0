/*
 * Runnable that, when run on any thread, hands InitialSetupFinisher to the activity's
 * runOnUiThread. That call runs it at once when already on the UI thread.
 */
package com.seldezo.ui;

public final class InitialSetupRunnable implements Runnable {

    public final InitialSetupActivity activity;

    public InitialSetupRunnable(InitialSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        InitialSetupActivity activity = this.activity;
        activity.runOnUiThread(new InitialSetupFinisher(activity));
    }

}
