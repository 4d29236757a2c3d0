package com.seldezo.ui;

import android.view.View;
import android.view.ViewGroup;

import com.lanrinex.pocid.R;

import java.util.ArrayList;

/**
 * Detaches a gallery page view and recycles it. The pool keeps at most five views, and extras are
 * released.
 */
public final class RecycleViewRunnable implements Runnable
{
	public RecycleViewRunnable(GalleryActivity.ImagePagerAdapter b2, ViewGroup viewgroup, View view, Object tag)
	{
		item = b2;
		container = viewgroup;
		this.view = view;
		this.tag = tag;
	}

	@Override
	public final void run()
	{
		GalleryActivity.ImagePagerAdapter b2 = item;
		ViewGroup viewgroup = container;
		View view = this.view;
		Object obj = tag;

		viewgroup.removeView(view);
		MessageImageItem item = (MessageImageItem)obj;

		// The view is reset, rebound and its image cleared before pooling, so a reused view
		// carries nothing from its previous image.
		item.reset();
		item.bindView(view);

		GalleryImageView image = (GalleryImageView)view.findViewById(R.id.info_icon);
		image.reset();

		if (b2.owner.viewPool == null)
		{
			b2.owner.viewPool = new ArrayList();
		}
		// The size check comes after the lazy creation, so the first recycled view always goes
		// into the new pool.
		if (b2.owner.viewPool.size() < 5)
		{
			b2.owner.viewPool.add(view);
			return;
		}
		else
		{
			ListViews.releaseView(view);
			return;
		}
	}

	public final GalleryActivity.ImagePagerAdapter item;
	public final ViewGroup container;
	public final View view;
	public final Object tag;
}
