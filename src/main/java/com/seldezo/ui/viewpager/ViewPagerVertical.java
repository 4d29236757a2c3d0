package com.seldezo.ui.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that turns its pages vertically once setVertical(true) is called: the pages are
 * stacked top to bottom and a vertical swipe moves between them.
 */
public class ViewPagerVertical extends ViewPager {

	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	private boolean vertical;

	public ViewPagerVertical(Context context) {
		super(context);
	}

	public ViewPagerVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isVertical() {
		return vertical;
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
		setOverScrollMode(vertical ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
		setPageTransformer(true, vertical ? new VerticalTransformer() : null);
	}

	/** Swaps the axes of the event, scaled to the view, so the horizontal pager logic reads a vertical move. */
	protected MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		if (width > 0 && height > 0) {
			ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		}
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!vertical) {
			return super.onInterceptTouchEvent(ev);
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!vertical) {
			return super.onTouchEvent(ev);
		}
		boolean handled = super.onTouchEvent(swapXY(ev));
		swapXY(ev);
		return handled;
	}

	private static final class VerticalTransformer implements PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			// Cancels the horizontal slide and moves the page by its height instead.
			page.setTranslationX(page.getWidth() * -position);
			page.setTranslationY(position * page.getHeight());
		}
	}
}
