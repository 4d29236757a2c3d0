/*
 * Each default method forwards this object, and any argument, to one static ItemActionsHelper
 * method; the pairing follows the code, for example reset calls selectItem and onShown calls
 * resetItem.
 */
package com.seldezo.ui;

import app.events.Event;

public interface ItemActions
{
	public default void setText2(String text)
	{
		ItemActionsHelper.setItemText(this, text);
	}

	public default void setData(Event data)
	{
		ItemActionsHelper.setItemData(this, data);
	}

	public default void reset()
	{
		ItemActionsHelper.selectItem(this);
	}
	
	public default void onShown()
	{
		ItemActionsHelper.resetItem(this);
	}

	public default void close2()
	{
		ItemActionsHelper.clickItem(this);
	}

	public default void refresh()
	{
		ItemActionsHelper.refreshItem(this);
	}

	public default void setActive2(boolean value)
	{
		ItemActionsHelper.setItemFlag(this, value);
	}
}
