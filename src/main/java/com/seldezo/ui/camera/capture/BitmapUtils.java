/*
 * Bitmap helpers for captured images. They pick a bitmap config with an ARGB_8888 fallback and
 * draw a caption bitmap across a copy of a photo whose longer edge is at least 1280 pixels. They
 * also clamp integers.
 */
package com.seldezo.ui.camera.capture;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class BitmapUtils
{
	public static Bitmap.Config getConfigOrDefault(Bitmap bmp)
	{
		final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.ARGB_8888;
		if (bmp == null)
			return DEFAULT_CONFIG;
		Bitmap.Config config = bmp.getConfig();
		if (config == null)
			return DEFAULT_CONFIG;
		return config;
	}
	
	public static Bitmap composeWithCaption(Bitmap bmp, Bitmap caption, int captionOffset, int alpha)
	{
		int srcWidth = bmp.getWidth();
		int srcHeight = bmp.getHeight();
		int dstWidth = srcWidth;
		int dstHeight = srcHeight;
		final int MAX_EDGE = 1280;
		Bitmap dest;
		android.graphics.Canvas c;
		// An image with either edge at 1280 or more is copied at its own size, so 2000x1500 stays
		// 2000x1500.
		if (srcWidth >= MAX_EDGE || srcHeight >= MAX_EDGE)
		{
			dest = Bitmap.createBitmap(srcWidth, srcHeight, getConfigOrDefault(bmp));
			if (dest == null)
				return null;
			c = new android.graphics.Canvas(dest);
			android.graphics.Matrix src = new android.graphics.Matrix();
			c.drawBitmap(bmp, src, null);
		}
		else
		{
			// Upscale small images so that the longer edge reaches MAX_EDGE
			float scale = ((float)MAX_EDGE) / ((float)Math.max(srcWidth, srcHeight));
			// Adding 0.5 before truncating rounds to the nearest pixel; for example, 640x480 gives
			// a scale of 1280/640 = 2 and a 1280x960 result.
			dstWidth = (int)((float)srcWidth * scale + 0.5f);
			dstHeight = (int)((float)srcHeight * scale + 0.5f);
			dest = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, true);
			if (dest == null)
				return null;
			c = new android.graphics.Canvas(dest);
		}
		// The caption offset is in source pixels and is rescaled to the destination height with
		// integer division; for example, offset 100 on a 480-high source becomes 960*100/480 =
		// 200.
		int pane = dstHeight * captionOffset / srcHeight;
		android.graphics.Paint p = new android.graphics.Paint();
		p.setAlpha(alpha);
		p.setAntiAlias(true);
		Bitmap src = caption;
		int captionWidth = src.getWidth();
		int captionHeight = src.getHeight();
		if (captionWidth > dstWidth)
		{
            android.graphics.Matrix m = new android.graphics.Matrix();
            RectF dst = new RectF(0, 0, dstWidth, captionHeight);
            RectF src2 = new RectF(0, 0, captionWidth, captionHeight);
            // CENTER fit with the caption's own height as the target height scales the caption
            // uniformly down to the destination width.
            m.setRectToRect(src2, dst, android.graphics.Matrix.ScaleToFit.CENTER);
    		src = Bitmap.createBitmap(caption, 0, 0, captionWidth, captionHeight, m, true);
		}
		else if (captionWidth < dstWidth)
		{
			// Stretch the caption to the full width, keeping its aspect ratio
			float aspect = (float)captionWidth / (float)captionHeight;
			captionWidth = dstWidth;
			// Narrower captions are stretched to the full width with their height scaled by the
			// same ratio; for example, a 640x80 caption on a 1280-wide image becomes 1280x160.
			captionHeight = Math.round((float)dstWidth / aspect);
			src = Bitmap.createScaledBitmap(src, captionWidth, captionHeight, true);
		}
		if (src != null)
		{
			c.drawBitmap(src, 0, pane, p);
			// Only a scaled copy made here is recycled; the caller's caption bitmap is left
			// untouched.
			if (src != caption)
				src.recycle();
		}
		c.setBitmap(null);
		return dest;
	}
	
	public static int clamp(int value, int min, int max)
	{
		// The upper bound is checked first, so if min exceeds max the result is max.
		return value > max ? max : (value < min ? min : value);
	}
}
