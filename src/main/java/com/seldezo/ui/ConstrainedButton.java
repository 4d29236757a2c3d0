/*
 * Button whose compound drawables are drawn at one opacity while enabled and another while
 * disabled. onDraw applies the alpha for the current state, lets the base class draw, then puts
 * the drawables back at full opacity. The drawing flag blocks the invalidate calls that these
 * alpha changes can trigger.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.lanrinex.pocid.shared.StyleableIds;

public class ConstrainedButton extends AppCompatButton {
    private int enabledAlpha = 255;
    private int disabledAlpha = 255;
    private boolean drawing;

    public ConstrainedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ConstrainedButton(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public ConstrainedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (attrs == null)
            return;
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ConstrainedButton, defStyle, 0);
        // Index 1 holds the enabled alpha and index 0 the disabled alpha; both default to 255 and
        // are clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
        enabledAlpha = a.getInteger(1, 255);
        if (enabledAlpha < 0)
            enabledAlpha = 0;
        else if (enabledAlpha > 255)
            enabledAlpha = 255;
        disabledAlpha = a.getInteger(0, 255);
        disabledAlpha = disabledAlpha < 0 ? 0 : (disabledAlpha > 255 ? 255 : disabledAlpha);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable[] compoundDrawables = getCompoundDrawables();
        for (Drawable d : compoundDrawables) {
            if (d != null) {
                drawing = true;
                // With a disabled alpha of 128, a disabled button shows its icons at about half
                // opacity.
                d.setAlpha(isEnabled() ? enabledAlpha : disabledAlpha);
                drawing = false;
            }
        }
        super.onDraw(canvas);
        for (Drawable d : compoundDrawables) {
            if (d != null) {
                drawing = true;
                d.setAlpha(255);
                drawing = false;
            }
        }
    }

    @Override
    public void invalidate() {
        // Setting a drawable's alpha can call back into the view's invalidate, and skipping that
        // here keeps one draw from scheduling another.
        if (drawing)
            return;
        super.invalidate();
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (drawing)
            return;
        super.invalidate(l, t, r, b);
    }

    @Override
    public void invalidate(Rect dirty) {
        if (drawing)
            return;
        super.invalidate(dirty);
    }
}
