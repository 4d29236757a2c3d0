/*
 * Frame layout that clamps its measured size between minimum and maximum widths and heights, and
 * can force itself square. onMeasure lets the base class measure first. It measures again with
 * exact specs each time a clamp or the square rule changes a dimension, so the children are
 * measured for the final size.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lanrinex.pocid.shared.StyleableIds;

public class ConstrainedFrameLayout extends FrameLayout {
    private boolean square;
    private int minWidth;
    private int minHeight;
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public ConstrainedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ConstrainedFrameLayout(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public ConstrainedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Drawing is turned on so the layout's own onDraw is called.
        setWillNotDraw(false);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ConstrainedFrameLayout, defStyle, 0);
            // Styleable indices map as 4 square, 3 min width, 2 min height, 1 max width and 0 max
            // height; an unlimited maximum is Integer.MAX_VALUE.
            square = a.getBoolean(4, false);
            minWidth = a.getDimensionPixelSize(3, 0);
            minHeight = a.getDimensionPixelSize(2, 0);
            maxWidth = a.getDimensionPixelSize(1, Integer.MAX_VALUE);
            maxHeight = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
            a.recycle();
        }
    }

    @Override
    public void setMinimumWidth(int value) {
        minWidth = value;
        super.setMinimumWidth(value);
    }

    @Override
    public void setMinimumHeight(int value) {
        minHeight = value;
        super.setMinimumHeight(value);
    }

    public void setMaxWidth(int value) {
        if (maxWidth != value) {
            maxWidth = value;
            requestLayout();
        }
    }

    public void setMaxHeight(int value) {
        if (maxHeight != value) {
            maxHeight = value;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A -1 marker shows whether the base pass set a size; if it is still there, no constraint
        // is applied.
        setMeasuredDimension(-1, -1);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (width == -1 || height == -1)
            return;

        // With no constraint set, the base measurement stands and no extra pass is made.
        if (!square && maxWidth == Integer.MAX_VALUE && maxHeight == Integer.MAX_VALUE && minWidth <= 0 && minHeight <= 0)
            return;

        // The maximum is applied before the minimum, so when they conflict the minimum wins: max
        // 100 with min 150 gives 150.
        int newWidth = Math.max(Math.min(width, maxWidth), minWidth);
        if (newWidth != width) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }

        int newHeight = Math.max(Math.min(height, maxHeight), minHeight);
        if (newHeight != height) {
            // The clamped width spec is reused so the width stays fixed while the height is
            // corrected.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }

        if (!square)
            return;

        // For example, 500x300 with max width 400, min height 350 and square set goes to 400 wide,
        // then 350 high, then 350x350.
        int size = Math.min(width, height);
        if (width != size || height != size)
            super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }
}
