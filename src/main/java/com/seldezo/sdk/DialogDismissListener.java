package com.seldezo.sdk;

import android.content.DialogInterface;

import com.seldezo.ui.BaseDialog;
import com.seldezo.ui.SeldezoActivityBase;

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
	/**
	 * Dismisses the dialog and finishes the activity, whichever button was pressed.
	 */
	public final void onClick(DialogInterface dialogInterface, int i)
	{
		SeldezoActivityBase activity = this.activity;
		BaseDialog dialog = this.dialog;

		dialog.dismissAndClear();
		activity.finish();
	}
};
