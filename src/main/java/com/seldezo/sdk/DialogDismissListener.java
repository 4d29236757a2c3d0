/*
 * Dialog button handler that first dismisses and clears the given dialog and then finishes the
 * permissions activity, whichever button was pressed.
 */
package com.seldezo.sdk;

import android.content.DialogInterface;

import com.seldezo.ui.BaseDialog;

public final class DialogDismissListener
	implements DialogInterface.OnClickListener
{
	public final PermissionsActivity activity;
	public final BaseDialog dialog;
	public DialogDismissListener(PermissionsActivity activity, BaseDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	public final void onClick(DialogInterface dialogInterface, int which)
	{
		dialog.dismissAndClear();
		activity.finish();
	}
};
