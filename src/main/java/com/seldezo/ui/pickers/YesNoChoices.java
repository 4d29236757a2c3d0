/*
 * Two choices with yes listed first: position 0 stores 1 and position 1 stores 0.
 */
package com.seldezo.ui.pickers;

import com.seldezo.platform.AppGlobals;

import app.text2.Strings;

@SuppressWarnings("WeakerAccess")
public class YesNoChoices implements ChoiceList
{
	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public int valueAt(int level) {
		switch (level)
		{
		case 0: return 1;
		case 1: return 0;
		default: return -1;
		}
	}

	@Override
	public int positionForValue(int v) {
		// The inverse of valueAt; any other value gives -1.
		switch (v)
		{
		case 1: return 0;
		case 0: return 1;
		default: return -1;
		}
	}

	@Override
	public CharSequence getTitle(int value) {
		Strings strings = AppGlobals.getNetworkFactory();
		// Titles follow the position order, so 0 is yes and 1 is no.
		switch (value)
		{
		case 0: return strings.getString("button_yes");
		case 1: return strings.getString("button_no");
		default: return null;
		}
	}

	@Override
	public CharSequence getDescription(int value) {
		return null;
	}
}
