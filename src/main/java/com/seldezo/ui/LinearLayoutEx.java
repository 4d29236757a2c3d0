/*
 * A LinearLayout that paints optional drawables in three corners, plus a divider strip along its
 * top edge, over its children. It also clamps its measured width to a maximum and reports attach,
 * size, layout and on-screen visibility events to listeners. Corner and divider settings come from
 * styled XML attributes or from setters. Visibility tracking works only inside a ListViewEx
 * parent: once a listener is set and the view is attached, draw registers the view with that
 * parent. From then on, updateVisibilityState tests whether the view's vertical midpoint lies
 * within the parent's on-screen span. Detaching unregisters the view and drops the touch, size,
 * layout and visibility listeners.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.lanrinex.pocid.shared.StyleableIds;
import com.seldezo.ui.viewevents.ViewAttachListener;
import com.seldezo.ui.viewevents.ViewEventsHost;
import com.seldezo.ui.viewevents.ViewLayoutListener;
import com.seldezo.ui.viewevents.ViewSizeListener;
import com.seldezo.ui.viewevents.ViewVisibilityListener;

import java.lang.ref.WeakReference;

public class LinearLayoutEx extends LinearLayout implements ViewEventsHost {

	/**
	 * Maximum measured width in pixels; -1, or any value of 0 or less, leaves the parent's width
	 * untouched.
	 */
	protected int maxWidth = -1;

	public LinearLayoutEx(Context context) {
		super(context);
		readAttributes(context, null, 0);
	}

	public LinearLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public LinearLayoutEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		readAttributes(context, attrs, defStyle);
	}

	private enum Corner {
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_RIGHT
	}

	private Drawable topLeftDrawable;
	private Drawable topRightDrawable;
	private Drawable bottomLeftDrawable;
	/**
	 * Target length in pixels for the drawable's longer side; 0 draws it at its intrinsic size.
	 */
	private float topLeftSize;
	private float topRightSize;
	private float bottomLeftSize;
	/**
	 * Inset in pixels from both edges that meet at the corner.
	 */
	private float topLeftPadding = 0.0f;
	private float topRightPadding = 0.0f;
	private float bottomLeftPadding = 0.0f;

	private Drawable dividerDrawable;
	private int dividerHeight;

	/**
	 * Both listeners are held weakly, so their owner must keep its own reference for callbacks to
	 * arrive.
	 */
	private WeakReference<ViewVisibilityListener> visibilityListener;
	private WeakReference<ViewAttachListener> attachListener;

	private boolean isAttached;
	/**
	 * True while this view is registered as a layout listener of its ListViewEx parent.
	 */
	private boolean isVisibilityTracked;
	private boolean isVisibleToUser;
	private OnTouchListener dispatchTouchListener;
    private ViewSizeListener sizeListener;
    private ViewLayoutListener layoutListener;
    /**
     * Add or remove from the visibility tracking registration depending on whether this view has an attachment or not
     */
	private void updateListRegistration() {
		// Registration changes only under a ListViewEx parent. With any other parent the tracked
		// flag stays false, so draw keeps calling this method on every frame.
		boolean shouldBeTracking = isAttached && visibilityListener != null;
		if (shouldBeTracking == isVisibilityTracked) {
			return;
		}
		ViewParent parent = this.getParent();
		if (!(parent instanceof ListViewEx)) {
			return;
		}
		isVisibilityTracked = shouldBeTracking;
		if (isVisibilityTracked) {
			((ListViewEx)parent).addLayoutListener(this);
			// Checked at once, so a view already on screen can notify before the next frame.
			updateVisibilityState();
		} else {
			((ListViewEx)parent).removeLayoutListener(this);
		}
	}

	private void drawCornerDrawable(Drawable drawable, Corner corner, Canvas canvas, float padding, float size) {
		if (drawable == null) {
			return;
		}

		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// A drawable without an intrinsic size is stretched over the whole canvas, ignoring
		// corner, padding and size.
		if (width <= 0 || height <= 0) {
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return;
		}

		float drawWidth = (float)width;
		float drawHeight = (float)height;
		// Scaling keeps the aspect ratio: a 48x24 drawable with size 32 has max 48, so it draws at
		// 32x16.
		if (size > 0.0f) {
			float max = Math.max(width, height);
			drawWidth = drawWidth * size / max;
			drawHeight = drawHeight * size / max;
		}

		canvas.save();
		switch (corner) {
			// The origin is moved so the drawable can be drawn at 0,0 with its scaled size; for
			// bottom corners its top sits its height plus padding above the bottom edge.
			case BOTTOM_LEFT: canvas.translate(padding, canvas.getHeight() - drawHeight - padding); break;
			case BOTTOM_RIGHT: canvas.translate(canvas.getWidth() - drawWidth - padding, canvas.getHeight() - drawHeight - padding); break;
			case TOP_LEFT: canvas.translate(padding, padding); break;
			case TOP_RIGHT: canvas.translate(canvas.getWidth() - drawWidth - padding, padding); break;
		}

		// Bitmaps are scaled from their full source rectangle through a filtering, anti-aliased
		// paint; other drawables are given bounds instead.
		Bitmap bitmap = (drawable instanceof BitmapDrawable) ? ((BitmapDrawable)drawable).getBitmap() : null;
		if (bitmap == null) {
	        drawable.setBounds(0, 0, (int)drawWidth, (int)drawHeight);
	        drawable.draw(canvas);
		} else {
			Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setAntiAlias(true);
            canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new RectF(0, 0, drawWidth, drawHeight), paint);
		}
		canvas.restore();
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		if (attrs == null) {
			return;
		}

		// Values are read by index from the StyleableIds.LinearLayoutEx array.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.LinearLayoutEx, defStyle, 0);
		topLeftDrawable = a.getDrawable(6);
		topRightDrawable = a.getDrawable(9);
		bottomLeftDrawable = a.getDrawable(0);
		topLeftSize = a.getDimension(8, 0.0f);
		topRightSize = a.getDimension(11, 0.0f);
		bottomLeftSize = a.getDimension(2, 0.0f);
		topLeftPadding = a.getDimension(7, 0.0f);
		topRightPadding = a.getDimension(10, 0.0f);
		bottomLeftPadding = a.getDimension(1, 0.0f);
		maxWidth = a.getDimensionPixelSize(3, -1);
		dividerDrawable = a.getDrawable(4);
		dividerHeight = a.getDimensionPixelSize(5, 0);
		a.recycle();

		// Clearing the will-not-draw flag makes the framework run this view's own draw pass; the
		// divider counts only when its height is positive.
		if (topLeftDrawable != null || topRightDrawable != null || bottomLeftDrawable != null || (dividerDrawable != null && dividerHeight > 0)) {
			setWillNotDraw(false);
		}
	}

	private void setChildrenEnabled(View view, boolean enabled) {
		if (!(view instanceof ViewGroup)) {
			return;
		}
		ViewGroup group = (ViewGroup)view;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			child.setEnabled(enabled);
			// FrameLayoutEx children are enabled themselves, but their subtrees are not walked.
			if (!(child instanceof FrameLayoutEx)) {
				setChildrenEnabled(child, enabled);
			}
		}
	}

	public void updateVisibilityState() {
		if (visibilityListener == null) {
			return;
		}
		ViewParent parent = this.getParent();
		if (!(parent instanceof ListViewEx)) {
			return;
		}
		boolean visible = false;
		if (((ListViewEx)parent).getVisibility() == VISIBLE) {
			int[] pos1 = new int[2];
			int[] pos2 = new int[2];
			this.getLocationOnScreen(pos1);
			((View)parent).getLocationOnScreen(pos2);
			int viewportHeight = ((View)parent).getHeight();
			// Example: a parent at screen top 100 with height 500 spans 100 to 600. A view at top
			// 550 with height 80 has its midpoint at 590 and is visible, while one at 580 reaches
			// 620 and is not. A view shorter than 2 pixels, or a zero-height viewport, is never
			// visible.
			int viewY = this.getHeight() / 2;
			int elementY = pos1[1] + viewY;
			visible = viewportHeight > 0 && viewY > 0 && (pos2[1] + viewportHeight) >= elementY && elementY >= pos2[1];
		}
		if (isVisibleToUser == visible) {
			return;
		}
		isVisibleToUser = visible;
		// Becoming hidden only updates the flag; the listener is called only on a change to
		// visible.
		if (isVisibleToUser) {
			ViewVisibilityListener listener = visibilityListener.get();
			if (listener != null) {
				listener.onVisibilityChanged(this);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			// Any exception from drawing the children is swallowed, so the corner overlays and
			// divider still paint.
			super.dispatchDraw(canvas);
		} catch (Throwable ex) { }
		drawCornerDrawable(topLeftDrawable, Corner.TOP_LEFT, canvas, topLeftPadding, topLeftSize);
		drawCornerDrawable(topRightDrawable, Corner.TOP_RIGHT, canvas, topRightPadding, topRightSize);
		drawCornerDrawable(bottomLeftDrawable, Corner.BOTTOM_LEFT, canvas, bottomLeftPadding, bottomLeftSize);
		if (dividerHeight > 0 && dividerDrawable != null) {
			// The divider fills the top dividerHeight pixels across the full width, over the
			// children.
			dividerDrawable.setBounds(0, 0, this.getWidth(), dividerHeight);
			dividerDrawable.draw(canvas);
		}
	}

    @Override
	protected void dispatchSetPressed(boolean pressed) {
		// Only children that duplicate the parent state receive the pressed state.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.isDuplicateParentStateEnabled()) {
				child.setPressed(pressed);
			}
		}
	}

    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A listener that consumes the event keeps it from the children; an exception during
		// normal dispatch reports the event as unhandled.
		if (dispatchTouchListener != null && dispatchTouchListener.onTouch(this, ev)) {
			return true;
		}
		try {
			return super.dispatchTouchEvent(ev);
		} catch (Throwable ex) {
			return false;
		}
	}

    @Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Each frame either retries registration or, once tracking, recomputes visibility, so
		// scrolling inside the list refreshes the state.
		if (!isVisibilityTracked) {
			updateListRegistration();
		} else {
			updateVisibilityState();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttached = true;
		// Reset so that the first check after attaching can report the view as visible again.
		isVisibleToUser = false;
		updateListRegistration();

		if (attachListener == null) {
            return;
        }
        ViewAttachListener a = attachListener.get();
		if (a != null) {
			a.onAttached(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttached = false;
		// Runs while the parent is still set and before the listeners are cleared, so the view
		// leaves the parent's listener list.
		updateListRegistration();
		isVisibleToUser = false;
		dispatchTouchListener = null;

		if (attachListener != null) {
            ViewAttachListener a = attachListener.get();
			if (a != null) {
				a.onDetached(this);
			}
		}

		// These listeners must be set again after the view is reattached; the attach listener is
		// kept.
		sizeListener = null;
		layoutListener = null;
		visibilityListener = null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (layoutListener == null) {
            return;
        }
        layoutListener.onLayout(this, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Example: with maxWidth 600, a spec offering 1080 becomes 600 with the same mode; an
		// offer of 480 is left as is.
		if (maxWidth > 0 && maxWidth < width) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(
				maxWidth,
				MeasureSpec.getMode(widthMeasureSpec)
			);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeListener == null) {
            return;
        }
        sizeListener.onSizeChanged(this, w, h);
	}

    @Override
    public void setAttachEvents(ViewAttachListener listener) {
		if (listener != null) {
			attachListener = new WeakReference<>(listener);
		} else {
			attachListener = null;
		}
	}

    public void setBottomLeftDrawable(Drawable d) {
		bottomLeftDrawable = d;
		invalidate();
	}

    public void setBottomLeftPadding(float padding) {
		bottomLeftPadding = padding;
		invalidate();
	}

    public void setDispatchTouchEventListener(OnTouchListener listener) {
		dispatchTouchListener = listener;
	}

    @Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setChildrenEnabled(this, enabled);
	}

    @Override
    public void setLayoutEvents(ViewLayoutListener listener) {
		this.layoutListener = listener;
	}

    @Override
    public void setSizeEvents(ViewSizeListener listener) {
		sizeListener = listener;
	}

    public void setTopLeftDrawable(Drawable d) {
		topLeftDrawable = d;
		invalidate();
	}

    public void setTopLeftPadding(float padding) {
		topLeftPadding = padding;
		invalidate();
	}

    public void setTopRightDrawable(Drawable d) {
		topRightDrawable = d;
		invalidate();
	}

    public void setTopRightPadding(float padding) {
		topRightPadding = padding;
		invalidate();
	}

    @Override
    public void setVisibilityEvents(ViewVisibilityListener listener) {
		if (listener != null) {
			visibilityListener = new WeakReference<>(listener);
		} else {
			visibilityListener = null;
		}
		// Reset so the new listener is told the next time the view is found visible; drawing is
		// enabled because draw drives tracking.
		isVisibleToUser = false;
		if (listener != null) {
			setWillNotDraw(false);
		}
		updateListRegistration();
	}
}
