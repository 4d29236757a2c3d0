/*
 * Text span that scales the font size by a factor and recolors the text, using either a fixed
 * color or a color state list resolved against the paint's drawable state. It also shifts the
 * baseline by the change in ascent, corrected for the gap between top and ascent.
 */
package com.seldezo.ui;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

class TextSizeColorSpan extends MetricAffectingSpan {
    private float scale;
    private int color;
    private ColorStateList colorStateList;

    public TextSizeColorSpan(float scale, int color) {
        this.scale = scale;
        this.color = color;
    }

    public TextSizeColorSpan(float scale, ColorStateList

            colorStateList) {
        super();
        this.scale = scale;
        this.colorStateList = colorStateList;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        // The size and baseline changes are applied first, so drawing uses the same metrics as
        // measuring.
        updateMeasureState(textPaint);
        // A color state list, when given, overrides color, and it yields 0 when no state matches.
        if (colorStateList != null) {
            textPaint.setColor(colorStateList
                    .getColorForState(textPaint.drawableState, 0));
        } else
            textPaint.setColor(color);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        float oldAscent = textPaint.ascent();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float oldDifference = metrics.top - metrics.ascent;

        textPaint.setTextSize(textPaint.getTextSize() * scale);

        float newAscent = textPaint.ascent();

        // For example, ascent -20, top -22 and scale 0.5 give a new ascent of -10, so the shift
        // changes by -(-10 + 20 + 2) = -12, moving the smaller text 12 pixels toward the top of
        // the line.
        textPaint.baselineShift -= (newAscent - oldAscent
                - oldDifference);
    }
}
