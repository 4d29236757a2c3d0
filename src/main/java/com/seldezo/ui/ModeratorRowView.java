/*
 * Contact row presenter that gives the names admin and mute their own icon and formatted display
 * name.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;

class ModeratorRowView extends ContactRowPresenter
{
	@Override
	protected Drawable getNameIcon()
	{
		IconStyle style = IconStyle.DEFAULT_PRIMARY;
		// Only the exact names admin and mute get an icon; every other name returns null.
		if ("admin".equals(name))
		{
			return IconHelper.loadDrawable("ic_moderator", style, ContactNames.getLastSeenTime());
		}
		if ("mute".equals(name))
		{
			return IconHelper.loadDrawable("ic_untrusted", style, ContactNames.getLastSeenTime());
		}
		return null;
	}
	
	@Override
	protected CharSequence getDisplayName2(View view)
	{
		// The null check guards the equals calls; any other name falls back to the presenter's
		// display name.
		if (name != null)
		{
			if (name.equals("admin") || name.equals("mute"))
			{
				return AppGlobals.getNetworkFactory().formatDisplayName(name);
			}
		}
		return super.getDisplayName2(view);
	}
}
