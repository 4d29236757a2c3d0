/*
 * Extends FrameLayout to paint an optional divider drawable across its top edge, report size
 * changes to a weakly held listener and pass its enabled state to all descendants. The divider's
 * drawable and height come from styled attributes, and drawing is switched on only when both are
 * set, the height being positive.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanrinex.pocid.shared.StyleableIds;

import java.lang.ref.WeakReference;

public class FrameLayoutEx extends FrameLayout
{
    public interface SizeListener {
        void onSizeChanged2(FrameLayoutEx layout, int w, int h);
    }

    private Drawable dividerDrawable;
    private int dividerHeight;
    /**
     * Held weakly, so the listener is not kept alive by the view; once it is collected, size
     * callbacks stop.
     */
    private WeakReference<SizeListener> sizeEvents;

    public FrameLayoutEx(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public FrameLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public FrameLayoutEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Without attributes, as with the one-argument constructor, no divider is set up; index 0
        // is read as the drawable and index 1 as the height in pixels.
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.FrameLayoutEx, defStyle, 0);
        if (a != null) {
            this.dividerDrawable = a.getDrawable(0);
            this.dividerHeight = a.getDimensionPixelSize(1, 0);
            a.recycle();
        }

        if (dividerDrawable != null && dividerHeight > 0) {
            setWillNotDraw(false);
        }
    }

    private void setChildrenEnabled(View parent, boolean enabled) {
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup vg = (ViewGroup)parent;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enabled);
            // A nested FrameLayoutEx is not recursed into here, because its own setEnabled
            // override already passes the state to its children.
            if (!(child instanceof FrameLayoutEx)) {
                setChildrenEnabled(child, enabled);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Painted after the children, over a strip as wide as the view and dividerHeight pixels
        // high.
        if (dividerHeight > 0 && dividerDrawable != null) {
            dividerDrawable.setBounds(0, 0, getWidth(), dividerHeight);
            dividerDrawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (sizeEvents == null) {
            return;
        }
        SizeListener l = sizeEvents.get();
        if (l == null) {
            return;
        }
        l.onSizeChanged2(this, w, h);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setChildrenEnabled(this, enabled);
    }

    public void setSizeEvents(SizeListener sizeEvents) {
        // Passing null removes the listener.
        this.sizeEvents = sizeEvents == null ? null : new WeakReference<SizeListener>(sizeEvents);
    }
}
