/*
 * Dialog click listener that resets its progress dialog controller on any button, ignoring both
 * the dialog and the button index.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class ProgressDialogOkClick implements DialogInterface.OnClickListener
{
	/**
	 * The listener implementation
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.controller.reset();
	}

	public ProgressDialogOkClick(ProgressDialogController controller)
	{
		this.controller = controller;
	}
	
	public final ProgressDialogController controller;
}
