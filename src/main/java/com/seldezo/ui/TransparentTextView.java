/*
 * Text view that draws its text colours with a fixed alpha, by default 160 out of 255. Any colour
 * or alpha change clears alphaApplied, and the next onDraw replaces the alpha of every colour
 * state with textAlpha before drawing.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TransparentTextView extends AppCompatTextView {

    public TransparentTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TransparentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentTextView(Context context) {
        super(context);
    }

    private int textAlpha = 160;
    private boolean alphaApplied;

    /**
     * The value replaces the alpha channel, so 0 hides the text and 255 makes it opaque; the
     * change shows on the next draw.
     */
    public void setTextAlpha(int textAlpha) {
        alphaApplied = false;
        this.textAlpha = textAlpha;
        invalidate();
    }

    @Override
    public void setTextColor(int color) {
        // Routed through the ColorStateList overload so that both setters reset alphaApplied.
        setTextColor(ColorStateList.valueOf(color));
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        alphaApplied = false;
        super.setTextColor(colors);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(!alphaApplied) {
            ColorStateList oscl = getTextColors();
            if (oscl != null) {
                ColorStateList cl = oscl.withAlpha(textAlpha);
                // The base setter is called directly so the adjusted colours are stored; the flag
                // then makes later draws skip this step until the colours or alpha change again.
                super.setTextColor(cl);
            }
            alphaApplied = true;
        }
        super.onDraw(canvas);
    }
}
