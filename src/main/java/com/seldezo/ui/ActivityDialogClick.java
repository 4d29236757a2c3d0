/*
 * Dialog button listener that asks the parent activity to dismiss the BaseDialog it was built
 * with.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class ActivityDialogClick implements DialogInterface.OnClickListener
{
	/**
	 * The click listener implementation
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Both arguments are ignored, so every button does the same thing; the activity receives
		// the stored BaseDialog, not the clicked interface.
		this.activity.dismissDialog(this.dialog);
	}
	
	public ActivityDialogClick(SeldezoActivity activity, BaseDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	/**
	 * The parent activity
	 */
	public final SeldezoActivity activity;
	
	/**
	 * The associated dialog
	 */
	public final BaseDialog dialog;
}
