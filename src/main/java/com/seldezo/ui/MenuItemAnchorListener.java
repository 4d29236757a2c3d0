/*
 * Layout listener that reports each layout of an anchor view to a bounds listener, together with
 * the list and the menu item.
 */
package com.seldezo.ui;

import android.view.MenuItem;
import android.view.View;

import com.seldezo.ui.viewevents.ViewLayoutListener;

public final class MenuItemAnchorListener implements ViewLayoutListener
{
	/**
	 * The listener implementation
	 */
	@Override
	public final void onLayout(View view, int left, int top, int right, int bottom)
	{
		// The menu item's id goes with the new bounds, so the target can tell which item's anchor
		// moved.
		this.target.onBoundsChanged(this.list, this.menuItem.getItemId(), left, top, right, bottom);
	}
	
	public MenuItemAnchorListener(BoundsChangeListener target, LinearLayoutEx list, MenuItem menuItem)
	{
		this.target = target;
		this.list = list;
		this.menuItem = menuItem;
	}
	
	/**
	 * The bounds change listener
	 */
	public final BoundsChangeListener target;

	/**
	 * The view
	 */
	public final LinearLayoutEx list;

	/**
	 * The menu item
	 */
	public final MenuItem menuItem;
}
