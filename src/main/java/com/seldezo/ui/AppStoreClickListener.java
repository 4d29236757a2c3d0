/*
 * A dialog button handler that first dismisses and clears the given dialog. Then, only if the
 * activity still reports hasDialog(), it opens the system app settings for the activity's own
 * package.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class AppStoreClickListener
    implements DialogInterface.OnClickListener {
    public final SeldezoActivity activity;

    public final BaseDialog dialog;

    public AppStoreClickListener(SeldezoActivity activity, BaseDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SeldezoActivity activity = this.activity;
        BaseDialog dialog = this.dialog;
        // Dismissal happens before the check, so the dialog closes even when the settings screen
        // is not opened.
        dialog.dismissAndClear();
        if (!activity.hasDialog()) {
            return;
        }
        ListViews.openAppSettingsForPackage(activity, activity.getPackageName());
    }

}
