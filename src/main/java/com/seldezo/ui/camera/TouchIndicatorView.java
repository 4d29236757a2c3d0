/*
 * Draws one white outline circle, with its radius taken from a dimension resource, centred on the
 * last coordinates passed to setCoordinates.
 */
package com.seldezo.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanrinex.pocid.R;
import com.seldezo.ui.ListViews;

public class TouchIndicatorView extends View {

    private Paint paint;
    private int radius = 0;
    /**
     * The -1 defaults place the centre just outside the top-left corner, so before any touch only
     * a quarter arc of the circle is visible there.
     */
    private int touchX = -1;
    private int touchY = -1;

    private void initPaint() {
        radius = ListViews.getDimensionPixelSize(R.dimen.touch_indicator_radius);

        paint = new Paint();

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(ListViews.getDimension(R.dimen.touch_indicator_stroke_width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws on every pass with no check for a touch having happened.
        canvas.drawCircle(touchX, touchY, radius, paint);
    }

    public TouchIndicatorView(Context context) {
        super(context);
        initPaint();
    }

    public TouchIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TouchIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Does not call invalidate, so the circle moves only at the view's next redraw.
     */
    public void setCoordinates(int x, int y) {
        touchX = x;
        touchY = y;
    }
}
