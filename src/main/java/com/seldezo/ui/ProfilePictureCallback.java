/*
 * Runs the profile-picture picker for a ProfileActivity. It supplies the menu title, a
 * camera-and-library source, a 960 maximum size and one optional delete entry. A picked bitmap
 * becomes two JPEG byte arrays for ProfileImageCache: the image is cropped to a square, then
 * scaled with targets 640 and 160, and compressed with limits of 150*1024 and 20*1024. Any crop or
 * scale step that returns null shows the resize-error toast and stops.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.seldezo.client.core.analytics.PhotoSource;
import app.events.Event;
import app.cache.ContactBase;
import com.seldezo.client.core.LogKt;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

class ProfilePictureCallback implements ListViews.ImagePickCallback
{
	ProfilePictureCallback(ProfileActivity activity)
	{
		this.activity = activity;
	}
	
	final ProfileActivity activity;

	@Override
	public Activity getActivity()
	{
		return activity;
	}

	@Override
	public boolean onImagePicked(Bitmap bitmap, boolean fromCamera, long timestamp)
	{
		LogKt.logVerbose("(PROFILE) onImage() callback");
		// A null bitmap is skipped but still reported as handled, like every other path here.
		if (bitmap == null)
			return true;
		// The source is recorded before any processing, so the activity keeps it even when
		// resizing later fails.
		activity.pictureSource = fromCamera ? PhotoSource.FROM_CAMERA : PhotoSource.FROM_LIBRARY;
		Bitmap b2 = ImageUtils.cropToSquare(bitmap);
		if (b2 == null)
		{
			activity.showToast(AppGlobals.getNetworkFactory().getString("profile_error_picture_resize"));
			return true;
		}
		try
		{
			Bitmap b3 = ImageUtils.scaleBitmap(b2, 640, true);
			if (b3 == null)
			{
				activity.showToast(AppGlobals.getNetworkFactory().getString("profile_error_picture_resize"));
				return true;
			}
			byte[] d
					= ImageUtils.compressToJpegBytes(b3, 150 * 1024);
			// Scaled copies are recycled only when scaling returned a new object; if it handed
			// back b2 itself, recycling would break the 160 scale and the finally block.
			if (b3 != b2)
				b3.recycle();
			Bitmap b4 = ImageUtils.scaleBitmap(b2, 160, true);
			if (b4 == null)
			{
				activity.showToast(AppGlobals.getNetworkFactory().getString("profile_error_picture_resize"));
				return true;
			}
			byte[] ds = ImageUtils.compressToJpegBytes(b4, 20 * 1024);
			if (b4 != b2)
				b4.recycle();
			ProfileImageCache.setImage(d, ds);
		}
		finally
		{
			// Releases the square crop on every exit, toast returns included, but leaves the
			// caller's bitmap alone when cropping returned it unchanged.
			if (b2 != bitmap)
				b2.recycle();
		}
		return true;
	}

	@Override
	public void showError(CharSequence error)
	{
		activity.showToast(error);
	}

	@Override
	public CharSequence getExtraItemTitle(int index)
	{
		return AppGlobals.getNetworkFactory().getString("delete_picture");
	}

	@Override
	public CharSequence getTitle()
	{
		return AppGlobals.getNetworkFactory().getString("select_image");
	}

	@Override
	public ListViews.ImageSource getType()
	{
		return ListViews.ImageSource.ALL_CAMERA;
	}

	@Override
	public int getExtraItemCount()
	{
		ContactBase c = activity.contactHolder.getContact();
		// && binds before ||, so one delete item is offered when a picture is pending, or when the
		// contact has a non-empty avatar URL and the picture is not locked; a locked avatar with
		// nothing pending gives 0.
		return c != null && !ImageUtils.isEmpty(c.getAvatarUrl())
				&& !activity.pictureLocked ||
				activity.pendingPicture != null ? 1 : 0;
	}

	@Override
	public int getMaxImageSize()
	{
		return 960;
	}

	@Override
	public Drawable getExtraItemIcon(int index)
	{
		return IconHelper.loadDrawable("ic_delete");
	}

	@Override
	public void onImagePicked(int index)
	{
		// Index 0 is the only extra item, the delete entry, so choosing it clears the cached
		// profile images.
		if (index == 0)
			ProfileImageCache.clear();
	}

	@Override
	public boolean isAvailable()
	{
		return false;
	}

	@Override
	public boolean acceptsMessage(Event msg)
	{
		return false;
	}

	@Override
	public void attachMenu(MenuDialog menu)
	{
		ImagePickUtils.attachAdapter(this, menu);
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	@Override
	public boolean isProfileOnly()
	{
		return false;
	}

	@Override
	public void detachMenu(MenuDialog menu)
	{
		ImagePickUtils.detachAdapter(this, menu);
	}

	@Override
	public boolean isCameraOnly()
	{
		return ImagePickUtils.isAvailable(this);
	}

	@Override
	public void onFailed()
	{
	}
}
