/*
 * DrawableSource that holds one Drawable, built from an existing Drawable or Bitmap, an image file
 * path, a byte array or an array of byte chunks. The path and byte constructors catch and log any
 * loading failure and leave the drawable null, which isAvailable reports as unavailable. update
 * releases what is held: it detaches the drawable's callback, recycles a BitmapDrawable's bitmap
 * and drops the reference, so get returns null afterwards.
 */
package com.seldezo.platform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.cache.DrawableSource;
import com.seldezo.ui.SeldezoBaseApplication;

import app.session.ChunkedInputStream;

import java.io.ByteArrayInputStream;

public class BitmapHolder implements DrawableSource {

    private Drawable drawable;

    @Override
    public boolean isAvailable() {
        // A non-bitmap Drawable counts as available whenever it is non-null, while a
        // BitmapDrawable also needs a bitmap, since decoding from a path can produce a
        // BitmapDrawable with no bitmap.
        return drawable != null && (!(drawable instanceof BitmapDrawable) || (((BitmapDrawable)drawable).getBitmap() != null));
    }

    @Override
    public void update() {
        if (drawable != null) {
            drawable.setCallback(null);
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    // Recycling frees the pixel memory; anything else still drawing this same
                    // Bitmap would then fail, because drawing a recycled bitmap throws.
                    bitmap.recycle();
                }
            }
            drawable = null;
        }
    }

    public BitmapHolder(Drawable image) {
        super();
        // Stored exactly as given, so a null image leaves the holder unavailable.
        drawable = image;
    }

    public BitmapHolder(String imagePath) {
        super();
        if (!StringUtils.isEmpty(imagePath)) {
            try {
                // If the file can't be decoded, this yields a BitmapDrawable whose bitmap is null
                // rather than throwing; isAvailable covers that case.
                drawable = new BitmapDrawable(SeldezoBaseApplication.getInstance().getResources(), imagePath);
            } catch (Throwable failedToLoadFile) {
                LogKt.logError("Failed to load image file", failedToLoadFile);
            }
        }
    }

    public BitmapHolder(byte[] data) {
        super();
        if (data.length > 0) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes the full pixels, not just the size; ARGB_8888 takes 4 bytes per pixel,
                // so a 100x100 image needs 40,000 bytes.
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeStream returns null for data it can't decode, handled below; catching
                // Throwable also covers an OutOfMemoryError on large images.
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
                if (bitmap != null) {
                    drawable = new BitmapDrawable(SeldezoBaseApplication.getInstance().getResources(), bitmap);
                } else {
                    LogKt.logWarning("Failed to load image data (bitmap factory could returns null bitmap)");
                }
            } catch (Throwable failedToLoadData) {
                LogKt.logError("Failed to load image data", failedToLoadData);
            }
        }
    }

    public BitmapHolder(byte[][] data) {
        super();
        // A null array or one with no chunks leaves the drawable null without logging.
        if (data != null && data.length > 0) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeStream(new ChunkedInputStream(data), null, options);
                if (bitmap != null) {
                    drawable = new BitmapDrawable(SeldezoBaseApplication.getInstance().getResources(), bitmap);
                } else {
                    LogKt.logWarning("Failed to load image data (bitmap factory could returns null bitmap)");
                }
            } catch (Throwable failedToLoadData) {
                LogKt.logError("Failed to load image data", failedToLoadData);
            }
        }
    }

    public BitmapHolder(Bitmap bitmap) {
        super();
        // A null bitmap leaves the holder unavailable.
        if (bitmap != null) {
            drawable = new BitmapDrawable(SeldezoBaseApplication.getInstance().getResources(), bitmap);
        }
    }

    @Override
    public Drawable get() {
        return drawable;
    }

}
