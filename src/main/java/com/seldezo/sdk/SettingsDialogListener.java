/*
 * Dialog button handler that dismisses and clears the dialog, then opens the system settings page
 * for the activity's own package if the activity still reports a dialog. After that check it
 * always finishes the activity.
 */
package com.seldezo.sdk;

import android.content.DialogInterface;

import com.seldezo.ui.BaseDialog;
import com.seldezo.ui.ListViews;

public final class SettingsDialogListener
	implements DialogInterface.OnClickListener
{
	public final PermissionsActivity activity;
	public final BaseDialog dialog;
	public SettingsDialogListener(PermissionsActivity activity, BaseDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	public final void onClick(DialogInterface dialogInterface, int which)
	{
		dialog.dismissAndClear();
		if (activity.hasDialog()) {
			ListViews.openAppSettingsForPackage(activity, activity.getPackageName());
		}

		activity.finish();
	}
};
