/*
 * Text view that unbinds itself from IconHelper whenever any drawable passed to its background or
 * compound drawable setters is a pending icon according to IconHelper.isPendingIcon. It also
 * swallows any Throwable raised while the base class handles a focus change, so such errors do not
 * propagate to the caller.
 */
package com.seldezo.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.seldezo.core.cache.IconHelper;

public class TextViewEx extends AppCompatTextView {

    public TextViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewEx(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        try {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
        catch(Throwable ex) {
            // Failures while changing focus are ignored
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable background) {
        // The unbind comes before the base setter, so the new drawable is applied only after the
        // view is detached from IconHelper.
        if(IconHelper.isPendingIcon(background)) {
            IconHelper.unbindView(this);
        }

        super.setBackgroundDrawable(background);
    }

    @Override
    public void setCompoundDrawables(final Drawable left, final Drawable top, final Drawable right, final Drawable bottom) {
        // A single pending drawable on any of the four sides is enough to unbind the whole view.
        if(IconHelper.isPendingIcon(left) ||
                IconHelper.isPendingIcon(top) ||
                IconHelper.isPendingIcon(right) ||
                IconHelper.isPendingIcon(bottom)) {
            IconHelper.unbindView(this);
        }

        super.setCompoundDrawables(left, top, right, bottom);
    }
}
