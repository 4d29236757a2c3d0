/*
 * Tab content factory that returns a new, empty TextView, created with the activity as its
 * context, for every tab tag.
 */
package com.seldezo.sdk;

import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

public final class TextTabContentFactory
	implements TabHost.TabContentFactory
{
	public final Activity activity;
	public TextTabContentFactory(Activity activity)
	{
		this.activity = activity;
	}
	public final View createTabContent(String tag)
	{
		return new TextView(activity);
	}
};
