/*
 * Adapts an Activity's tab list to a ViewPager, using each Activity.Tab itself as the page object.
 * Instantiating a page adds the tab's content view to the container, and destroying it removes
 * that view. Every method reads activity.tabs afresh, so a null list gives zero pages.
 * isViewFromObject pairs a view with its tab by comparing the reference returned from getContent.
 */
package com.seldezo.sdk;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

class ActivityTabPagerAdapter extends PagerAdapter
{
	final Activity activity;

	ActivityTabPagerAdapter(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		Activity.Tab tab = (Activity.Tab)object;
		View view = tab.getContent();
		container.removeView(view);
	}

	@Override
	public int getCount()
	{
		ArrayList<Activity.Tab> list = activity.tabs;
		if (list == null)
			return 0;
		return list.size();
	}

	/**
	 * A tab found by reference reports its current index. An object missing from the list, or any
	 * object while tabs is null, reports POSITION_UNCHANGED, so the pager keeps the page instead
	 * of removing it.
	 */
	@Override
	public int getItemPosition(Object object)
	{
		ArrayList<Activity.Tab> list = activity.tabs;
		if (list == null)
			return PagerAdapter.POSITION_UNCHANGED;
		for (int i = 0; i < list.size(); ++i)
		{
			if (object == list.get(i))
				return i;
		}
		return PagerAdapter.POSITION_UNCHANGED;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		ArrayList<Activity.Tab> list = activity.tabs;
		if ((list == null) || (position < 0) || (position >= list.size()))
			return null;
		Activity.Tab tab = list.get(position);
		return tab.getTitle();
	}

	/**
	 * An out-of-range position adds no view and returns null.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		ArrayList<Activity.Tab> list = activity.tabs;
		if (list == null)
			return null;
		if ((position >= 0) && (position < list.size()))
		{
			Activity.Tab tab = list.get(position);
			View view = tab.getContent();
			container.addView(view);
			return tab;
		}
		return null;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		Activity.Tab tab = (Activity.Tab)object;
		return view == tab.getContent();
	}
}
