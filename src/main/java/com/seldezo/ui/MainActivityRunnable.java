/*
 * Runnable that, from any thread, posts a DeleteChannelErrorTask for the main activity onto its UI
 * thread.
 */
package com.seldezo.ui;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new DeleteChannelErrorTask(activity));
    }

    public MainActivityRunnable(MainActivity activity) {
        super();
        this.activity = activity;
    }
}
