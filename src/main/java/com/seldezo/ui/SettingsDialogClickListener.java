/*
 * Dialog button handler that dismisses and clears the dialog, then opens the behavior settings
 * screen for a result with request code 25, which reaches the main activity's result callback.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.seldezo.ui.settings.behavior.SettingsBehaviorActivity;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {

    public SettingsDialogClickListener(MainActivity activity, BaseDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public final MainActivity activity;
    public final BaseDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        BaseDialog dialog = this.dialog;
        activity.getClass();
        dialog.dismissAndClear();
        activity.startActivityForResult(new Intent(activity, SettingsBehaviorActivity.class), 25);
    }
}
