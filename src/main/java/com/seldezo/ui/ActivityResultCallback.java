/*
 * Handles a permission result by running the optional follow-up action and then clearing the
 * activity's busy state, for any request code or result.
 */
package com.seldezo.ui;

import com.seldezo.core.Permissions;

public final class ActivityResultCallback implements Permissions.PermissionCallback {

    public ActivityResultCallback(MainActivity activity, Runnable callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public final MainActivity activity;
    public final Runnable callback;

    @Override
    public void onPermissionResult(int requestCode, int result) {
        MainActivity activity = this.activity;
        Runnable callback = this.callback;
        if (callback != null) {
            callback.run();
        }
        // Runs after the callback, so busy stays set while that callback runs.
        activity.setBusy(false);
	}
}
