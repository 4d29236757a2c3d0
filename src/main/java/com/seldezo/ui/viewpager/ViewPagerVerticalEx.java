package com.seldezo.ui.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPagerVertical that asks its Events before it takes a drag: a page that is dragging its own
 * content (a zoomed image) keeps the touch, and edge touches can be consumed by the owner.
 */
public class ViewPagerVerticalEx extends ViewPagerVertical {

	public interface Events {
		/** True while the page drags its own content, so the pager must not take the touch. */
		boolean canDragPage(ViewPagerVerticalEx pager, View page);

		/** True when the owner consumed the touch. */
		boolean onEdgeTouch(MotionEvent ev);
	}

	private Events events;

	public ViewPagerVerticalEx(Context context) {
		super(context);
	}

	public ViewPagerVerticalEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEvents(Events events) {
		this.events = events;
	}

	private View currentPage() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The shown page starts where the pager has scrolled to, vertical or not.
			if (child.getLeft() == getScrollX()) {
				return child;
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Events e = events;
		if (e != null) {
			if (e.onEdgeTouch(ev) || e.canDragPage(this, currentPage())) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Events e = events;
		if (e != null && e.onEdgeTouch(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
