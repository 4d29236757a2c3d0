/*
 * Row of view type 3 whose info text is name, or null when name equals displayName (nulls compare
 * as empty).
 */
package com.seldezo.ui;

class ChangedTextItem extends ContactRow
{
	@Override
	public int getViewType()
	{
		return 3;
	}

	@Override
	public CharSequence getInfoText()
	{
		return (((displayName == null) ? "" : displayName).equals((name == null) ? "" : name) ? null : name);
	}
}
