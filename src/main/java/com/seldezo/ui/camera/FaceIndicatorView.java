/*
 * Draws white outline circles over detected faces. A matrix maps the camera's face coordinates
 * into preview pixels, and offsets centre the preview on the display. The matrix is built from
 * mirror, displayOrientation and the preview size only when the view turns VISIBLE. Those values
 * must therefore be set before the view is shown.
 */
package com.seldezo.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.lanrinex.pocid.R;
import com.seldezo.ui.ListViews;
import com.seldezo.ui.SeldezoBaseApplication;

@SuppressWarnings("deprecation")
public class FaceIndicatorView extends View {

    private Paint paint;
    private boolean mirror;
    private int displayOrientation;
    private Camera.Face[] faces;
    private RectF mappedRect;
    private Matrix matrix;
    private int previewWidth;
    private int previewHeight;
    /**
     * Half the difference between the display size and the preview size, added at draw time to
     * centre circles on the screen.
     */
    private int offsetX;
    private int offsetY;

    private void initPaint() {
        mappedRect = new RectF();

        matrix = new Matrix();

        paint = new Paint();

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(ListViews.getDimension(R.dimen.touch_indicator_stroke_width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (faces != null && faces.length > 0) {
            canvas.save();

            for (Camera.Face face : faces) {
                // Faces scoring below 50 are not drawn.
                if (face.score >= 50) {
                    mappedRect.set(face.rect);
                    matrix.mapRect(mappedRect);

                    // The circle's radius is half the mapped rectangle's width, so its height is
                    // ignored.
                    canvas.drawCircle(mappedRect.centerX() + offsetX, mappedRect.centerY() + offsetY,
                            mappedRect.width() / 2, paint);
                }
            }

            canvas.restore();
        }
    }

    public FaceIndicatorView(Context context) {
        super(context);

        initPaint();
    }

    public FaceIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    public FaceIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
    }

    /**
     * Only stores the angle; it enters the matrix at the next switch from hidden to VISIBLE.
     */
    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        invalidate();
    }

    public void setFaces(Camera.Face[] faces) {
        this.faces = faces;
        invalidate();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setPreviewViewHeight(int height) {
        previewHeight = height;
        // Example: with a display height of 1920 and a preview height of 1440, offsetY is (1920 -
        // 1440) / 2 = 240.
        offsetY = (SeldezoBaseApplication.getInstance().getDisplayMetrics().heightPixels - previewHeight) / 2;
    }

    public void setPreviewViewWidth(int width) {
        previewWidth = width;
        offsetX = (SeldezoBaseApplication.getInstance().getDisplayMetrics().widthPixels - previewWidth) / 2;
    }

    @Override
    public void setVisibility(int visibility) {
        // The matrix is rebuilt only on a change to VISIBLE. Calling this again while already
        // visible keeps the old matrix.
        if (visibility == VISIBLE && visibility != getVisibility()) {
            float scaleX = mirror ? -1 : 1;

            matrix.setScale(scaleX, 1);

            matrix.postRotate(displayOrientation);

            // Face coordinates range from -1000 to 1000 on both axes
            matrix.postScale(previewWidth / 2000f, previewHeight / 2000f);

            matrix.postTranslate(previewWidth / 2f, previewHeight / 2f);
        }

        super.setVisibility(visibility);
    }
}
