/*
 * Dialog button handler that always dismisses the dialog, whichever button was pressed. Then, only
 * if the activity still reports hasDialog, it opens the system settings screen for the app's own
 * package.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class AppSettingsDialogClickListener implements android.content.DialogInterface.OnClickListener {

    public final SeldezoActivityBase activity;
    public final BaseDialog callback;

    public AppSettingsDialogClickListener(SeldezoActivityBase activity, BaseDialog callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldezoActivityBase activity = this.activity;
        BaseDialog callback = this.callback;
        callback.dismissAndClear();
        // The check runs after the dismiss, so the settings screen opens only if the activity's
        // hasDialog still returns true at that point.
        if (activity.hasDialog()) {
            String packageName = activity.getPackageName();
            ListViews.openAppSettingsForPackage(activity, packageName);
        }
    }

}
