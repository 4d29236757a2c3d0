package com.seldezo.ui.camera.capture;

import android.graphics.Bitmap;

import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.StringUtils;
import com.seldezo.ui.ImagePickActivity;
import com.seldezo.ui.ListViews;

import app.session.CrashReporter;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Maintains lookups of images, captions and callbacks by key.
 * This is used during the camera activity so that information
 * survives until the capture is finished.
 */
public class ImagePasser
{
	/**
	 * A lookup of the captured image by key.
	 */
	private static final Map<String, CameraImage> cameraImages = new HashMap<String, CameraImage>();

	/**
	 * Looks up the captured image by key, removes it and returns it.
	 * @param childKey the key of the image
	 * @return the image captured with the associated key, or null
	 */
	public static synchronized CameraImage takeCameraImage(String childKey)
	{
		// Removing the image on take means it is handed out at most once per key.
		CameraImage c = cameraImages.get(childKey);
		cameraImages.remove(childKey);
		return c;
	}
	
	/**
	 * Associates the given image with the given key in a temporary store.
	 * @param childKey the key of the image
	 * @param image the captured image
	 */
	public static synchronized void putCameraImage(String childKey, CameraImage image)
	{
		cameraImages.put(childKey, image);
	}

	/**
	 * A lookup of caption overlays by key.
	 */
	private static final Map<String, CaptionOverlay> captionImages = new HashMap<String, CaptionOverlay>();
	
	/**
	 * Associates a caption overlay with a key.
	 * @param childKey the key of the image
	 * @param captionImage the caption to overlay
	 */
	public static synchronized void putCaptionImage(String childKey, CaptionOverlay captionImage)
	{
		captionImages.put(childKey, captionImage);
	}
	
	/**
	 * A weakly referenced lookup of result listeners by caller key.
	 */
	private static final Map<String, WeakReference<CameraResultListener>> cameraResults = new HashMap<String, WeakReference<CameraResultListener>>();

	/**
	 * Associates a weak reference to the given listener with a caller key.
	 * @param callerKey the key of the caller
	 * @param listener the listener that is notified of the capture result
	 */
	public static synchronized void putCameraResult(String callerKey, CameraResultListener listener)
	{
		// Held weakly so a pending capture does not keep the listener alive; if it has been
		// collected, notifyResult only logs.
		WeakReference<CameraResultListener> r = new WeakReference<CameraResultListener>(listener);
		cameraResults.put(callerKey, r);
	}

	/**
	 * Removes the listener associated with a caller key.
	 * @param callerKey the key of the caller
	 */
	public static synchronized void removeCameraResult(String callerKey)
	{
		cameraResults.remove(callerKey);
	}
	
	/**
	 * A lookup of the image callbacks by caller key.
	 */
	private static final Map<String, ListViews.ImagePickCallback> events = new HashMap<String, ListViews.ImagePickCallback>();

	/**
	 * Associates the given callback with a caller key.
	 * @param callerKey the key of the caller
	 * @param callback the callback that receives the captured image
	 */
	public static synchronized void putEvents(String callerKey, ListViews.ImagePickCallback callback)
	{
		events.put(callerKey, callback);
	}

	/**
	 * Looks up, retrieves and removes the callback associated with a caller key. 
	 * @param callerKey The request key.
	 * @return The callback associated with the key; null if none is found.
	 */
	public static synchronized ListViews.ImagePickCallback takeEvents(String callerKey)
	{
		ListViews.ImagePickCallback c = events.get(callerKey);
		events.remove(callerKey);
		return c;
	}
	
	/**
	 * Unlike takeEvents, this leaves the callback registered.
	 */
	public static synchronized ListViews.ImagePickCallback getEvents(String callerKey)
	{
		return events.get(callerKey);
	}
	
	/**
	 * Notifies the listener and then unregisters it. If the listener is missing or collected, this
	 * only logs and any entry stays. The listener runs while the class lock is held, because the
	 * method is synchronized.
	 */
	private static synchronized void notifyResult(String callerKey, int resultCode)
	{
		CameraResultListener events = null;
		synchronized (ImagePasser.class)
		{
			WeakReference<CameraResultListener> r = cameraResults.get(callerKey);
			if (r != null)
				events = r.get();
		}
		if (events != null)
		{
			events.onResult(35, resultCode);
			synchronized (ImagePasser.class)
			{
				cameraResults.remove(callerKey);
			}
		}
		else
			AppGlobals.getCoreSettings().d("(IMAGE) ImagePasser.cameraResult was null");
	}

	/**
	 * Hands the captured image of the caller to its callback in a background thread and notifies the result listener.
	 * @param callerKey the key of the caller
	 * @param success false if the capture did not succeed
	 * @param resultCode result code passed to the result listener
	 */
	public static synchronized void finishCapture(String callerKey, boolean success, int resultCode)
	{
		// The callback is taken before any check, so even a failed capture unregisters it.
		ListViews.ImagePickCallback events = takeEvents(callerKey);
		if (!success)
		{
			discardCapture(callerKey);
			notifyResult(callerKey, resultCode);
			return;
		}
		// Each missing piece is logged and reported, and still ends in notifyResult, so the
		// listener hears about every outcome.
		if (events == null)
		{
			AppGlobals.getCoreSettings().d("(IMAGE) Events was null");
		    CrashReporter.recordException2(new NullPointerException());
			discardCapture(callerKey);
			notifyResult(callerKey, resultCode);
			return;
		}
		// Taking the image removes it even when the bitmap check below fails.
		CameraImage cameraImage = takeCameraImage(callerKey);
		if (cameraImage == null)
		{
			AppGlobals.getCoreSettings().d("(IMAGE) CameraImage was null");
            CrashReporter.recordException2(new NullPointerException());
			notifyResult(callerKey, resultCode);
			return;
		}
		
		Bitmap bmp = cameraImage.getBitmap();
		boolean sent = cameraImage.isSent();
		if (bmp == null)
		{
			AppGlobals.getCoreSettings().d("(IMAGE) Bitmap was null");
            CrashReporter.recordException2(new NullPointerException());
			notifyResult(callerKey, resultCode);
			return;
		}
		final Bitmap finalBmp = bmp;
		// The preview's confirm marks camera photos as sent (retakeAllowed); only those are saved
		// and scaled, since library picks are loaded already downscaled.
		final boolean finalSent = sent;
		final ListViews.ImagePickCallback finalHandler = events;
		final int finalResult = resultCode;
		// Bitmap work runs on a new thread. On success, finishCapture returns before the callback
		// or listener runs.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				processImage(callerKey, finalBmp, finalSent, finalHandler, finalResult);
			}
		}).start();
	}

	/**
	 * Removes the image and caption stored for the caller and recycles their bitmaps.
	 */
	private static synchronized void discardCapture(String callerKey)
	{
		CameraImage cameraImage = cameraImages.remove(callerKey);
		if (cameraImage != null && cameraImage.getBitmap() != null && !cameraImage.getBitmap().isRecycled())
			cameraImage.getBitmap().recycle();
		CaptionOverlay captionImage = captionImages.remove(callerKey);
		if (captionImage != null && captionImage.getCaption() != null)
			captionImage.getCaption().recycle();
	}
	
	/**
	 * Runs on the worker thread. It composes the caption, may save the source, may scale, then
	 * hands the bitmap to the callback. The callback must not keep the bitmap: it is recycled
	 * right after onImagePicked returns.
	 */
	static void processImage(String callerKey, Bitmap sourceBmp, boolean saved, ListViews.ImagePickCallback events, int resultCode)
	{
		CaptionOverlay captionImage;
		// The caption is taken and removed under the class lock, which also guards
		// putCaptionImage.
		synchronized (ImagePasser.class)
		{
			captionImage = captionImages.get(callerKey);
			captionImages.remove(callerKey);
		}
		Bitmap bmp = null;
		if (captionImage != null)
		{
			bmp = captionImage.getCaption();
			if (bmp != null)
			{
				try
				{
					bmp = BitmapUtils.composeWithCaption(sourceBmp, bmp, captionImage.getOffset(), 0xff);
				}
				catch (OutOfMemoryError e)
				{
					bmp = null;
					AppGlobals.getCoreSettings().d("(IMAGE) Didn't have enough memory to send with caption");
				}
				finally
				{
					// The caption bitmap is recycled whether or not composing succeeded.
					captionImage.getCaption().recycle();
				}
			}
		}
		// The saved copy is the source without the caption.
		if (saved && AppGlobals.getConfig().getSaveCameraPhotos().getValue() && (sourceBmp != null) && !sourceBmp.isRecycled())
		{
			AppGlobals.getCoreSettings().e("(IMAGE) Saving image");
			if (StringUtils.saveBitmap(AppGlobals.getAppContext(), sourceBmp, System.currentTimeMillis()) == null)
			{
				AppGlobals.getCoreSettings().e("(IMAGE) Failed to save image");
			}
		}
		// From here bmp is the one bitmap this method owns. The source is recycled only when a
		// composed copy replaced it.
		if (bmp != null && sourceBmp != bmp)
			sourceBmp.recycle();
		else
			bmp = sourceBmp;
		if (saved)
		{
			// The unscaled bitmap is recycled only once a distinct scaled copy exists.
			Bitmap scaled = StringUtils.scaleBitmap(bmp, events.getMaxImageSize(), true);
			if (scaled != null && scaled != bmp)
			{
				bmp.recycle();
				bmp = scaled;
			}
		}
		long id = new Date().getTime();
		events.onImagePicked(bmp, ImagePickActivity.retakeAllowed, id);
		bmp.recycle();
		notifyResult(callerKey, resultCode);
	}
}
