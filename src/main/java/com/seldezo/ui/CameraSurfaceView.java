/*
 * Hosts a single SurfaceView for a camera preview and sizes it to the preview's aspect ratio.
 * setPreviewSize stores the size and requests a layout. onMeasure then makes the view as tall as
 * its width times the preview's long-to-short ratio. onLayout scales the child to cover the whole
 * view and centres it, so the overflow spills past the edges; until a size is known, the child
 * fills the view's bounds.
 */
package com.seldezo.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.seldezo.client.core.LogKt;

public class CameraSurfaceView extends ViewGroup {
    private SurfaceView surfaceView;
    private Point previewSize;
    private boolean layoutApplied = false;

    public CameraSurfaceView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        this.addView(surfaceView);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        surfaceView = new SurfaceView(context);
        this.addView(surfaceView);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Before a preview size is known, every layout pass reruns this block; afterwards the
        // child is repositioned only when the view's bounds change.
        if ((changed || !layoutApplied) && getChildCount() > 0) {
            View child = getChildAt(0);

            int width = right - left;
            int height = bottom - top;

            int previewWidth = width;
            int previewHeight = height;
            if (previewSize != null)
            {
                // The preview's x and y are swapped, so a 640x480 preview is fitted as 480 wide
                // and 640 tall.
                previewWidth = previewSize.y;
                previewHeight = previewSize.x;
                layoutApplied = true;
            }

            int newWidth;
            int newHeight;

            // A zero dimension, such as before the view has bounds, collapses the child to an
            // empty rectangle instead of dividing by zero.
            if (previewWidth > 0 && previewHeight > 0)
            {
                // For a 1080x1920 view and that preview, 1080*640 is less than 1920*480, so the
                // child becomes 1440x1920 and runs from -180 to 1260, cropping 180 pixels on each
                // side.
                if (width * previewHeight < height * previewWidth) {
                    newWidth = height * previewWidth / previewHeight;
                    newHeight = height;
                } else {
                    newWidth = width;
                    newHeight = width * previewHeight / previewWidth;
                }

                child.layout((width - newWidth) / 2, (height - newHeight) / 2,
                        (width + newWidth) / 2, (height + newHeight) / 2);
            }
            else
                child.layout(0, 0, 0, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        int newWidth;
        int newHeight;
        if (previewSize != null) {
            int w = previewSize.x;
            int h = previewSize.y;
            float aspectRatio;
            // The ratio is always at least 1, so a 640x480 preview at width 1080 gives a height of
            // 1440, whatever height the parent offered.
            if (w >= h)
                aspectRatio = (float)w / h;
            else
                aspectRatio = (float)h / w;

            newWidth = width;
            newHeight = (int)(newWidth * aspectRatio);
        }
        else
        {
            newWidth = width;
            newHeight = height;
        }

        setMeasuredDimension(newWidth, newHeight);
    }

    public void setPreviewSize(Point previewSize)
    {
        // A null size is ignored, and the previous one is kept.
        if (previewSize != null)
        {
            this.previewSize = previewSize;
			LogKt.logVerbose("requestLayout: " + previewSize);
            requestLayout();
        }
    }

}
