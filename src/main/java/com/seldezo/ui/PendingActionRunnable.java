/*
 * Deferred start of the login panel: onStart runs only while the main activity has a dialog and
 * the panel is not already visible, so a visible panel is not started again.
 */
package com.seldezo.ui;

public final class PendingActionRunnable implements Runnable {

    public final MainActivity activity;
    public final LoginPanel action;

    @Override
    public final void run() {
        final MainActivity mainActivity = this.activity;
        final LoginPanel loginPanel = this.action;
        if (!mainActivity.hasDialog()) {
            return;
        }
        if (loginPanel.isVisible()) {
            return;
        }
        loginPanel.onStart();
    }

    public PendingActionRunnable(final MainActivity mainActivity, final LoginPanel loginPanel) {
        this.activity = mainActivity;
        this.action = loginPanel;
    }
}
