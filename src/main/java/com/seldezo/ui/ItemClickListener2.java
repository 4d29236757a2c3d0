package com.seldezo.ui;

import android.view.View;

public final class ItemClickListener2 implements View.OnClickListener
{
	public ItemClickListener2(ContactMenuAdapter2 adapter, int mode)
	{
		this.adapter = adapter;
		this.mode = mode;
	}

	@Override
	public final void onClick(View button)
	{
		ContactMenuAdapter2 adapter = this.adapter;
		int mode = this.mode;
		// The menu is dismissed first, then the menu's user is gagged for a limited time.
		adapter.dismiss();
		DetailsView.gagMenuUserTimed(adapter.presenter, mode);
	}

	public final ContactMenuAdapter2 adapter;
	public final int mode;
}
