package com.seldezo.ui;

public interface DialogCallback 
{
	/**
	 * Called by BaseDialog every time the dialog is shown, after onShown.
	 */
	public void onCallback();
}
