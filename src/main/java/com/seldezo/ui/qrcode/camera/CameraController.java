package com.seldezo.ui.qrcode.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens and drives the device camera (android.hardware.Camera) for the preview screens: preview
 * size and orientation, focus, face detection, and single preview frames for decoding.
 */
@SuppressWarnings("deprecation")
public class CameraController {

	/** Sizes of the opened camera's preview and of the screen it is shown on. */
	public static class CameraConfig {
		private Point previewSize = new Point();
		private Point frameSize = new Point();

		/** The camera's preview size, in the camera's own (sensor) orientation. */
		public Point getPreviewSize() {
			return previewSize;
		}

		/** The screen size that getFrameRect refers to. */
		public Point getFrameSize() {
			return frameSize;
		}
	}

	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private final Context context;
	private final CameraConfig config = new CameraConfig();
	private Camera camera;
	private boolean previewing;
	private boolean frameRequested;
	private boolean frontFacing;
	private int displayOrientation;

	public CameraController(Context context) {
		this.context = context;
	}

	/**
	 * Opens the front or back camera, turns its preview to the activity's orientation and shows it
	 * on the holder's surface. useFocus picks continuous focus where the camera has it.
	 */
	public void open(Activity activity, SurfaceHolder holder, boolean useFocus, boolean frontCamera) throws IOException {
		release();
		int facing = frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		int id = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				id = i;
				break;
			}
		}
		if (id < 0) {
			id = 0;
			Camera.getCameraInfo(id, info);
		}
		Camera c = Camera.open(id);
		if (c == null) {
			throw new IOException("camera " + id + " can't be opened");
		}
		camera = c;
		frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		displayOrientation = displayOrientation(activity, info);
		c.setDisplayOrientation(displayOrientation);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		config.frameSize = new Point(metrics.widthPixels, metrics.heightPixels);
		Camera.Parameters parameters = c.getParameters();
		Camera.Size size = bestPreviewSize(parameters.getSupportedPreviewSizes(), metrics.widthPixels, metrics.heightPixels);
		if (size != null) {
			parameters.setPreviewSize(size.width, size.height);
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (useFocus && focusModes != null) {
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}
		c.setParameters(parameters);
		Camera.Size previewSize = c.getParameters().getPreviewSize();
		config.previewSize = new Point(previewSize.width, previewSize.height);
		c.setPreviewDisplay(holder);
	}

	private static int displayOrientation(Activity activity, Camera.CameraInfo info) {
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			default: break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/** The largest preview size whose aspect is closest to the screen's, both taken landscape. */
	private static Camera.Size bestPreviewSize(List<Camera.Size> sizes, int width, int height) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		double target = (double) Math.max(width, height) / Math.min(width, height);
		Camera.Size best = null;
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size s : sizes) {
			double diff = Math.abs((double) s.width / s.height - target);
			if (best == null || diff < bestDiff - 0.01 || (Math.abs(diff - bestDiff) <= 0.01 && s.width * s.height > best.width * best.height)) {
				best = s;
				bestDiff = diff;
			}
		}
		return best;
	}

	public Camera getCamera() {
		return camera;
	}

	public boolean isFrontCamera() {
		return frontFacing;
	}

	public boolean isBackCamera() {
		return !frontFacing;
	}

	/** The degrees the preview is turned to show upright on the screen. */
	public int getDisplayOrientation() {
		return displayOrientation;
	}

	/**
	 * True when the camera has a torch but no flash mode for pictures, so a flash is made by
	 * lighting the torch around the shot.
	 */
	public boolean needsFakeFlash() {
		Camera c = camera;
		if (c == null) {
			return false;
		}
		List<String> modes = c.getParameters().getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)
				&& !modes.contains(Camera.Parameters.FLASH_MODE_ON);
	}

	public CameraConfig getCameraConfig() {
		return config;
	}

	/** The centred square of the screen that the viewfinder marks, 5/8 of its shorter side. */
	public Rect getFrameRect() {
		int width = config.frameSize.x;
		int height = config.frameSize.y;
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	public void startPreview() {
		Camera c = camera;
		if (c != null && !previewing) {
			c.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		Camera c = camera;
		if (c != null && previewing) {
			c.setOneShotPreviewCallback(null);
			c.stopPreview();
			previewing = false;
		}
		frameRequested = false;
	}

	/** True while a frame asked for by requestPreviewFrame has not come yet. */
	public boolean needsPreviewCallback() {
		return frameRequested;
	}

	/**
	 * Sends the next preview frame to the handler as message what, with the frame width and height
	 * in arg1 and arg2 and the NV21 bytes as obj.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		Camera c = camera;
		if (c == null || !previewing) {
			return;
		}
		frameRequested = true;
		final Point size = config.previewSize;
		c.setOneShotPreviewCallback((data, cam) -> {
			frameRequested = false;
			handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
		});
	}

	/**
	 * Focuses once and then sends message what to the handler, which may ask again.
	 */
	public void setFocusMode(final Handler handler, final int what) {
		Camera c = camera;
		if (c == null || !previewing) {
			return;
		}
		try {
			c.autoFocus((success, cam) -> handler.sendEmptyMessageDelayed(what, AUTO_FOCUS_INTERVAL_MS));
		} catch (RuntimeException e) {
			// The camera refuses autofocus while it is busy; the next request tries again.
			handler.sendEmptyMessageDelayed(what, AUTO_FOCUS_INTERVAL_MS);
		}
	}

	/** Starts face detection with the listener; false when the camera can't detect faces. */
	public boolean startFaceDetection(Camera.FaceDetectionListener listener) {
		Camera c = camera;
		if (c == null || c.getParameters().getMaxNumDetectedFaces() <= 0) {
			return false;
		}
		try {
			c.setFaceDetectionListener(listener);
			c.startFaceDetection();
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public void close() {
		release();
	}

	public void release() {
		Camera c = camera;
		if (c != null) {
			stopPreview();
			c.release();
			camera = null;
		}
	}
}
