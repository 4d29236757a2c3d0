/*
 * Holds a captured bitmap with sent and saved flags. It has no setters, so the values fixed at
 * construction never change.
 */
package com.seldezo.ui.camera.capture;

import android.graphics.Bitmap;

/**
 * Encapsulates the bitmap and flags of a captured image.
 */
public final class CameraImage
{
	private Bitmap bitmap;
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	private boolean sent;
	public boolean isSent()
	{
		return sent;
	}
	private boolean saved;
	public boolean isSaved()
	{
		return saved;
	}

	/**
	 * The one-argument constructor marks the image as not sent but saved.
	 */
	public CameraImage(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		this.sent = false;
		this.saved = true;
	}
	
	public CameraImage(Bitmap bitmap, boolean sent, boolean saved)
	{
		this.bitmap = bitmap;
		this.sent = sent;
		this.saved = saved;
	}
}
