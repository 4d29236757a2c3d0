package com.seldezo.ui;

import android.view.View;

public final class ItemClickListener2 implements View.OnClickListener
{
	public ItemClickListener2(ContactMenuAdapter2 this0, int i)
	{
		target = this0;
		index = i;
	}

	@Override
	public final void onClick(View button)
	{
		ContactMenuAdapter2 this0 = target;
		int positionInTab = index;
		// The menu is dismissed first, then the tab position captured at construction is restored.
		this0.dismiss();
		DetailsView.gagMenuUserTimed(this0.presenter, positionInTab);
	}

	public final ContactMenuAdapter2 target;
	public final int index;
}
