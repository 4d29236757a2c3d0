package com.seldezo.ui;

import android.view.View;

public final class TimedGagClickListener implements View.OnClickListener
{
	public TimedGagClickListener(ChannelUserMenu adapter, int mode)
	{
		this.adapter = adapter;
		this.mode = mode;
	}

	@Override
	public final void onClick(View button)
	{
		ChannelUserMenu adapter = this.adapter;
		int mode = this.mode;
		// The menu is dismissed first, then the menu's user is gagged for a limited time.
		adapter.dismiss();
		DetailsView.gagMenuUserTimed(adapter.presenter, mode);
	}

	public final ChannelUserMenu adapter;
	public final int mode;
}
