/*
 * Static targets for the ItemActions default methods. Every method has an empty body, so calling
 * any of them through an ItemActions default leaves all state unchanged.
 */
package com.seldezo.ui;

import app.events.Event;

public final class ItemActionsHelper
{
	public static void setItemText(ItemActions itemActions, String text)
	{
	}

	public static void resetItem(ItemActions itemActions)
	{
	}

	public static void setItemData(ItemActions itemActions, Event data)
	{
	}

	public static void setItemFlag(ItemActions itemActions, boolean value)
	{
	}
	
	public static void refreshItem(ItemActions itemActions)
	{
	}

	public static void clickItem(ItemActions itemActions)
	{
	}
	
	public static void selectItem(ItemActions itemActions)
	{
	}
}
