/*
 * Dialog button handler for the image picker. It dismisses the dialog, opens the app's system
 * settings page when the activity reports hasDialog, and then finishes the activity in every case.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class ImagePickCloseListener implements DialogInterface.OnClickListener {
    public final ImagePickActivity activity;

    public final BaseDialog task;

    @Override
    public final void onClick(DialogInterface it, int which) {
        ImagePickActivity activity = this.activity;
        BaseDialog task = this.task;
        task.dismiss();
        if (activity.hasDialog()) {
            ListViews.openAppSettingsForPackage(activity, activity.getPackageName());
        }
        activity.finish();
    }

    public ImagePickCloseListener(ImagePickActivity activity, BaseDialog task) {
        super();
        this.activity = activity;
        this.task = task;
    }
}
