package com.seldezo.ui;

import android.app.Dialog;
import android.content.Context;

import com.seldezo.client.core.LogKt;

/**
 * Menu dialog for one item's context actions. onCancelled runs when the dialog is shown (subclasses
 * register their listeners there) and release runs on every dismissal, which calls onDismissed once.
 */
public abstract class ContextMenu extends MenuDialog
{
	protected Dialog dialog;

	public ContextMenu(boolean dismissOnSelect, boolean canceledOnTouchOutside)
	{
		super(dismissOnSelect, canceledOnTouchOutside);
	}

	public ContextMenu(boolean dismissOnSelect, boolean canceledOnTouchOutside, boolean hasPositiveButton, boolean hasNegativeButton)
	{
		super(dismissOnSelect, canceledOnTouchOutside, hasPositiveButton, hasNegativeButton);
	}

	@Override
	public Dialog createMenuDialog(Context context, CharSequence title, int itemLayout)
	{
		Dialog d = super.createMenuDialog(context, title, itemLayout);
		if (d != null)
		{
			d.setOnShowListener(new ContextMenuShowListener(this));
			d.setOnDismissListener(new ContextMenuDismissListener(this));
			d.setOnCancelListener(null);
		}
		dialog = d;
		return d;
	}

	/**
	 * Returns null when there are no items, the context is null, or show throws (logged).
	 */
	public Dialog show(Context context, CharSequence title, int itemLayout)
	{
		Dialog d = createMenuDialog(context, title, itemLayout);
		if (d == null)
		{
			return null;
		}
		try
		{
			d.show();
		}
		catch (Throwable e)
		{
			LogKt.logError("Can't show the menu", e);
			return null;
		}
		return d;
	}

	@Override
	public Dialog showMenu(Context context, CharSequence title, int itemLayout)
	{
		return show(context, title, itemLayout);
	}

	/**
	 * Runs onDismissed once for the current dialog and drops it.
	 */
	public void release()
	{
		releaseDialog();
		dialog = null;
	}
}
