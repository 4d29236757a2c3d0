/*
 * Three channel text choices whose positions and values are both 0 to 2. Each has a localized
 * title and description with keys ending in none, open and admin.
 */
package com.seldezo.ui.pickers;

import com.seldezo.platform.AppGlobals;

import app.text2.Strings;

@SuppressWarnings({"WeakerAccess"})
public class ChannelTextsChoices implements ChoiceList
{
	@Override
	public int getCount() 
	{
		return 3;
	}

	@Override
	public int valueAt(int level) 
	{
		// Identity map within 0 to 2; any other level gives -1.
		switch (level)
		{
		case 0: return 0;
		case 1: return 1;
		case 2: return 2;
		default: return -1;
		}
	}

	@Override
	public CharSequence getTitle(int value)
	{
		Strings strings = AppGlobals.getNetworkFactory();   
        // Titles use the keys ending in _text; any other argument gives null.
        switch (value)
        {
        case 0:
        	return strings.getString("profile_channel_texts_none_text");
        case 1:
            return strings.getString("profile_channel_texts_open_text");
        case 2:
        	return strings.getString("profile_channel_texts_admin_text");
        }
        return null;
	}

	@Override
	public CharSequence getDescription(int value) 
	{
		Strings strings = AppGlobals.getNetworkFactory();   
        // Descriptions use the same keys without the _text suffix.
        switch (value)
        {
        case 0:
        	return strings.getString("profile_channel_texts_none");
        case 1: 
        	return strings.getString("profile_channel_texts_open");
        case 2:
        	return strings.getString("profile_channel_texts_admin");
        }
        return null;
	}

	@Override
	public int positionForValue(int v) 
	{
		switch (v)
		{
		case 0: return 0;
		case 1: return 1;
		case 2: return 2;
		default: return -1;
		}
	}
}
