/*
 * Visibility listener that, each time the watched view's visibility changes, hands its fixed list
 * item to the item callback. The changed view itself is never read.
 */
package com.seldezo.ui;

import android.view.View;

import com.seldezo.ui.callbacks.ItemCallback;
import com.seldezo.ui.viewevents.ViewVisibilityListener;

public final class AdapterItemClick implements ViewVisibilityListener
{
	/**
	 * The listener implementation
	 */
	@Override
	public final void onVisibilityChanged(View view)
	{
		this.adapter.accept(this.item);
	}
	
	public AdapterItemClick(ItemCallback adapter, ItemListAdapter.ListItem item)
	{
		this.adapter = adapter;
		this.item = item;
	}
	
	public final ItemCallback adapter;
	public final ItemListAdapter.ListItem item;
}
