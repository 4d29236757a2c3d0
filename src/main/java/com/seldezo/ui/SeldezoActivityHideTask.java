/*
 * Runnable that takes the activity out of its busy state by calling setBusy(false) on it.
 */
package com.seldezo.ui;

public final class SeldezoActivityHideTask implements Runnable {
    public final SeldezoActivity activity;

    public SeldezoActivityHideTask(SeldezoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SeldezoActivityBase activity = this.activity;
        boolean retakeAllowed = ImagePickActivity.retakeAllowed;
        activity.setBusy(false);
    }
}
