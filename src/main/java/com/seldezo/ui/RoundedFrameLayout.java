/*
 * Renders the child views into an offscreen ARGB bitmap, then erases pixels from that bitmap so
 * that only an inset rounded rectangle remains, optionally with a caret cut at the top or bottom
 * edge, and copies the result onto the real canvas. The look is set once at construction from five
 * styled attributes, and draw reads them each frame. The back buffer is cached between frames and
 * released when the size changes or the view is detached. Small corner and caret bitmaps are built
 * and recycled within a single draw. drawCaret is a helper called only from draw once the caret
 * bitmap is ready.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.lanrinex.pocid.shared.StyleableIds;
import com.seldezo.client.core.LogKt;

/**
 * A frame layout that draws its content with rounded corners.
 * <p>
 * Optionally draws a border shadow and a caret anchored at the top or the bottom
 * edge of the frame, depending on the caret gravity.
 */
public class RoundedFrameLayout extends ConstrainedFrameLayout {
    /** Round caret. */
    private final static int CARET_TYPE_ROUND = 1;

    /** Diamond-shaped caret. */
    private final static int CARET_TYPE_OCTAGON = 2;

    /**
     * Thickness in pixels of the strips erased along each edge, and the half-size of the caret
     * bitmap; without attributes it stays 0.
     */
    private int cornerRadius;
    /**
     * Back buffer for the children, reused while width and height match and recycled on resize or
     * detach.
     */
    private Bitmap offscreenBitmap;
    private boolean hasBorder;
    /**
     * Only the TOP and BOTTOM bits are tested, TOP first; without attributes it stays 0, which
     * matches neither.
     */
    private int caretGravity;
    /**
     * Adding one gives r, the radius of the circle used to round the inner corners in draw.
     */
    private int shadowRadius;
    /**
     * 0 means no caret; 1 and 2 select the shapes named by the constants above.
     */
    private int caretType;

    public RoundedFrameLayout(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Used by every constructor: enables drawing, disables the drawing cache and selects a
     * software layer before reading attributes; with null attrs every field keeps its default of
     * zero or false.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        super.setWillNotDraw(false);
        super.setWillNotCacheDrawing(false);
        super.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (attrs != null) {
            // Indices 0 to 4 are read as corner radius, caret gravity, caret type, shadow radius
            // and border flag; caret gravity defaults to BOTTOM only on this path.
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.RoundedFrameLayout, defStyle, 0);
            shadowRadius = a.getDimensionPixelSize(3, 0);
            cornerRadius = a.getDimensionPixelSize(0, 0);
            hasBorder = a.getBoolean(4, false);
            caretType = a.getInt(2, 0);
            caretGravity = a.getInt(1, Gravity.BOTTOM);
            a.recycle();
        }
    }

    /**
     * Recycling and nulling the buffer here makes the next draw allocate a fresh one at the
     * current size.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (offscreenBitmap != null) {
            offscreenBitmap.recycle();
            offscreenBitmap = null;
        }
    }

    /**
     * Disables drawing with the cache.
     *
     * @return false
     */
    @Override
    public boolean isAlwaysDrawnWithCacheEnabled() {
        return false;
    }

    /**
     * Paints the children into the back buffer, masks corners, edges and caret with transparent
     * pixels, optionally draws shadow rings behind, then copies the buffer to the given canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        //skip empty controls and controls that do not use any of the features
        if (!hasBorder || cornerRadius < 1) {
            if (caretType == 0 || cornerRadius < 1) {
                if (cornerRadius < 1 && shadowRadius < 1) {
                    super.draw(canvas);
                    return;
                }
            }
        }

        // Example: shadowRadius 4 gives r = 5, so the corner bitmap below is 10x10.
        int r = shadowRadius + 1;

        // Create backbuffer lazily
        Bitmap newBitmap = offscreenBitmap;
        // A buffer of the wrong size is dropped here so the next block recreates it at the current
        // size.
        if ((newBitmap != null) && ((width != newBitmap.getWidth()) || (height != newBitmap.getHeight()))) {
            newBitmap.recycle();
            newBitmap = null;
            offscreenBitmap = newBitmap;
        }

        if ((newBitmap == null) || newBitmap.isRecycled()) {
            try {
                newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                offscreenBitmap = newBitmap;
            } catch (Throwable ex) {
                LogKt.logError("Failed to create temporary bitmap " + width + "x" + height, ex);
            }
        }

        // If allocation failed, the children are drawn unmasked instead of not at all.
        if ((newBitmap == null) || newBitmap.isRecycled()) {
            super.draw(canvas);
            return;
        }

        Bitmap corner = null;
        // Needs shadowRadius of at least 1 and room for two insets on each axis; with r = 5 and
        // cornerRadius 8, width and height must both exceed 26.
        if ((r > 1) && (width > 2 * (r + cornerRadius)) && (height > 2 * (r + cornerRadius))) {
            try {
                corner = Bitmap.createBitmap(2 * r, 2 * r, Bitmap.Config.ARGB_8888);
            } catch (Throwable ex) {
                LogKt.logError("Failed to create round corner bitmap " + (2 * r) + "x" + (2 * r), ex);
            }
        }

        Bitmap caret = null;
        // The caret bitmap is 2 * cornerRadius square and uses the same size test as the corner
        // bitmap.
        if ((caretType != 0) && (cornerRadius > 0) && (width > 2 * (r + cornerRadius)) && (height > 2 * (r + cornerRadius))) {
            try {
                caret = Bitmap.createBitmap(2 * cornerRadius, 2 * cornerRadius, Bitmap.Config.ARGB_8888);
            } catch (Throwable ex) {
                LogKt.logError("Failed to create caret bitmap " + (2 * cornerRadius) + "x" + (2 * cornerRadius), ex);
            }
        }

        // Paint that makes pixels transparent
        Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR makes every pixel it touches fully transparent; all later erasing uses this paint.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Clear the back buffer
        newBitmap.eraseColor(0);

        Canvas targetCanvas = new Canvas(newBitmap);
        targetCanvas.drawPaint(clearPaint);

        // Draw the control into the back buffer
        try {
            // If the children throw while drawing, the method returns without painting anything on
            // the real canvas.
            super.draw(targetCanvas);
        } catch (Throwable ex) {
            targetCanvas.setBitmap(null);
            return;
        }

        Paint opaqueWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
        opaqueWhite.setColor(0xffffffff);

        Paint solid = new Paint(Paint.ANTI_ALIAS_FLAG);
        solid.setColor(0xffffffff);
        // With DST_ATOP, buffer pixels survive only where the drawn bitmap is opaque, so
        // transparent areas of a mask bitmap erase the buffer beneath them.
        solid.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

        if (corner != null) {
            // Compute rounded corners
            corner.eraseColor(0);
            Canvas mc = new Canvas(corner);
            mc.drawPaint(clearPaint);
            mc.drawCircle(r, r, r, opaqueWhite);
            mc.setBitmap(null);

            // Each quadrant of the white circle goes to the matching corner of the rectangle inset
            // by cornerRadius, cutting away the part of that r by r square outside the arc.
            Rect source = new Rect(0, 0, r, r);
            RectF destination = new RectF(cornerRadius, cornerRadius, cornerRadius + r, cornerRadius + r);
            targetCanvas.drawBitmap(corner, source, destination, solid);

            source.set(r, 0, 2 * r, r);
            destination.set(width - r - cornerRadius, cornerRadius, width - cornerRadius, cornerRadius + r);
            targetCanvas.drawBitmap(corner, source, destination, solid);

            source.set(0, r, r, 2 * r);
            destination.set(cornerRadius, height - r - cornerRadius, cornerRadius + r, height - cornerRadius);
            targetCanvas.drawBitmap(corner, source, destination, solid);

            source.set(r, r, 2 * r, 2 * r);
            destination.set(width - r - cornerRadius, height - r - cornerRadius, width - cornerRadius, height - cornerRadius);
            targetCanvas.drawBitmap(corner, source, destination, solid);

            corner.recycle();
        }

        if (cornerRadius > 0) {
            // Clear the frame edges around the content
            int mid = width / 2;
            // Example: width 200 and cornerRadius 8 give mid 100 and caretX 104.
            int caretX = mid + cornerRadius / 2;
            int rectTop = 0;
            // rectTop is the edge the caret is anchored to: 0 for TOP, the view height for BOTTOM,
            // and 0 when neither bit is set.
            if ((caretGravity & Gravity.TOP) == Gravity.TOP) {
                rectTop = 0;
            } else if ((caretGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                rectTop = height;
            }

            if (caret != null) {
                // Compute round caret
                caret.eraseColor(0xffffffff);

                Canvas mc;
                switch (caretType) {
                    case CARET_TYPE_ROUND:
                        mc = new Canvas(caret);
                        mc.drawCircle(cornerRadius, cornerRadius, cornerRadius, clearPaint);
                        mc.setBitmap(null);
                        drawCaret(targetCanvas, caret, clearPaint, solid, caretX, rectTop, cornerRadius, caretGravity, width, height);
                        break;
                    case CARET_TYPE_OCTAGON:
                        mc = new Canvas(caret);

                        Path octagon = new Path();
                        octagon.moveTo(0, cornerRadius);
                        octagon.lineTo(cornerRadius, 0);
                        octagon.lineTo(2 * cornerRadius, cornerRadius);
                        octagon.lineTo(cornerRadius, 2 * cornerRadius);
                        octagon.lineTo(0, cornerRadius);
                        octagon.close();

                        mc.drawPath(octagon, clearPaint);
                        mc.setBitmap(null);
                        drawCaret(targetCanvas, caret, clearPaint, solid, caretX, rectTop, cornerRadius, caretGravity, width, height);
                        break;
                }

                // Without a caret bitmap, the whole caret-side strip is erased, so the content
                // keeps only its inset rectangle.
                caret.recycle();
            } else if ((caretGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                // Mask caret areas
                targetCanvas.drawRect(0, height - cornerRadius, width, height, clearPaint);
            } else {
                targetCanvas.drawRect(0, 0, width, cornerRadius, clearPaint);
            }

            // The other three edges are always erased to cornerRadius depth, leaving the caret
            // edge to the branches above.
            if ((caretGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                targetCanvas.drawRect(0, 0, width, cornerRadius, clearPaint);
                targetCanvas.drawRect(0, cornerRadius, cornerRadius, height - cornerRadius, clearPaint);
                targetCanvas.drawRect(width - cornerRadius, cornerRadius, width, height - cornerRadius, clearPaint);
            } else {
                targetCanvas.drawRect(0, height - cornerRadius, width, height, clearPaint);
                targetCanvas.drawRect(0, cornerRadius, cornerRadius, height - cornerRadius, clearPaint);
                targetCanvas.drawRect(width - cornerRadius, cornerRadius, width, height - cornerRadius, clearPaint);
            }
        }

        // Done
        targetCanvas.setBitmap(null);

        // The rings go onto the real canvas before the buffer is copied, so they end up behind the
        // content.
        if (hasBorder && (cornerRadius > 0)) {
            // Draw a gradient shadow around the rounded rectangle
            Paint grayTone = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Integer division: cornerRadius 8 gives step 4 and off 5, so the rings get alpha 4,
            // 8, up to 32; any cornerRadius above 32 gives step 0 and fully transparent rings.
            int step = 32 / cornerRadius;
            int off = (2 * cornerRadius) / 3;
            int c = step;

            for (int i = 0; i < cornerRadius; i++) {
                grayTone.setColor(Color.argb(c, 0, 0, 0));
                c += step;
                RectF outline = new RectF(
                    i + off, i + off,
                    width - i - off, height - i);
                // Ring i shrinks by i on the left, top and right; at i = 0 with r = 5 and
                // cornerRadius 8, the corner radius is 5 + 8 - 0 - 5 = 8.
                canvas.drawRoundRect(outline, r + cornerRadius - i - off, r + cornerRadius - i - off, grayTone);
            }
        }

        // Draw the back buffer
        canvas.drawBitmap(newBitmap, 0, 0, null);
    }

    /**
     * Draws the caret bitmap and clears the strips on both sides of the caret.
     *
     * @param canvas
     *        The canvas to draw into.
     * @param caret
     *        The caret bitmap; the caller recycles it.
     * @param clearPaint
     *        Paint for clearing pixels.
     * @param opaquePaint
     *        Paint for drawing the caret bitmap.
     * @param x
     *        X coordinate the caret is placed around.
     * @param height
     *        Y coordinate of the edge the caret is anchored at.
     * @param radius
     *        The caret radius in pixels.
     * @param gravity
     *        Vertical placement of the caret bitmap.
     * @param viewWidth
     *        Width of the view.
     * @param viewHeight
     *        Height of the view.
     */
    private void drawCaret(Canvas canvas, Bitmap caret, Paint clearPaint, Paint opaquePaint, int x, int height, int radius, int gravity, int viewWidth, int viewHeight) {
        // Example: x 104 and radius 8 give origin 92, leftMargin 100 and rightMargin 108, so the
        // caret spans 92 to 108.
        float leftMargin = x - radius * 0.5f;
        float rightMargin = x + radius * 0.5f;
        float origin = x - radius * 1.5f;
        float top = height;
        float bottom = 0;

        // For TOP, the lower two quadrants of the mask are drawn into the band from height to
        // radius, each into the half opposite its own: left quadrant on the right, right quadrant
        // on the left.
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            Rect source = new Rect(0, radius, radius, 2 * radius);
            RectF destination = new RectF(leftMargin, height, rightMargin, radius);
            canvas.drawBitmap(caret, source, destination, opaquePaint);

            source.set(radius, radius, 2 * radius, 2 * radius);
            destination.set(origin, height, leftMargin, radius);
            canvas.drawBitmap(caret, source, destination, opaquePaint);
        } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            // For BOTTOM, the upper two quadrants fill the last radius rows of the view, swapped
            // between the halves in the same way.
            Rect source = new Rect(0, 0, radius, radius);
            RectF destination = new RectF(leftMargin, viewHeight - radius, rightMargin, viewHeight);
            canvas.drawBitmap(caret, source, destination, opaquePaint);

            source.set(radius, 0, 2 * radius, radius);
            destination.set(origin, viewHeight - radius, leftMargin, viewHeight);
            canvas.drawBitmap(caret, source, destination, opaquePaint);
        }

        // The strip bounds use the cornerRadius and caretGravity fields, which equal the radius
        // and gravity arguments draw passes; when neither gravity bit is set, top and bottom are
        // both 0 and nothing is cleared.
        if ((caretGravity & Gravity.TOP) == Gravity.TOP) {
            bottom = height + cornerRadius;
        } else if ((caretGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            bottom = height - cornerRadius;
        } else {
            top = 0;
        }

        // Clear the strips on both sides of the caret
        canvas.drawRect(0, top, x - 1.5f * cornerRadius, bottom, clearPaint);
        // The two strips stop at origin and rightMargin, so only the caret span of the anchored
        // edge keeps content.
        canvas.drawRect(x + 0.5f * cornerRadius, top, viewWidth, bottom, clearPaint);
    }
}
