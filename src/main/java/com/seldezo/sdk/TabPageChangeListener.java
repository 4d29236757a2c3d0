/*
 * Keeps an Activity's tab indicator in step with its ViewPager. On each page selection it sends
 * the tab result and compares the new position with the tab strip's checked id, or else the tab
 * host's current tab. When they differ, it refreshes the current tab, announces the new tab's
 * lowercased title for accessibility, and moves the indicator to the new position. Scroll
 * callbacks do nothing.
 */
package com.seldezo.sdk;

import android.annotation.SuppressLint;
import android.view.accessibility.AccessibilityEvent;

import androidx.viewpager.widget.ViewPager;

import com.seldezo.platform.ImageUtils;

class TabPageChangeListener implements ViewPager.OnPageChangeListener
{
	final Activity activity;

	TabPageChangeListener(Activity activity)
	{
		this.activity = activity;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onPageSelected(int position)
	{
		if (activity.tabs == null)
			return;

		activity.sendTabResult();

		int current;
		if (activity.tabStrip != null)
		{
			current = activity.tabStrip.getCheckedId();
		}
		else
		if (activity.tabHost != null)
		{
			current = activity.tabHost.getCurrentTab();
		}
		else
		{
			// With neither a strip nor a host, current is -1, so any selected position counts as a
			// change.
			current = -1;
		}

		if (position != current)
		{
			activity.refreshCurrentTab();

			if ((position >= 0) && (position < activity.tabs.size()))
			{
				Activity.Tab tab = activity.tabs.get(position);
				String description = ImageUtils.toLowerCaseNormalized(tab.getTitle());
				activity.pager.setContentDescription(description);
				activity.pager.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}

			if (activity.tabStrip != null)
				activity.tabStrip.setCheckedId(position);
			else
			if (activity.tabHost != null)
				activity.tabHost.setCurrentTab(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override
	public void onPageScrollStateChanged(int state) { }
}
