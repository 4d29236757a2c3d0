package com.seldezo.ui.camera.capture;

import android.graphics.Bitmap;

/**
 * Associates a caption bitmap with the offset at which it is drawn over a captured image.
 */
public final class CaptionOverlay
{
	private Bitmap caption;
	public Bitmap getCaption()
	{
		return caption;
	}

	private int offset;
	public int getOffset()
	{
		return offset;
	}

	/**
	 * offset is the caption's top row in source-image pixels; composeWithCaption rescales it to
	 * the output size.
	 */
	public CaptionOverlay(Bitmap caption, int offset)
	{
		this.caption = caption;
		this.offset = offset;
	}
}
