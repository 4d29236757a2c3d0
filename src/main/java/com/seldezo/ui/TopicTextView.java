/*
 * Upper-case text view that paints its own rounded fill and, when a border colour is set, a thin
 * rounded outline before the text. readAttributes runs from every constructor and takes the fill
 * colour, corner radius and text colour from styled attributes. draw then paints the fill, the
 * optional border and finally the base view's content on top.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.lanrinex.pocid.shared.StyleableIds;

public class TopicTextView extends TextViewUpperCase {
    public TopicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    public TopicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TopicTextView(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Clearing the will-not-draw flag keeps the view drawing even when it has no background of
        // its own.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);

        if (attrs != null) {
            // Index 0 gives the fill colour (default opaque black), 1 the corner radius in pixels
            // (default -1) and 2 the text colour (default opaque white); without attrs the field
            // defaults stay.
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.TopicTextView, defStyleAttr, 0);
            if (a != null) {
                this.cornerRadius = a.getDimensionPixelSize(1, -1);
                int backgroundColor = a.getColor(0, 0xff000000);
                int textColor = a.getColor(2, 0xffffffff);
                this.fillColor = backgroundColor;
                setTextColor(textColor);
                a.recycle();
            }
        }
    }

    private int cornerRadius = -1;
    /**
     * 0 means no border is drawn; setBorderColor redraws only when the value really changes.
     */
    private int borderColor;
    private int fillColor = 0xff000000;

    public void setBorderColor(int color) {
        if (borderColor != color) {
            borderColor = color;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        if (borderColor != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            // The stroke is one density-independent pixel wide; on a screen with density 2, for
            // example, that is 2 px.
            float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            paint.setStrokeWidth(strokeWidth);
            float offset = strokeWidth / 2;
            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // outline inside the view: a 2 px stroke is inset by 1 px.
            rect.inset(offset, offset);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
        // The base view draws after the fill and border, so the text lies on top, and any
        // background drawable the view has would cover the fill.
        super.draw(canvas);
    }
}
