/*
 * Extends ListView with adjustable blank space above and below the items. When overscroll is
 * enabled, setAdapter wraps the items between a header LinearLayout and a footer LinearLayout
 * whose padding creates that space. Header views added before that are queued and later moved in.
 * The list installs itself as the scroll listener on attach and forwards events to the listener
 * given to setOnScrollListener. Layout listeners are told of scroll, size and visibility changes.
 * Selection getters can be overridden by the "cheater" position and id. Other options keep the
 * last item in view and suppress layout requests.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanrinex.pocid.shared.StyleableIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * List view with optional overscroll padding above and below the items.
 */
public class ListViewEx
		extends ListView
		implements AbsListView.OnScrollListener {

	/**
	 * Attributes are read right after super, so a later setAdapter already sees the overscroll
	 * settings.
	 */
	public ListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	public ListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ListViewEx(Context context) {
		super(context, null);
		readAttributes(context, null, 0);
	}
	/**
	 * Adds a layout listener.
	 */
	public void addLayoutListener(LinearLayoutEx layout) {
		if (layoutListeners == null)
			layoutListeners = new HashSet<>();
		layoutListeners.add(layout);
	}

	/**
	 * An IllegalStateException from clearing focus is ignored.
	 */
	@Override
	public void clearFocus() {
		try {
			super.clearFocus();
		}
		catch (IllegalStateException ex) {
		}
	}
	/**
	 * An IndexOutOfBoundsException while drawing children is ignored, and that frame's children
	 * are left undrawn.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			super.dispatchDraw(canvas);
		}
		catch (IndexOutOfBoundsException ex) {
		}
	}
	/**
	 * After the normal drawing, the overscroll drawable is painted across the top strip; a height
	 * of zero draws nothing.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (overscrollDrawableHeight > 0) {
			Drawable d = overscrollDrawable;
			if (d != null) {
				d.setBounds(0, 0, getWidth(), overscrollDrawableHeight);
				d.draw(canvas);
			}
		}
	}
	/**
	 * Long.MIN_VALUE means no override, so the real selected id is returned.
	 */
	private long cheaterSelectedId = Long.MIN_VALUE;
	@Override
	public long getSelectedItemId() {
		long value = cheaterSelectedId;
		return value == Long.MIN_VALUE ? super.getSelectedItemId() : value;
	}
	/**
	 * -1 means no override, so an override of -1 behaves as unset.
	 */
	private int cheaterSelectedPosition = -1;
	@Override
	 public int getSelectedItemPosition() {
	  int value = cheaterSelectedPosition;
	  return value == -1 ? super.getSelectedItemPosition() : value;
	 }
	/**
	 * Takes a data index and, if it is the last item, selects the footer so the bottom padding
	 * also comes into view.
	 */
	public void selectItem(int index) {
		int p = toAdapterPosition(index, true);
		if(p < 0) return;
		setSelection(p);
	}
	/**
	 * Positions the item itself, without the last-item footer shift.
	 */
	public void selectItemFromTop(int index, int top){
		int p = toAdapterPosition(index, false);
		if(p < 0) return;
		setSelectionFromTop(p, top);
	}
	public void smoothScrollToItem(int index) {
		int p = toAdapterPosition(index, true);
		if(p < 0) return;
		smoothScrollToPosition(p);
	}
	/**
	 * Drops both queued header views and those already in the header layout.
	 */
	public void clearHeaders() {
		pendingViews.clear();
		if (headerLayout != null)
			headerLayout.removeAllViews();
	}
	public void removeHeader(View view) {
		pendingViews.remove(view);
		if (headerLayout != null)
			headerLayout.removeView(view);
	}
	public void removeLayoutListener(LinearLayoutEx layout) {
		if (layoutListeners != null) {
			layoutListeners.remove(layout);
			if (layoutListeners.isEmpty())
				layoutListeners = null;
		}
	}
	public void clearCheaterSelectedId(){
		cheaterSelectedId = Long.MIN_VALUE;
	}
	public void clearCheaterSelectedPosition(){
		cheaterSelectedPosition = -1;
	}
	/**
	 * Records the first visible adapter position and its pixel offset; nothing is recorded while
	 * the list has no children.
	 */
	public void saveScrollPosition() {
		View v = getChildAt(0);
		if (v == null)
			return;
		savedFirstVisible = getFirstVisiblePosition();
		savedTop = v.getTop();
	}
	/**
	 * Restores at most once per save, since the saved position is reset to -1.
	 */
	public void restoreScrollPosition() {
		if (savedFirstVisible >= 0) {
			setSelectionFromTop(savedFirstVisible, savedTop);
			savedFirstVisible = -1;
		}
	}
	private int savedFirstVisible = -1;
	private int savedTop = 0;
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		super.setOnScrollListener(this);
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (layoutListeners != null) {
			layoutListeners.clear();
			layoutListeners = null;
		}
		super.setOnScrollListener(null);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		atLastItem = keepLastItemVisible && ((getCount() < 1) || (getFirstVisiblePosition() + getChildCount() == getCount() - 1));
		try {
			super.onLayout(changed, l, t, r, b);
		}
		catch (Throwable ignore) {
			return;
		}
		if (keepLastItemVisible && atLastItem && (getScrollY() > 0)) {
			setSelection(getCount() - 1);
			try {
				super.onLayout(changed, l, t, r, b);
			}
			catch (Throwable ignore) {
			}
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null)
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		notifyLayoutListeners();
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null)
			scrollListener.onScrollStateChanged(view, scrollState);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		atLastItem = keepLastItemVisible && ((getCount() < 1) || (getFirstVisiblePosition() + getChildCount() == getCount() - 1));
		super.onSizeChanged(w, h, oldw, oldh);
		notifyLayoutListeners();
	}
	/**
	 * Layout requests are dropped while the ignore depth is above zero.
	 */
	public void requestLayout() {
		if (ignoreLayoutDepth > 0)
			return;
		super.requestLayout();
	}
	/**
	 * Views are queued until the header layout exists.
	 */
	public void appendHeader(View view) {
		if (view == null)
			return;
		if (headerLayout != null)
			headerLayout.addView(view);
		else
			pendingViews.add(view);
	}
	@Override
	protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
		// The vertical scrollbar is turned off during the attach and is always left on afterwards.
		setVerticalScrollBarEnabled(false);
		super.attachViewToParent(child, index, params);
		setVerticalScrollBarEnabled(true);
	}
	public void prependHeader(View view) {
		if (view == null)
			return;
		if (headerLayout != null)
			headerLayout.addView(view, 0);
		else
			pendingViews.add(0, view);
	}
	/**
	 * Negative sizes become 0, and the -1 current size keeps any runtime override in place.
	 */
	public void setBaseBottomOverscroll(int value) {
		applyFooterOverscroll(value > 0 ? value : 0, bottomOverscrollEnabled, -1);
	}
	public void setBaseTopOverscroll(int value) {
		applyHeaderOverscroll(value > 0 ? value : 0, topOverscrollEnabled, -1);
	}
	public void setCheaterSelectedItemId(long selId){
		cheaterSelectedId = selId;
	}
	public void setCheaterSelectedItemPosition(int selectedPosition){//set position
		cheaterSelectedPosition = selectedPosition;
	}
	public void setEnableBaseBottomOverscroll(boolean enabled) {
		applyFooterOverscroll(-1, enabled, -1);
	}
	public void setEnableBaseTopOverscroll(boolean enabled) {
		applyHeaderOverscroll(-1, enabled, -1);
	}
	/**
	 * Nested calls are counted, so every true call needs a matching false before layout requests
	 * pass again.
	 */
	public void setIgnoreRequestLayout(boolean value) {
		if (value)
			++ignoreLayoutDepth;
		else
			--ignoreLayoutDepth;
	}
	/**
	 * Sets whether the last item must be kept visible.
	 */
	public void setKeepLastItemVisible(boolean value) {
		keepLastItemVisible = value;
	}
	/**
	 * Stores the outside listener, which onScroll and onScrollStateChanged forward to.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
	//workaround: internal scroll listener is kept
		scrollListener = l;
	}
	/**
	 * Takes effect only for later setAdapter and overscroll calls; the apply methods do nothing
	 * while this is false.
	 */
	public void setOverscroll(boolean value) {
		overscrollEnabled = value;
	}
	/**
	 * Applied on a later pass through the view's message queue. Negative values become 0, and 0
	 * clears the override so the base size applies again.
	 */
	public void setOverscrollBottom(final int value) {
		post(() -> applyFooterOverscroll(-1, bottomOverscrollEnabled, value < 0 ? 0 : value));
	}
	public void setOverscrollTop(final int value) {
		post(() -> applyHeaderOverscroll(-1, topOverscrollEnabled, value < 0 ? 0 : value));
	}
	public void setVisibility(int value) {
		super.setVisibility(value);
		notifyLayoutListeners();
	}
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (overscrollEnabled) {
			if (adapter != null) {
				if ((headerLayout == null) && (headerLayout == null)) {
					headerLayout = new LinearLayout(getContext());
					headerLayout.setOrientation(LinearLayout.VERTICAL);
					headerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					int overscrollSize = headerOverscrollCurrent;
					if (overscrollSize == 0)
						overscrollSize = topOverscrollEnabled ? headerOverscrollSize : 0;
					headerLayout.setPadding(0, 0, 0, overscrollSize);
					for (View view : pendingViews)
						headerLayout.addView(view);
					pendingViews.clear();
					addHeaderView(headerLayout, null, false);
				}
				if ((footerLayout == null) && (footerLayout == null)) {
					footerLayout = new LinearLayout(getContext());
					footerLayout.setOrientation(LinearLayout.VERTICAL);
					footerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					int overscrollSize = footerOverscrollCurrent;
					if (overscrollSize == 0)
						overscrollSize = bottomOverscrollEnabled ? footerOverscrollSize : 0;
					footerLayout.setPadding(0, overscrollSize, 0, 0);
					addFooterView(footerLayout, null, false);
				}
			}
			else {
				if (headerLayout != null) {
					for (int i = 0; i < headerLayout.getChildCount(); ++i)
						pendingViews.add(headerLayout.getChildAt(i));
					headerLayout.removeAllViews();
					removeHeaderView(headerLayout);
					headerLayout = null;
				}
				if (footerLayout != null) {
					removeFooterView(footerLayout);
					footerLayout = null;
				}
			}
		}
		super.setAdapter(adapter);
	}
	private AbsListView.OnScrollListener scrollListener;
	private int ignoreLayoutDepth;
	private boolean keepLastItemVisible;
	private boolean atLastItem;
	private Set<LinearLayoutEx> layoutListeners;
	private boolean overscrollEnabled;
	private Drawable overscrollDrawable;
	private int overscrollDrawableHeight;
	private LinearLayout headerLayout;
	private int headerOverscrollSize;
	/**
	 * Runtime override of the header padding, where 0 means none is set.
	 */
	private int headerOverscrollCurrent;
	private LinearLayout footerLayout;
	private int footerOverscrollSize;
	private int footerOverscrollCurrent;//runtime override
	private boolean topOverscrollEnabled = true;
	private boolean bottomOverscrollEnabled = true;
	/**
	 * Header views added while no header layout exists, in display order.
	 */
	private final ArrayList<View> pendingViews = new ArrayList<>();
	/**
	 * A negative argument keeps the stored value, and nothing happens when all three values are
	 * unchanged. Values are stored even without a footer so setAdapter can use them later.
	 * Example: size 40, enabled, current 0 gives padding 40; if disabled it gives 0; current 25
	 * gives 25 either way.
	 */
	private void applyFooterOverscroll(int size, boolean enabled, int currentSize) {
		if (!overscrollEnabled)
			return;
		if (size < 0)
			size = footerOverscrollSize;
		if (currentSize < 0)
			currentSize = footerOverscrollCurrent;
		if ((footerOverscrollSize == size) && (bottomOverscrollEnabled == enabled) && (footerOverscrollCurrent == currentSize))
			return;
		footerOverscrollSize = size;
		bottomOverscrollEnabled = enabled;
		footerOverscrollCurrent = currentSize;
		if (footerLayout == null)
			return;
		int actualSize = currentSize == 0 ? enabled ? size : 0 : currentSize;
		footerLayout.setPadding(0, actualSize, 0, 0);
	}
	/**
	 * Same rules as the footer, with the padding applied at the bottom of the header layout.
	 */
	private void applyHeaderOverscroll(int size, boolean enabled, int currentSize) {
		if (!overscrollEnabled)
			return;
		if (size < 0)
			size = headerOverscrollSize;
		if (currentSize < 0)
			currentSize = headerOverscrollCurrent;
		if ((headerOverscrollSize == size) && (topOverscrollEnabled == enabled) && (headerOverscrollCurrent == currentSize))
			return;
		headerOverscrollSize = size;
		topOverscrollEnabled = enabled;
		headerOverscrollCurrent = currentSize;
		if (headerLayout == null)
			return;
		int actualSize = currentSize == 0 ? enabled ? size : 0 : currentSize;
		headerLayout.setPadding(0, 0, 0, actualSize);
	}
	private void notifyLayoutListeners() {
		Set<LinearLayoutEx> list = layoutListeners;
		if (list == null)
			return;
		for (LinearLayoutEx ll : list)
			ll.updateVisibilityState();
	}
	/**
	 * The typed array is recycled after all five values are read.
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.ListViewEx, defStyle, 0);
		overscrollEnabled = ta.getBoolean(4, false);
		headerOverscrollSize = ta.getDimensionPixelSize(1, 0);
		footerOverscrollSize = ta.getDimensionPixelSize(0, 0);
		overscrollDrawable = ta.getDrawable(2);
		overscrollDrawableHeight = ta.getDimensionPixelSize(3, 0);
		ta.recycle();
	}
	/**
	 * Translates index in data set to adapter index.
	 *
	 * @param index        a position in data set.
	 * @param isFromBottom if true from bottom otherwise from top.
	 * @return an index in adapter.
	 */
	private int toAdapterPosition(int index, boolean isFromBottom) {
		// Returns -1 when there is no adapter, and callers then do nothing.
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return -1;
		}

		int header = getHeaderViewsCount();
		int footer = getFooterViewsCount();
		int count = adapter.getCount();
		// Example: 1 header, 1 footer and an adapter count of 5 leave 3 data items. Index 2 is the
		// last one, so it becomes 3 and then 4, the footer's position.
		if (isFromBottom && index == (count - header - footer - 1)) {
			index += footer;
		}

		return index + header;
	}
}
