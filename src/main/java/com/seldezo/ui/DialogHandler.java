package com.seldezo.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * BaseDialog that builds its dialog around a given content view.
 */
public class DialogHandler extends BaseDialog
{
	public DialogHandler(boolean canceledOnTouchOutside, boolean hasPositiveButton, boolean hasNegativeButton)
	{
		super(canceledOnTouchOutside, hasPositiveButton, hasNegativeButton);
	}

	public Dialog createDialog(Context context, CharSequence message, View content, boolean allowSwipe)
	{
		return createDialogWithView(context, message, content, allowSwipe);
	}
}
