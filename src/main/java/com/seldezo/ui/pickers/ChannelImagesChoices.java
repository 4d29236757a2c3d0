/*
 * Four channel image choices whose positions and values are both 0 to 3. Each has a title and a
 * longer description, both localized strings with keys ending in none, open, premod and admin.
 */
package com.seldezo.ui.pickers;

import com.seldezo.platform.AppGlobals;

import app.text2.Strings;

@SuppressWarnings({"WeakerAccess"})
public class ChannelImagesChoices implements ChoiceList
{
	@Override
	public int getCount() 
	{
		return 4;
	}

	@Override
	public int valueAt(int level) 
	{
		// Identity map within 0 to 3; any other level gives -1.
		switch (level)
		{
		case 0: return 0;
		case 1: return 1;
		case 2: return 2;
		case 3: return 3;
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
        	return strings.getString("profile_channel_images_none_text");
        case 1:
            return strings.getString("profile_channel_images_open_text");
        case 2:
            return strings.getString("profile_channel_images_premod_text");
        case 3:
        	return strings.getString("profile_channel_images_admin_text");
        }
        return null;
	}

	@Override
	public CharSequence getDescription(int value) 
	{
		Strings strings = AppGlobals.getNetworkFactory();   
        // Descriptions use the same keys without the _text suffix; any other argument gives null.
        switch (value)
        {
        case 0:
        	return strings.getString("profile_channel_images_none");
        case 1: 
        	return strings.getString("profile_channel_images_open");
        case 2:
        	return strings.getString("profile_channel_images_premod");
        case 3:
        	return strings.getString("profile_channel_images_admin");
        }
        return null;
	}

	@Override
	public int positionForValue(int v)
	{
		// The inverse of valueAt, which is also the identity within 0 to 3.
		switch (v)
		{
		case 0: return 0;
		case 1: return 1;
		case 2: return 2;
		case 3: return 3;
		default: return -1;
		}
	}
}
