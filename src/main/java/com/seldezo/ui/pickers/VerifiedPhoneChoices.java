/*
 * Three choices for requiring a verified phone, where position and value are the same. The keys
 * end in never at 0, speak at 1 and always at 2.
 */
package com.seldezo.ui.pickers;

import com.seldezo.platform.AppGlobals;

import app.text2.Strings;

@SuppressWarnings({"WeakerAccess"})
public class VerifiedPhoneChoices implements ChoiceList
{
	@Override
	public int getCount()
	{
		return 3;
	}

	@Override
	public int valueAt(int level)
	{
		// A plain identity map with no range check, so level 5 returns 5; positionForValue below
		// does the same.
		return level;
	}

	@Override
	public CharSequence getTitle(int value)
	{
		Strings strings = AppGlobals.getNetworkFactory();
		// Titles are localized strings; any argument other than 0 to 2 gives null.
		switch (value)
		{
			case 0:
				return strings.getString("profile_channel_require_verified_phone_never");
			case 1:
				return strings.getString("profile_channel_require_verified_phone_speak");
			case 2:
				return strings.getString("profile_channel_require_verified_phone_always");
		}
		return null;
	}

	@Override
	public CharSequence getDescription(int value)
	{
		Strings strings = AppGlobals.getNetworkFactory();
		// Each choice's description uses its title key plus _info; any other argument gives null.
		switch (value)
		{
			case 0:
				return strings.getString("profile_channel_require_verified_phone_never_info");
			case 1:
				return strings.getString("profile_channel_require_verified_phone_speak_info");
			case 2:
				return strings.getString("profile_channel_require_verified_phone_always_info");
		}
		return null;
	}

	@Override
	public int positionForValue(int value)
	{
		return value;
	}
}
