/*
 * Draws a filled rectangle or oval, then an optional image looked up by key, then centred text, as
 * an Android Drawable with no intrinsic size. draw() paints into the bounds, while drawInBounds
 * can be called directly with any rectangle, a percentage offset and a flag that forces the image
 * to reload. Both paints are built on first draw from the stored fields, and the setters update
 * them if they already exist. The loaded image is cached together with the size it was loaded for;
 * setters reset that size to 0 to force a reload, and -1 records a failed load so it is not
 * retried.
 */
package app.contacts.avatar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import com.seldezo.core.cache.IconHelper.IconFactory;

public class InitialsDrawable extends Drawable {
    private CharSequence text;
    /**
     * 0 means reload on next draw, -1 means the last load failed, otherwise the smaller side in
     * pixels the cached image was loaded for.
     */
    private int imageSize;
    private boolean circular;
    private String imageKey;
    private Drawable imageDrawable;
    private int alpha;
    private Paint shapePaint;
    /**
     * A value of 0 draws no background at all.
     */
    private int backgroundColor;
    private TextPaint textPaint;
    private Typeface typeface;
    private int textStyle;
    private ColorFilter colorFilter;
    private int textColor;

    public InitialsDrawable() {
        // Without this, alpha would stay 0 and the text paint and image would be created fully
        // transparent.
        setAlpha(255);
    }

    /**
     * With a style, leftover style bits that the resulting typeface does not report are faked. For
     * BOLD_ITALIC (3) on a typeface reporting BOLD (1), 3 & ~1 leaves ITALIC, so only the -0.25
     * skew is applied. A null paint is skipped; the stored typeface and style are applied when the
     * paint is made on first draw.
     */
    private static void applyTypeface(TextPaint textPaint, Typeface typeface, int style) {
        if (textPaint == null)
            return;

        if (style > 0) {
            if (typeface == null)
                typeface = Typeface.defaultFromStyle(style);
            else
                typeface = Typeface.create(typeface, style);

            textPaint.setTypeface(typeface);
            style &= ~(typeface != null ? typeface.getStyle() : 0);
            textPaint.setFakeBoldText((style & Typeface.BOLD) != 0);
            textPaint.setTextSkewX((style & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            textPaint.setFakeBoldText(false);
            textPaint.setTextSkewX(0);
            textPaint.setTypeface(typeface);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Uses the bounds with no forced reload and no offset.
        drawInBounds(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom, false, 0, 0);
    }

    public void drawInBounds(Canvas canvas, float left, float top, float right, float bottom, boolean awaitImage, int offsetX, int offsetY) {
        float w = right - left;
        float h = bottom - top;

        // Moving the origin and clipping lets every later step draw in 0..w by 0..h; the matching
        // restore at the end returns the caller's canvas state.
        canvas.save();
        canvas.translate(left, top);
        canvas.clipRect(0, 0, w, h);

        if (backgroundColor != 0) {
            // The paint picks up the colour only when first made; later changes come through
            // setBackgroundColor.
            if (shapePaint == null) {
                shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                shapePaint.setDither(true);
                shapePaint.setAntiAlias(true);
                if (shapePaint != null)
                    shapePaint.setColor(backgroundColor);
            }

            if (circular)
                canvas.drawOval(new RectF(0, 0, w, h), shapePaint);
            else
                canvas.drawRect(0, 0, w, h, shapePaint);
        }

        // Below a tenth of a pixel in either direction nothing else is drawn, so the image is
        // never given empty bounds and the text size never reaches 0.
        if ((w > 0.1f) && (h > 0.1f)) {
            float size = Math.min(w, h);
            // Offsets are percentages of the smaller side: with a side of 80 and offsetX of 10 the
            // content moves 8 pixels right.
            canvas.translate(offsetX * size / 100, offsetY * size / 100);

            // imageSize of -1 marks an image that failed to load
            imageBlock:
            if ((imageKey != null) && (imageSize != -1)) {
                // With awaitImage the target size is 0, so the next test always drops the cached
                // image and every such draw loads it again.
                int iconSize = awaitImage ? 0 : Math.min((int)w, (int)h);
                // A size change also forces a reload: an image cached at 48 is loaded again when
                // drawn at 96.
                if (awaitImage || (imageSize != iconSize)) {
                    imageDrawable = null;
                    imageSize = 0;
                }

                if (imageDrawable == null) {
                    // Loaded fresh by key with the text colour passed in, which is why
                    // setTextColor drops the cached image.
                    imageDrawable = IconFactory.loadDrawableUncached(imageKey, null, 0, textColor);
                    // A failed load is remembered as -1 and only the image step is left, so the
                    // text is still drawn.
                    if (imageDrawable == null) {
                        imageSize = -1;
                        break imageBlock;
                    }
                    imageSize = iconSize;
                    // Alpha and colour filter reach the image only here, at load time; later calls
                    // to setAlpha or setColorFilter do not touch an image already loaded.
                    imageDrawable.setAlpha(alpha);
                    imageDrawable.setColorFilter(colorFilter);
                }

                int iw = imageDrawable.getIntrinsicWidth();
                int ih = imageDrawable.getIntrinsicHeight();

                float iwStep = (float)iw;
                float ihStep = (float)ih;
                // An intrinsic size below 1, such as -1 for a drawable without one, makes the
                // image fill the whole area; otherwise it is scaled to fit with its aspect kept.
                if ((iwStep < 1) || (ihStep < 1)) {
                    iw = (int)w;
                    ih = (int)h;
                } else {
                    // For a 200x100 image in 80x80, k is min(0.4, 0.8) = 0.4, giving 80x40, which
                    // the translate below centres at y offset 20.
                    float k = Math.min(w / iwStep, h / ihStep);
                    iw = (int)(iwStep * k);
                    ih = (int)(ihStep * k);
                }

                canvas.save();
                canvas.translate((w - iw) / 2, (h - ih) / 2);
                imageDrawable.setBounds(0, 0, iw, ih);
                imageDrawable.draw(canvas);
                canvas.restore();
            }

            if (text != null) {
                // Made once with the stored typeface, colour, alpha and filter; alpha is set after
                // the colour because setColor also replaces the paint's alpha.
                if (textPaint == null) {
                    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setDither(true);
                    textPaint.setAntiAlias(true);
                    applyTypeface(textPaint, typeface, textStyle);
                    if (textPaint != null)
                        textPaint.setColor(textColor);
                    if (textPaint != null)
                        textPaint.setAlpha(alpha);
                    if (textPaint != null)
                        textPaint.setColorFilter(colorFilter);
                }

                // Descent is measured at size 10 to get its ratio to text size, then the base size
                // of a side divided by 2.8 grows by that ratio. For a side of 84 the base is 30;
                // with a descent of 2.5 at size 10 the size becomes 30 + 30 * 2.5 / 10 = 37.5.
                float k = 10;
                textPaint.setTextSize(k);
                float s = Math.min(w, h);
                float ts = s / 2.8f;
                ts += (ts * textPaint.getFontMetrics().descent) / k;
                textPaint.setTextSize(ts);
                textPaint.setTextAlign(Paint.Align.CENTER);
                Rect textBounds = new Rect();
                String value = text.toString();
                textPaint.getTextBounds(value, 0, value.length(), textBounds);
                // Centre alignment puts the text's middle at w / 2, and the baseline is moved so
                // the middle of the glyph bounds lands on h / 2: with bounds top -20 and bottom 4
                // the middle is -8, so the baseline sits at h / 2 + 8.
                canvas.drawText(value, 0, value.length(), w / 2, (h / 2 - (textBounds.top + textBounds.bottom) / 2.0f), textPaint);
            }
        }
        canvas.restore();
    }

    public void setBackgroundColor(int value) {
        backgroundColor = value;
        if (shapePaint != null)
            shapePaint.setColor(value);
    }

    public void setTextColor(int value) {
        textColor = value;
        if (textPaint != null) {
            // Alpha is applied again because setColor replaces the paint's alpha with the colour's
            // own.
            textPaint.setColor(value);
            textPaint.setAlpha(alpha);
        }
        // Drops the cached image, and any recorded failure, so the next draw loads it with the new
        // colour.
        imageDrawable = null;
        imageSize = 0;
    }

    public void setImageKey(String value) {
        // null is compared as an empty string, so an unchanged key keeps the cached image; a new
        // key clears it and any recorded failure.
        if (((imageKey != null) ? imageKey : "").compareTo(((value != null) ? value : "")) == 0)
            return;

        imageKey = value;
        imageDrawable = null;
        imageSize = 0;
    }

    public void setCircular(boolean value) {
        circular = value;
    }

    public void setText(CharSequence value) {
        text = value;
    }

    public void setTypeface(Typeface typeface, int textStyle) {
        this.typeface = typeface;
        this.textStyle = textStyle;
        // If the text paint does not exist yet, only the fields are stored and the first draw
        // applies them.
        applyTypeface(textPaint, typeface, textStyle);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (textPaint != null)
            textPaint.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        if (textPaint != null)
            textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the oval, a zero background or the text may leave parts of the
        // bounds uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // 0 means no preferred size, so the drawable takes whatever bounds it is given.
        return 0;
    }

    @Override
    public int getIntrinsicHeight() {
        return 0;
    }

    @Override
    public boolean isStateful() {
        return false;
    }
}
