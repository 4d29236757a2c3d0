package com.seldezo.ui;

public interface DialogCallback 
{
	/**
	 * Called by BaseDialog when the dialog is dismissed as the user does (not by dismissDialog or
	 * dismissAndClear), after onDismissed.
	 */
	public void onCallback();
}
