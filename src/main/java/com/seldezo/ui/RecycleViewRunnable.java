/*
 * Deferred step that detaches a gallery page view from the pager container, resets its
 * MessageImageItem and image view, and keeps the view in the owner's pool for reuse, up to five
 * views.
 */
package com.seldezo.ui;

import android.view.View;
import android.view.ViewGroup;

import com.lanrinex.pocid.R;

import java.util.ArrayList;

public final class RecycleViewRunnable implements Runnable
{
	public RecycleViewRunnable(GalleryActivity.ImagePagerAdapter adapter, ViewGroup container, View view, Object tag)
	{
		this.adapter = adapter;
		this.container = container;
		this.view = view;
		this.tag = tag;
	}

	@Override
	public final void run()
	{
		GalleryActivity.ImagePagerAdapter adapter = this.adapter;
		ViewGroup container = this.container;
		View view = this.view;
		Object tag = this.tag;

		container.removeView(view);
		MessageImageItem item = (MessageImageItem)tag;

		item.reset();
		item.bindView(view);

		GalleryImageView image = (GalleryImageView)view.findViewById(R.id.info_icon);
		image.reset();

		// The pool is created on the first recycle.
		if (adapter.owner.viewPool == null)
		{
			adapter.owner.viewPool = new ArrayList();
		}
		// Once five views are pooled, further views are released through ListViews, so the pool
		// never holds more than five.
		if (adapter.owner.viewPool.size() < 5)
		{
			adapter.owner.viewPool.add(view);
			return;
		}
		else
		{
			ListViews.releaseView(view);
			return;
		}
	}

	public final GalleryActivity.ImagePagerAdapter adapter;
	public final ViewGroup container;
	public final View view;
	public final Object tag;
}
