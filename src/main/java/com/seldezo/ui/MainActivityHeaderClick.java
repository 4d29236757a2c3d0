package com.seldezo.ui;

import android.view.View;

public final class MainActivityHeaderClick implements View.OnClickListener
{
	/**
	 * The listener implementation
	 */
	@Override
	public final void onClick(View view)
	{
		// Starts adding a user on every click. The view is ignored.
		activity.addUser();
	}
	
	public MainActivityHeaderClick(MainActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * The activity
	 */
	public final MainActivity activity;
}
