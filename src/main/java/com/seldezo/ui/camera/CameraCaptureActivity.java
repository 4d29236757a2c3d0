/*
 * Runs a full-screen camera screen that previews, focuses, zooms and flashes a camera through an
 * inherited controller, captures a still or a preview frame, turns it upright and hands it on.
 * Startup runs through onCreate and onResume (the first time via a delayed onCameraReady), then
 * the camera callbacks onCameraOpened and onPreviewStarted; after that, previewReady gates the
 * shutter, flip, zoom and tap-to-focus. A captured or gallery-picked bitmap goes through
 * openPreview, which crops it for profile pictures, stores it in ImagePasser under resultKey and
 * starts CameraPreviewActivity before this screen closes. Device tilt from an
 * OrientationEventListener is snapped to 0/90/180/270 and animates the button icons. The flags
 * switchingCamera, cameraStarting, paused and rotationInProgress decide whether a rotation runs,
 * waits or is dropped.
 */
package com.seldezo.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.LogKt;
import app.analytics.ScreenTrackingKt;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import app.events.Event;
import com.seldezo.platform.BleEventSink;
import com.seldezo.platform.HandlerPosts;
import com.seldezo.platform.HandlerTimer;
import com.seldezo.ui.AnimationStopListener;
import com.seldezo.ui.CameraSurfaceView;
import com.seldezo.ui.ContextMenu;
import com.seldezo.ui.ImagePickActivity;
import com.seldezo.ui.ImagePickUtils;
import com.seldezo.ui.ListViews;
import com.seldezo.ui.MenuDialog;
import com.seldezo.ui.RotatingDrawable;
import com.seldezo.ui.SeldezoClientHelper;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.camera.cropping.CropImageView;
import com.seldezo.ui.camera.capture.BitmapUtils;
import com.seldezo.ui.camera.capture.CameraImage;
import com.seldezo.ui.camera.capture.ImagePasser;
import com.seldezo.ui.qrcode.camera.CameraController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CameraCaptureActivity extends CameraActivity implements Camera.PictureCallback, BleEventSink, AnimationStopListener {
	/**
	 * Ids of instances whose pick result arrived after they were destroyed, shared by all
	 * instances under the class lock. onCreate removes a restored id from the set and finishes at
	 * once, so each recorded id ends exactly one recreated instance.
	 */
	private static HashSet<String> pendingResultIds;
	/**
	 * Returned by the pick callback's getType; no shown code changes it from BROWSE.
	 */
	private ListViews.ImageSource captureMode = ListViews.ImageSource.BROWSE;
	private boolean profilePicture = false;
	private boolean profileOnly = false;
	/**
	 * Cycled by the flash button through FlashMode.next and pushed to the camera by
	 * applyFlashMode; onCameraOpened moves it off AUTO when the camera lacks auto flash.
	 */
	private FlashMode flashMode = FlashMode.AUTO;
	/**
	 * Set in onCameraReady; until then updateFlashVisibility does nothing.
	 */
	private boolean ready = false;
	/**
	 * True from a flip until onCameraOpened; while it is set, rotateButtons neither animates nor
	 * queues.
	 */
	private boolean switchingCamera = false;
	/**
	 * Set before a capture starts and cleared in onPictureTaken or when the capture throws.
	 * Meanwhile it blocks a second shutter press, flips, the gallery, flash changes, zoom and tap
	 * focus.
	 */
	private boolean takingPicture = false;
	/**
	 * Set when onResume starts the camera and cleared in onCameraOpened, so repeated resumes don't
	 * start it twice; while set it also suppresses button rotation.
	 */
	private boolean cameraStarting = false;
	private boolean flashAutoSupported = true;
	/**
	 * Set at the end of onPreviewStarted and cleared by a flip; the shutter, flip, zoom and
	 * tap-to-focus all require it.
	 */
	private boolean previewReady = false;
	/**
	 * Set in onPause and cleared when the camera opens again or on a resume after the gallery.
	 * While set, button rotations are dropped and onResume skips setRotationAnimation.
	 */
	private boolean paused = false;
	/**
	 * Key under which results are exchanged through ImagePasser and passed on to the preview
	 * screen.
	 */
	private String resultKey;

	private CropImageView cropView;
	private ImageButton cameraButton;
	private View buttonsLayout;
	private ImageButton flipButton;
	private ImageButton flashButton;
	private ImageButton closeButton;
	private ImageButton galleryButton;
	private ImageView blackView;
	/**
	 * Display rotation captured at the moment of capture or pick, sent to the preview as
	 * photoRotation.
	 */
	private int photoRotation;
	/**
	 * True when the device's rotation-0 orientation is landscape; handleOrientation then uses the
	 * other angle table.
	 */
	private boolean naturallyLandscape;
	/**
	 * Angle, one of 0, 90, 180 or 270, that the button icons were last animated to; it is the
	 * start angle of the next animation.
	 */
	private int lastRotation;
	private HandlerTimer uiHandler;
	private OrientationEventListener orientationListener;
	/**
	 * Current snapped rotation, set only by handleOrientation; starts at 0.
	 */
	private int displayRotation;
	/**
	 * Identifies this instance across recreation: it is kept in the saved state and recorded in
	 * pendingResultIds.
	 */
	private String activityId;
	/**
	 * Non-null only while setupCropper waits for a layout pass; removeLayoutListener clears it.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Passed to ListViews.pickImage by the gallery button; its onImagePicked(Bitmap, ...) routes
	 * the picked image back to this activity.
	 */
	private ListViews.ImagePickCallback pickCallback;

	/** This activity's image-pick callback; CaptureBitmapTask reaches the activity through it. */
	abstract class CaptureCallback implements ListViews.ImagePickCallback {
		final CameraCaptureActivity activity = CameraCaptureActivity.this;
	}
	private Bitmap photoBitmap;
	private FaceIndicatorView faceIndicator;
	private TouchIndicatorView touchIndicator;
	private LinearLayout zoomLayout;
	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;
	/**
	 * Upper bound for applyZoom, read from the camera in onPreviewStarted.
	 */
	private int maxZoom;
	private ScaleGestureDetector scaleDetector;
	/**
	 * 1 zooms in one step and 0 zooms out one step; any other value leaves the zoom unchanged. It
	 * is set by the zoom buttons or by the pinch listener.
	 */
	private int zoomDirection = 1;
	/**
	 * Set by applyZoom and reset on touch down, so lifting a finger after a pinch does not also
	 * trigger tap-to-focus.
	 */
	private boolean zooming = false;
	/**
	 * Maps preview-view pixels to the camera area space of -1000..1000 on each axis; rebuilt in
	 * onPreviewStarted.
	 */
	private Matrix previewToFocusMatrix;
	/**
	 * True only until the end of the first onResume, which delays the camera start instead of
	 * starting it directly.
	 */
	private boolean firstResume;
	private boolean autoFocusSupported = false;
	/**
	 * Single-element area lists are reused for every tap; toFocusRect output replaces the area's
	 * rect before each focus call.
	 */
	private Camera.Area focusArea;
	private ArrayList<Camera.Area> focusAreas;
	private Camera.Area meteringArea;
	private ArrayList<Camera.Area> meteringAreas;
	private float touchX;
	private float touchY;
	/**
	 * True while a button rotation animates; only onAnimationStopped clears it, and that is fired
	 * by the close button's drawable.
	 */
	private boolean rotationInProgress = false;
	/**
	 * Latest rotation requested during an animation; a newer request replaces it.
	 */
	private PendingRotation pendingRotation;
	/**
	 * Camera sharpness chosen by the first applyFlashMode call that can compute it; -1 means not
	 * computed yet, and later calls reuse the value.
	 */
	private int sharpness = -1;

	private static enum FlashMode {
		// The order is important and may not be changed.
		OFF, AUTO, ON;

		/**
		 * With auto supported, cycles OFF to AUTO to ON and back to OFF; without it, OFF and ON
		 * alternate and AUTO steps to OFF.
		 */
		FlashMode next(boolean auto) {
			if (this == OFF)
				return auto ? AUTO : ON;
			if (this == AUTO)
				return auto ? ON : OFF;
			return OFF;
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedState);

		// A fresh start gets a new id; a recreation reuses the saved one so a result delivered to
		// the destroyed instance can be matched.
		if (savedState == null) {
			activityId = Analytics.getIdGenerator().generate();
			LogKt.v("(CAMERA) CameraCaptureActivity opening");
		} else {
			activityId = savedState.getString("id", null);
			synchronized (CameraCaptureActivity.class) {
				if (pendingResultIds != null) {
					if (pendingResultIds.remove(activityId)) {
						finish();
						return;
					}
				}
			}
		}
		setContentView(R.layout.activity_camera_capture);

		profilePicture = getIntent().getBooleanExtra("profilePicture", false);
		profileOnly = getIntent().getBooleanExtra("profileOnly", false);
		resultKey = getIntent().getStringExtra("cameraResult");
		// The backCamera extra defaults to the back camera except for profile pictures.
		// useAutoFocus then doubles as the back/front choice in onFlipClicked, updateIcons and the
		// preview intent.
		useAutoFocus = getIntent().getBooleanExtra("backCamera", !profilePicture);

		blackView = (ImageView)findViewById(R.id.blackImageView);
		cropView = (CropImageView)findViewById(R.id.cropOverlayView);
		touchIndicator = (TouchIndicatorView)findViewById(R.id.touchIndicatorView);

		buttonsLayout = findViewById(R.id.buttons);
		cameraButton = (ImageButton)buttonsLayout.findViewById(R.id.cameraButton);
		flipButton = (ImageButton)buttonsLayout.findViewById(R.id.flipButton);
		flashButton = (ImageButton)buttonsLayout.findViewById(R.id.flashToggleButton);
		closeButton = (ImageButton)buttonsLayout.findViewById(R.id.cameraCloseButton);
		galleryButton = (ImageButton)buttonsLayout.findViewById(R.id.cameraGalleryButton);
		zoomLayout = (LinearLayout)findViewById(R.id.zoomLayout);
		zoomInButton = (ImageButton)zoomLayout.findViewById(R.id.zoomInButton);
		zoomOutButton = (ImageButton)zoomLayout.findViewById(R.id.zoomOutButton);

		uiHandler = new HandlerTimer(this);

		// Natural landscape is detected when configuration and display rotation disagree, for
		// example a landscape configuration at ROTATION_0 or a portrait one at ROTATION_90.
		int o = getResources().getConfiguration().orientation;
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		int r = (wm != null) ? wm.getDefaultDisplay().getRotation() : 0;
		naturallyLandscape = (o == Configuration.ORIENTATION_LANDSCAPE && (r == Surface.ROTATION_0 || r == Surface.ROTATION_180))
				|| (o == Configuration.ORIENTATION_PORTRAIT && (r == Surface.ROTATION_90 || r == Surface.ROTATION_270));
		// Enabled here and disabled in onPause and onDestroy; re-enabled when the camera opens or
		// on a resume after the gallery.
		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int o) {
				handleOrientation(CameraCaptureActivity.this, o);
			}
		};
		orientationListener.enable();

		// Weight 1000 is the top of the 1..1000 range that Camera.Area accepts; the rects are
		// filled in on each tap.
		focusArea = new Camera.Area(new Rect(), 1000);
		focusAreas = new ArrayList<Camera.Area>();
		focusAreas.add(focusArea);

		meteringArea = new Camera.Area(new Rect(), 1000);
		meteringAreas = new ArrayList<Camera.Area>();
		meteringAreas.add(meteringArea);

		scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());

		pickCallback = new CaptureCallback() {
			@Override
			public Activity getActivity() {
				return CameraCaptureActivity.this;
			}

			@Override
			public void showError(CharSequence text) {
				showToast(text);
			}

			@Override
			public CharSequence getTitle() {
				return AppGlobals.getNetworkFactory().getString("select_image");
			}

			@Override
			public ListViews.ImageSource getType() {
				return captureMode;
			}

			// Gives 960 for profile pictures, 480 when the client's image quality level is 0, and
			// 1920 otherwise; each is a base size times 3/2.
			@Override
			public int getMaxImageSize() {
				if (profilePicture)
					return 640 * 3 / 2;
				boolean hq = SeldezoClientHelper.getClient().getImageQualityLevel() == 0;
				return (hq ? 320 : 1280) * 3 / 2;
			}

			@Override
			public int getExtraItemCount() {
				return 0;
			}

			@Override
			public boolean isProfileOnly() {
				return false;
			}

			@Override
			public boolean isCameraOnly() {
				return ImagePickUtils.isAvailable(this);
			}

			@Override
			public void onFailed() {
			}

			@Override
			public void detachMenu(MenuDialog menu) {
				ImagePickUtils.detachAdapter(this, menu);
			}

			@Override
			public void attachMenu(MenuDialog menu) {
				ImagePickUtils.attachAdapter(this, menu);
			}

			@Override
			public boolean acceptsMessage(Event item) {
				return false;
			}

			@Override
			public void onImagePicked(int index) {
			}

			@Override
			public Drawable getExtraItemIcon(int index) {
				return null;
			}

			@Override
			public CharSequence getExtraItemTitle(int index) {
				return null;
			}

			@Override
			public boolean isAvailable() {
				return false;
			}

			@Override
			public boolean isEnabled() {
				return true;
			}

			// Hands the picked bitmap to the UI handler as a CaptureBitmapTask; returns false when
			// the activity was already destroyed and its handler cleared.
			@Override
			public boolean onImagePicked(final Bitmap bmp, boolean exact, long length) {
				boolean b = true;
				Handler handler = uiHandler;
				if (handler != null) {
					handler.post(new CaptureBitmapTask(this, bmp));
				} else {
					// The activity is gone; remember its id so that a recreated instance finishes itself.
					b = false;
					synchronized (CameraCaptureActivity.class) {
						if (pendingResultIds == null)
							pendingResultIds = new HashSet<String>();
						pendingResultIds.add(activityId);
					}
				}
				return b;
			}
		};

		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!closed) {
					takePicture();
				}
			}
		});
		// onPreviewStarted shows the zoom buttons only while some view holds focus.
		cameraButton.requestFocus();

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!closed) {
					closeWithResult(0);
				}
			}
		});

		flipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onFlipClicked(view);
			}
		});

		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onGalleryClicked(view);
			}
		});
		// profileOnly hides the gallery; onCameraReady also keeps the flip button hidden in that
		// case.
		if (profileOnly) {
			galleryButton.setVisibility(View.GONE);
		}

		// A flash change reaches the camera immediately; the icons are redrawn and re-rotated to
		// the current angle at once, so the new icons take that angle.
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!takingPicture) {
					flashMode = flashMode.next(flashAutoSupported);
					applyFlashMode();
					updateIcons();
					rotateButtons(displayRotation, 0);
				}
			}
		});

		zoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomDirection = 1;
				applyZoom();
			}
		});

		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomDirection = 0;
				applyZoom();
			}
		});

		previewToFocusMatrix = new Matrix();

		// ready stays false until onCameraReady, and the black view covers the screen until the
		// preview is up.
		ready = false;
		firstResume = true;

		blackView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows a locked 1:1 crop overlay, capped at 640x640, over the live preview for profile
	 * pictures. The view holds a blank ALPHA_8 bitmap of its own size, but before layout its width
	 * and height are 0. In that case a global layout listener retries after layout, and it is
	 * removed on the first call that finds a size.
	 */
	private void setupCropper() {
		if (cropView == null) {
			return;
		}
		View rootView = findViewById(android.R.id.content);
		cropView.setVisibility(View.VISIBLE);
		int w = cropView.getWidth();
		int h = cropView.getHeight();
		if ((w > 0) && (h > 0)) {
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
			cropView.setImageBitmap(bmp);
		}
		cropView.setAspectRatio(1, 1);
		cropView.setMaxCropResultSize(640, 640);
		cropView.setGuidelines(CropImageView.Guidelines.OFF);
		cropView.setLocked(true);
		cropView.setEnabled(false);
		int ww = rootView.getWidth();
		int hh = rootView.getHeight();
		if ((ww > 0) && (hh > 0)) {
			cropView.setMaxWidth(ww);
			cropView.setMaxHeight(hh);
		}
		if ((w > 0) && (h > 0)) {
			removeLayoutListener();
			if (!cropView.hasImage()) {
				cropView.setImageBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8));
			}
			return;
		}
		// At most one listener is registered, however often this runs before layout.
		if (layoutListener != null) {
			return;
		}
		// The views are not laid out yet; try again after the next layout pass.
		layoutListener = () -> setupCropper();
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		LogKt.v("(CAMERA) Got new intent");
		if (intent == null)
			return;

		// Once ImagePasser holds events for this key, new intents are ignored.
		if (ImagePasser.getEvents(resultKey) != null) {
			LogKt.v("(CAMERA) Ignored new intent");
			return;
		}

		// An intent naming this capture's key with kill set closes the screen. RESULT_OK is
		// neither 0 nor the failure id, so closeWithResult reports nothing to ImagePasser.
		String key = intent.getStringExtra("existingCameraResult");
		if ((key != null) && key.equals(resultKey)) {
			if (intent.getBooleanExtra("kill", false)) {
				closeWithResult(RESULT_OK);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LogKt.v("(CAMERA) CameraCaptureActivity destroyed");

		OrientationEventListener listener = orientationListener;
		if (listener != null) {
			listener.disable();
		}

		// A cleared handler tells the pick callback and hideTouchIndicator that the activity is
		// gone.
		uiHandler = null;
		removeLayoutListener();
	}

	@Override
	public void finish() {
		super.finish();

		LogKt.v("(CAMERA) CameraCaptureActivity finishing");
	}

	@Override
	public void onResume() {
		super.onResume();

		ListViews.hideSystemUi(this);
		if (!closed) {
			ScreenTrackingKt.trackScreen(Analytics.getAnalytics(), "/CameraCaptureActivity");
			if (!paused)
				ListViews.setRotationAnimation(this);
			if (finishing2) {
				paused = false;
				orientationListener.enable();
			} else if (!cameraStarting) {
				cameraStarting = true;
				if (firstResume) {
					if (isStarted()) {
						SeldezoBaseApplication.getInstance().postDelayed(this::onCameraReady, 75);
					}
				} else {
					addCameraSurface();
					initCamera();
				}
			}
		}
		firstResume = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("id", activityId);
	}

	/**
	 * Turns the last preview frame, read as NV21 at the current preview size, into a quality-100
	 * JPEG for the simulated captures. Returns null when no camera or parameters are available.
	 */
	private byte[] getPreviewJpeg() {
		Camera c = camera.getCamera();
		if (c == null)
			return null;
		Camera.Parameters p = ListViews.getCameraParameters(c);
		if (p == null)
			return null;
		Camera.Size size = p.getPreviewSize();
		YuvImage img = new YuvImage(lastFrame, ImageFormat.NV21, size.width, size.height, null);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		img.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, bo);
		return bo.toByteArray();
	}

	@Override
	public void onPictureTaken(final byte[] data, Camera camera) {
		if (closed)
			return;

		LogKt.v("(CAMERA) Took picture");
		takingPicture = false;

		if ((data != null) && (data.length > 0)) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opt);
			int imageHeight = opt.outHeight;
			int imageWidth = opt.outWidth;

			// Only the bounds are decoded for this check. With a 1080x1920 screen, a 4000-wide,
			// 3000-high image is halved to 2000x1500 for the test; 1500 is not above 1920, so
			// scale stays 1. An 8000x6000 image halves to 4000x3000, so the loop reaches scale 2
			// and stops there.
			int scale = 1;
			if ((imageHeight > screenHeight) || (imageWidth > screenWidth)) {
				imageHeight /= 2;
				imageWidth /= 2;
				while ((imageHeight / scale) > screenHeight && (imageWidth / scale) > screenWidth) {
					scale *= 2;
				}
			}

			opt.inSampleSize = scale;
			opt.inScaled = true;
			// Density scaling is applied after sampling: the source density is outWidth and the
			// target is screen width times scale. For example, 8000 is sampled by 2 to 4000, then
			// times 2160/8000, giving 1080.
			opt.inDensity = opt.outWidth;
			opt.inTargetDensity = screenWidth * scale;

			opt.inJustDecodeBounds = false;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

			try {
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				if (bmp != null) {
					Matrix matrix = new Matrix();
					// A back-camera image is rotated by the display orientation. A front-camera
					// image is flipped vertically first (preScale applies before the rotation),
					// then rotated by 360 minus that orientation.
					if (this.camera.isBackCamera()) {
						matrix.postRotate(this.camera.getDisplayOrientation());
					} else {
						matrix.postRotate(360 - this.camera.getDisplayOrientation());
						matrix.preScale(1.0f, -1.0f);
					}
					Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
					// createBitmap may return the source itself, so the source is recycled only
					// when a new bitmap was made.
					if ((rotated != null) && (bmp != rotated)) {
						bmp.recycle();
						bmp = rotated;
					}
					ImagePickActivity.retakeAllowed = true;
					photoBitmap = bmp;
					openPreview();
				} else {
					LogKt.w("(CAMERA) Taken camera picture couldn't be decoded. Use system camera instead..");
					onCameraFailed();
				}
			} catch (OutOfMemoryError ex) {
				LogKt.w("(CAMERA) There wasn't enough memory to decode the data array into a bitmap. Use system camera instead..");
				onCameraFailed();
			}
		} else {
			LogKt.w("(CAMERA) There wasn't enough memory to allocate the data array. Use system camera instead..");
			onCameraFailed();
		}
	}

	/**
	 * Runs after the 75 ms delay of the first resume. It creates the surface and camera, reveals
	 * the controls and sets ready, which must happen before updateFlashVisibility since that
	 * method does nothing while ready is false. The flip button shows only when there are two or
	 * more cameras and profileOnly is off.
	 */
	public void onCameraReady() {
		if (isStarted()) {
			addCameraSurface();
			initCamera();
			buttonsLayout.setVisibility(View.VISIBLE);
			if (profilePicture) {
				setupCropper();
			} else {
				cropView.setVisibility(View.GONE);
			}
			ready = true;
			updateIcons();
			rotateButtons(displayRotation, 0);
			blackView.setVisibility(View.INVISIBLE);
			flipButton.setVisibility(View.INVISIBLE);
			if (!profileOnly && (Camera.getNumberOfCameras() >= 2)) {
				flipButton.setVisibility(View.VISIBLE);
				rotateButtons(displayRotation, 0);
			}
			updateFlashVisibility();
			if (previewView != null) {
				previewView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Ignored until the preview runs. It clears previewReady until the new camera's
	 * onPreviewStarted, and sets switchingCamera so button rotations are held back until
	 * onCameraOpened.
	 */
	public void onFlipClicked(View view) {
		if (previewReady && !takingPicture) {
			switchingCamera = true;
			previewReady = false;
			useAutoFocus = !useAutoFocus;
			updateIcons();
			rotateButtons(displayRotation, 0);
			FaceIndicatorView indicator = faceIndicator;
			if (indicator != null) {
				indicator.setVisibility(View.INVISIBLE);
			}
			LogKt.v("(CAMERA) Flipping camera to " + (useAutoFocus ? "back camera" : "front camera"));
			if (useAutoFocus) {
				startCameraWithFocus();
			} else {
				startCameraWithoutFocus();
			}
		}
	}

	public void onGalleryClicked(View view) {
		if (!takingPicture) {
			// finishing2 tells onResume not to restart the camera when the picker returns.
			finishing2 = true;
			ListViews.pickImage(this, pickCallback, resultKey, false);
		}
	}

	@Override
	protected void onPreviewStarted() {
		// Builds the matrix from camera areas (-1000..1000) to view pixels and stores its inverse:
		// rotate by the display orientation, scale by the view size over 2000, then move to the
		// view centre. On a 1080x1920 view at orientation 0, a tap at (540, 960) maps to (0, 0)
		// and (1080, 1920) maps to (1000, 1000).
		Matrix p = new Matrix();
		p.postRotate(camera.getDisplayOrientation());
		p.postScale(previewView.getWidth() / 2000f, previewView.getHeight() / 2000f);
		p.postTranslate(previewView.getWidth() / 2f, previewView.getHeight() / 2f);
		p.invert(previewToFocusMatrix);

		if (!finishing2 && !closed && (blackView != null)) {
			blackView.setVisibility(View.INVISIBLE);
		}

		Camera.Parameters prs = ListViews.getCameraParameters(camera.getCamera());
		boolean zoom = prs != null && prs.isZoomSupported();
		if (zoom) {
			// Get the max allowed zoom.
			maxZoom = prs.getMaxZoom();
		}
		if (zoom && (getCurrentFocus() != null)) {
			IconHelper.setIcon(zoomInButton, "ic_magnify_plus_outline", IconStyle.WHITE_WITH_SHADOW);
			IconHelper.setIcon(zoomOutButton, "ic_magnify_minus_outline", IconStyle.WHITE_WITH_SHADOW);
			zoomLayout.setVisibility(View.VISIBLE);
		} else {
			zoomLayout.setVisibility(View.INVISIBLE);
		}

		// Face detection runs only on a front camera that reports detectable faces; when it
		// starts, focus is left to it instead of being reset.
		boolean resetAutoFocus = true;
		if (!camera.isBackCamera() && (prs != null) && (prs.getMaxNumDetectedFaces() > 0)) {
			if (faceIndicator == null) {
				faceIndicator = new FaceIndicatorView(this);
				faceIndicator.setVisibility(View.INVISIBLE);
				RelativeLayout layout = (RelativeLayout)findViewById(R.id.cameraCaptureLayout);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(faceIndicator, params);
			}

			faceIndicator.setDisplayOrientation(camera.getDisplayOrientation());
			faceIndicator.setPreviewViewWidth(previewView.getWidth());
			faceIndicator.setPreviewViewHeight(previewView.getHeight());
			faceIndicator.setMirror(!camera.isBackCamera());

			Camera.FaceDetectionListener listener = this::onFacesDetected;
			if (focusController.startFaceDetection(listener)) {
				resetAutoFocus = false;
			} else {
				LogKt.w("(CAMERA) Face detection failed, attempting normal auto focus");
			}
		}
		if (resetAutoFocus) {
			focusController.resetFocus();
		}

		List<String> focusModes = (prs != null) ? prs.getSupportedFocusModes() : null;
		// Tap-to-focus needs a camera that is not the front one, FOCUS_MODE_AUTO and at least one
		// focus area. previewReady is set last, so the actions it gates see a finished setup.
		autoFocusSupported = !camera.isFrontCamera() && (focusModes != null) && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) && (prs.getMaxNumFocusAreas() >= 1);
		previewReady = true;
	}

	/**
	 * Faces always reach the indicator, but it shows only when there are faces and the capture is
	 * not a profile picture.
	 */
	public void onFacesDetected(Camera.Face[] faces, Camera camera) {
		faceIndicator.setFaces(faces);
		if ((faces.length == 0) || profilePicture) {
			faceIndicator.setVisibility(View.INVISIBLE);
		} else {
			faceIndicator.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		paused = true;
		orientationListener.disable();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume keys are consumed on release as well as on press; only the press takes a picture.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeWithResult(0);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			takePicture();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first. A tap focuses only if no pinch zoom happened
		// since touch down, the preview runs, no capture is in progress and tap focus is
		// supported.
		scaleDetector.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			touchY = event.getY();
			zooming = false;
			break;

		case MotionEvent.ACTION_UP:
			if (!zooming && previewReady && !takingPicture && autoFocusSupported) {
				CameraController camera = this.camera;
				if ((camera != null) && (camera.getCamera() != null)) {
					int x = (int)touchX;
					int y = (int)touchY;
					if (ListViews.isWithinViewBounds(x, y, previewView, 0)) {
						// The focus area is 300x300 view pixels and the metering area 1.5 times
						// that, 450x450, both centred on the touch point; the touch indicator is
						// hidden again after 500 ms.
						focusArea.rect = toFocusRect(300, 300, 1f, x, y, previewView.getWidth(), previewView.getHeight());
						meteringArea.rect = toFocusRect(300, 300, 1.5f, x, y, previewView.getWidth(), previewView.getHeight());
						touchIndicator.setVisibility(View.INVISIBLE);
						touchIndicator.setCoordinates((int)touchX, (int)touchY);
						touchIndicator.setVisibility(View.VISIBLE);
						Handler handler = uiHandler;
						if (handler != null)
							handler.postDelayed(this::hideTouchIndicator, 500);
						focusController.focusAt(focusAreas, meteringAreas);
					}
				}
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setTheme(int resid) {
		super.setTheme(R.style.Fullscreen_Black);
	}

	public void hideTouchIndicator() {
		// Skips hiding once onDestroy has cleared uiHandler.
		if (uiHandler != null)
			touchIndicator.setVisibility(View.INVISIBLE);
	}

	@Override
	public void handleMessage(Message msg) {
	}

	/**
	 * Created once and added at index 0, so it is drawn beneath the buttons and overlays in the
	 * same layout.
	 */
	private void addCameraSurface() {
		if (previewView == null) {
			previewView = new CameraSurfaceView(this);
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.cameraCaptureLayout);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(previewView, 0, params);
		}
	}

	/**
	 * Runs at most once per instance. Only a cancel (0) or a camera failure is reported to
	 * ImagePasser as a failed capture; other actions, such as result_image_taken after
	 * openPreview, just finish.
	 */
	private void closeWithResult(int action) {
		if (closed)
			return;
		closed = true;
		if ((action == 0) || (action == R.id.result_camera_failed)) {
			ImagePasser.finishCapture(resultKey, false, action);
		}
		finish();
	}

	private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		public ZoomScaleListener() {
			super();
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is truncated: below 1.0 gives 0 and zooms out a step, 1.0 up to below 2.0
			// gives 1 and zooms in, and 2.0 or more leaves the zoom unchanged.
			zoomDirection = (int)detector.getScaleFactor();
			applyZoom();
			return true;
		}
	}

	private class PendingRotation {
		int rotation;
		int duration;

		PendingRotation(int rotation, int duration) {
			this.rotation = rotation;
			this.duration = duration;
		}
	}

	@Override
	public void postToUi(Runnable r) {
		HandlerPosts.post(this, r);
	}

	@Override
	protected void onCameraOpened() {
		Camera.Parameters prs = ListViews.getCameraParameters(camera.getCamera());
		if (prs == null) {
			closeWithResult(R.id.result_camera_failed);
			return;
		}

		List<String> modes = prs.getSupportedFlashModes();
		// Auto flash counts as unsupported when the camera lists no FLASH_MODE_AUTO or needs the
		// simulated flash; an AUTO selection then steps to OFF.
		flashAutoSupported = (modes != null) && modes.contains(Camera.Parameters.FLASH_MODE_AUTO) && !camera.needsFakeFlash();
		if (!flashAutoSupported && (flashMode == FlashMode.AUTO)) {
			flashMode = flashMode.next(flashAutoSupported);
			updateIcons();
		}

		updateFlashVisibility();

		cameraStarting = false;
		Camera.Size previewSize = prs.getPreviewSize();
		Point p = new Point(previewSize.width, previewSize.height);
		previewView.setPreviewSize(p);

		applyFlashMode();

		// Both branches re-rotate the buttons; the switching branch clears switchingCamera first
		// so that rotateButtons actually runs.
		if (!switchingCamera) {
			rotateButtons(displayRotation, 0);
		} else {
			switchingCamera = false;
			rotateButtons(displayRotation, 0);
		}

		paused = false;
		orientationListener.enable();
	}

	@Override
	public void onAnimationStopped() {
		rotationInProgress = false;
		applyPendingRotation(false, 0, 0);
	}

	@Override
	void onCameraFailed() {
		LogKt.w("(CAMERA) Camera failed to open!");
		closeWithResult(R.id.result_camera_failed);
	}

	private void updateIcons() {
		IconHelper.setIconWithSize(cameraButton, "ic_camera_iris", IconStyle.WHITE_WITH_SHADOW, ListViews.getDimensionPixelSize(R.dimen.camera_button_icon_size));
		IconHelper.setIcon(galleryButton, "ic_folder", IconStyle.WHITE_WITH_SHADOW);
		IconHelper.setIcon(closeButton, "ic_cancel", IconStyle.WHITE_WITH_SHADOW);
		IconHelper.setIcon(flipButton, useAutoFocus ? "ic_switch_to_front_camera" : "ic_switch_to_rear_camera", IconStyle.WHITE_WITH_SHADOW);
		switch (flashMode) {
		case AUTO:
			IconHelper.setIcon(flashButton, "ic_camera_flash_auto", IconStyle.WHITE_WITH_SHADOW);
			break;
		case OFF:
			IconHelper.setIcon(flashButton, "ic_camera_flash_off", IconStyle.WHITE_WITH_SHADOW);
			break;
		case ON:
			IconHelper.setIcon(flashButton, "ic_camera_flash_on", IconStyle.WHITE_WITH_SHADOW);
			break;
		}
	}

	/**
	 * Hides the flash button, then shows it only if the device reports a flash feature and the
	 * camera lists some flash mode besides a lone FLASH_MODE_OFF; a list of just "off" keeps it
	 * hidden.
	 */
	private void updateFlashVisibility() {
		if (!ready)
			return;

		flashButton.setVisibility(View.INVISIBLE);

		CameraController camera = this.camera;
		Camera cameraObject = (camera != null) ? camera.getCamera() : null;
		Camera.Parameters parameters = (cameraObject != null) ? ListViews.getCameraParameters(cameraObject) : null;
		if (parameters == null)
			return;

		boolean showFlash = ListViews.hasSystemFeature2(PackageManager.FEATURE_CAMERA_FLASH);
		List<String> flashModes = parameters.getSupportedFlashModes();
		if (!showFlash || (flashModes == null) || (flashModes.size() <= 0)) {
			showFlash = false;
		} else {
			if ((flashModes.size() == 1) && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))
				showFlash = false;
		}

		if (showFlash) {
			flashButton.setVisibility(View.VISIBLE);
			rotateButtons(displayRotation, 0);
		}
	}

	/**
	 * Writes the flash mode only while the flash button is visible, and sets sharpness in the same
	 * parameter update; errors from the camera are swallowed.
	 */
	private void applyFlashMode() {
		if (flashButton.getVisibility() != View.VISIBLE)
			return;

		try {
			Camera c = camera.getCamera();
			Camera.Parameters prs = ListViews.getCameraParameters(c);
			if (prs == null)
				return;

			if (flashMode == FlashMode.ON) {
				prs.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			} else if (flashMode == FlashMode.OFF) {
				prs.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			} else {
				prs.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			}

			if (sharpness >= 0) {
				prs.set("sharpness", Integer.toString(sharpness));
			} else {
				if ((prs.get("sharpness") != null) && (prs.get("min-sharpness") != null)) {
					try {
						// Example: sharpness 30 and min-sharpness 0 give (30 + 0) / 4 = 7, which
						// is kept in the field. A non-numeric value falls back to min-sharpness
						// without caching.
						sharpness = (Integer.parseInt(prs.get("sharpness")) + Integer.parseInt(prs.get("min-sharpness"))) / 4;
						prs.set("sharpness", Integer.toString(sharpness));
					} catch (NumberFormatException ex) {
						prs.set("sharpness", prs.get("min-sharpness"));
					}
				}
			}
			c.setParameters(prs);
		} catch (Throwable ex) {
		}
	}

	/**
	 * With schedule true, records the request and replaces any earlier one; with false, plays and
	 * clears the recorded request, if there is one.
	 */
	private void applyPendingRotation(boolean schedule, int angle, int duration) {
		if (schedule) {
			pendingRotation = new PendingRotation(angle, duration);
		} else if (pendingRotation != null) {
			angle = pendingRotation.rotation;
			duration = pendingRotation.duration;
			pendingRotation = null;
			rotateButtons(angle, duration);
		}
	}

	/**
	 * Animates all five button icons from lastRotation to the new angle. During an animation the
	 * request is queued; while the camera switches or starts, or the activity is paused, it is
	 * dropped. Each drawable is wrapped once in a RotatingDrawable and reused afterwards. Only the
	 * close button's new wrapper gets this activity as stop listener, and that listener is what
	 * clears rotationInProgress.
	 */
	private void rotateButtons(int rotation, int duration) {
		if (rotationInProgress) {
			if (!switchingCamera && !cameraStarting && !paused) {
				applyPendingRotation(true, rotation, duration);
			}
			return;
		}
		if (!switchingCamera && !cameraStarting && !paused) {
			rotationInProgress = true;
			int targetRotation = rotation;
			int angleDifference = Math.abs(rotation - lastRotation);
			// Take the short way between 0 and 270 degrees.
			if (angleDifference == 270) {
				// From 270 to 0 the target becomes 360, a 90 degree turn; from 0 to 270 it becomes
				// -90. lastRotation still stores 0 or 270.
				if (rotation == 0) {
					targetRotation = 360;
				} else {
					targetRotation = lastRotation - 90;
				}
			}

			Drawable cameraDrawable = cameraButton.getDrawable();
			if (cameraDrawable instanceof RotatingDrawable) {
				RotatingDrawable rd = (RotatingDrawable)cameraDrawable;
				rd.setAnimation(lastRotation, targetRotation, duration / 20, duration);
				rd.start();
			} else if (cameraDrawable != null) {
				RotatingDrawable rd = new RotatingDrawable(cameraDrawable, lastRotation, targetRotation, duration / 20, duration);
				cameraButton.setImageDrawable(rd);
				rd.start();
			}

			Drawable galleryDrawable = galleryButton.getDrawable();
			if (!(galleryDrawable instanceof RotatingDrawable)) {
				RotatingDrawable rd = new RotatingDrawable(galleryDrawable, lastRotation, targetRotation, duration / 20, duration);
				galleryButton.setImageDrawable(rd);
				rd.start();
			} else {
				RotatingDrawable rd = (RotatingDrawable)galleryDrawable;
				rd.setAnimation(lastRotation, targetRotation, duration / 20, duration);
				rd.start();
			}

			Drawable flashDrawable = flashButton.getDrawable();
			if (!(flashDrawable instanceof RotatingDrawable)) {
				RotatingDrawable rd = new RotatingDrawable(flashDrawable, lastRotation, targetRotation, duration / 20, duration);
				flashButton.setImageDrawable(rd);
				rd.start();
			} else {
				RotatingDrawable rd = (RotatingDrawable)flashDrawable;
				rd.setAnimation(lastRotation, targetRotation, duration / 20, duration);
				rd.start();
			}

			Drawable flipDrawable = flipButton.getDrawable();
			if (!(flipDrawable instanceof RotatingDrawable)) {
				RotatingDrawable rd = new RotatingDrawable(flipDrawable, lastRotation, targetRotation, duration / 20, duration);
				flipButton.setImageDrawable(rd);
				rd.start();
			} else {
				RotatingDrawable rd = (RotatingDrawable)flipDrawable;
				rd.setAnimation(lastRotation, targetRotation, duration / 20, duration);
				rd.start();
			}

			Drawable closeDrawable = closeButton.getDrawable();
			if (!(closeDrawable instanceof RotatingDrawable)) {
				RotatingDrawable rd = new RotatingDrawable(closeDrawable, lastRotation, targetRotation, duration / 20, duration, this);
				closeButton.setImageDrawable(rd);
				rd.start();
			} else {
				RotatingDrawable rd = (RotatingDrawable)closeDrawable;
				rd.setAnimation(lastRotation, targetRotation, duration / 20, duration);
				rd.start();
			}

			lastRotation = rotation;
		}
	}

	private void takePicture() {
		// Ignored while closed, busy or before the preview runs. Cameras that need a simulated
		// flash capture a preview frame instead of calling takePicture, and any thrown error
		// re-enables the shutter.
		if (closed || takingPicture || !previewReady)
			return;

		takingPicture = true;
		photoRotation = displayRotation;

		try {
			finishing2 = false;
			LogKt.v("(CAMERA) Taking picture...");
			if (camera.needsFakeFlash()) {
				takePictureWithFlash();
			} else {
				LogKt.v("(CAMERA) Taking normal picture");
				Camera c = camera.getCamera();
				if (c != null)
					c.takePicture(null, null, this);
			}
		} catch (Throwable ex) {
			LogKt.e("(CAMERA) Take picture failed", ex);
			takingPicture = false;
		}
	}

	private void takePictureWithFlash() {
		// With flash ON and torch support, turns the torch on, waits 1000 ms, grabs the preview
		// frame and then restores the previous flash mode; otherwise it grabs the frame at once.
		// Either way the frame passes through onPictureTaken like a real capture.
		Camera c = camera.getCamera();
		Camera.Parameters p = ListViews.getCameraParameters(c);
		if ((flashMode == FlashMode.ON) && (p != null) && p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			LogKt.v("(CAMERA) Faking picture with flash");
			final String mode = p.getFlashMode();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			c.setParameters(p);
			SeldezoBaseApplication.getInstance().postDelayed(() -> {
				if (!closed && (camera != null) && (camera.getCamera() != null)) {
					onPictureTaken(getPreviewJpeg(), camera.getCamera());
					Camera c1 = camera.getCamera();
					Camera.Parameters p1 = ListViews.getCameraParameters(c1);
					if (p1 != null) {
						p1.setFlashMode(mode);
						c1.setParameters(p1);
					}
				}
			}, 1000);
		} else {
			LogKt.v("(CAMERA) Faking picture without flash");
			onPictureTaken(getPreviewJpeg(), c);
		}
	}

	private void applyZoom() {
		// Steps the zoom by one within 0..maxZoom, as zoomDirection says: at 0, zooming out stays
		// at 0, and at maxZoom, zooming in stays there. Errors from setParameters are ignored.
		CameraController camera = this.camera;
		if ((camera == null) || !previewReady || takingPicture)
			return;
		Camera c = camera.getCamera();
		Camera.Parameters prs = (c != null) ? ListViews.getCameraParameters(c) : null;
		if (prs == null)
			return;

		zooming = true;
		int currentZoom = prs.getZoom();
		if (zoomDirection == 1) {
			// Zoom in by one step.
			if (currentZoom < maxZoom) {
				currentZoom++;
			}
		} else if (zoomDirection == 0) {
			// Zoom out by one step.
			if (currentZoom > 0) {
				currentZoom--;
			}
		}
		prs.setZoom(currentZoom);

		try {
			this.camera.getCamera().setParameters(prs);
		} catch (Throwable ex) {
		}
	}

	/**
	 * Centres a box of width*scale by height*scale on the touch point, clamps it inside the view,
	 * then maps it into camera area space. On a 1080-wide view, a 300 box at x = 100 would start
	 * at -50 and is clamped to 0..300; at x = 1050 it becomes 780..1080.
	 */
	private Rect toFocusRect(int width, int height, float scale, int x, int y, int maxWidth, int maxHeight) {
		int scaledWidth = (int)(width * scale);
		int scaledHeight = (int)(height * scale);
		int left = BitmapUtils.clamp(x - (scaledWidth / 2), 0, maxWidth - scaledWidth);
		int top = BitmapUtils.clamp(y - (scaledHeight / 2), 0, maxHeight - scaledHeight);
		RectF rectF = new RectF(left, top, left + scaledWidth, top + scaledHeight);
		previewToFocusMatrix.mapRect(rectF);
		return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
	}

	private void removeLayoutListener() {
		if (layoutListener == null)
			return;
		View rootView = findViewById(android.R.id.content);
		rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		layoutListener = null;
	}

	static void handleOrientation(CameraCaptureActivity instance, int degrees) {
		// Snap the sensor angle to a display rotation and turn the buttons to match.
		if (instance.naturallyLandscape) {
			if (!(degrees >= 35 && degrees <= 325) && (instance.displayRotation != 90) && (degrees != OrientationEventListener.ORIENTATION_UNKNOWN)) {
				instance.displayRotation = 90;
				instance.rotateButtons(90, 200);
			} else if ((degrees > 145 && degrees < 215) && (instance.displayRotation != 270)) {
				instance.displayRotation = 270;
				instance.rotateButtons(270, 200);
			} else if (((degrees > 55 && degrees < 125) && (instance.displayRotation != 0)) || (degrees == OrientationEventListener.ORIENTATION_UNKNOWN)) {
				instance.displayRotation = 0;
				instance.rotateButtons(0, 200);
			} else if ((degrees > 235 && degrees < 305) && (instance.displayRotation != 180)) {
				instance.displayRotation = 180;
				instance.rotateButtons(180, 200);
			}
		} else {
			if ((!(degrees >= 35 && degrees <= 325) && (instance.displayRotation != 0)) || (degrees == OrientationEventListener.ORIENTATION_UNKNOWN)) {
				instance.displayRotation = 0;
				instance.rotateButtons(0, 200);
			} else if ((degrees > 145 && degrees < 215) && (instance.displayRotation != 180)) {
				instance.displayRotation = 180;
				instance.rotateButtons(180, 200);
			} else if ((degrees > 55 && degrees < 125) && (instance.displayRotation != 270)) {
				instance.displayRotation = 270;
				instance.rotateButtons(270, 200);
			} else if ((degrees > 235 && degrees < 305) && (instance.displayRotation != 90)) {
				instance.displayRotation = 90;
				instance.rotateButtons(90, 200);
			}
		}
	}

	static void onImageChosen(CameraCaptureActivity instance, Bitmap bmp) {
		// Sets finishing2 so a later resume leaves the camera alone, then follows the same
		// openPreview path as a capture.
		LogKt.v("(CAMERA) Image chosen from library");
		instance.finishing2 = true;
		instance.photoRotation = instance.displayRotation;
		instance.photoBitmap = bmp;
		instance.openPreview();
	}

	private void openPreview() {
		// For profile pictures, crops a copy in the realCropper view to a locked 1:1 square of at
		// most 640x640, keeping the uncropped bitmap if cropping returns null. The result is
		// stored in ImagePasser under resultKey, CameraPreviewActivity starts with this capture's
		// settings, and the screen then closes without a transition.
		ListViews.setRotationAnimation(this);

		if (profilePicture) {
			CropImageView cropper = (CropImageView)findViewById(R.id.realCropper);
			Bitmap bmp;
			try {
				// If copying runs out of memory, the cropper is given photoBitmap itself.
				bmp = photoBitmap.copy(BitmapUtils.getConfigOrDefault(photoBitmap), false);
				cropper.setImageBitmap(bmp);
			} catch (OutOfMemoryError oome) {
				LogKt.w("(CAMERA) Out of memory while copying bitmap, bitmaps are the same!");
				cropper.setImageBitmap(photoBitmap);
			}
			cropper.setAspectRatio(1, 1);
			cropper.setMaxCropResultSize(640, 640);
			cropper.setGuidelines(CropImageView.Guidelines.OFF);

			View rootView = findViewById(android.R.id.content);
			cropper.setLocked(true);
			cropper.setMaxHeight(rootView.getHeight());
			cropper.setMaxWidth(rootView.getWidth());
			bmp = cropper.getCroppedImage(photoBitmap, cropper);
			if (bmp != null) {
				photoBitmap = bmp;
				LogKt.v("(CAMERA) Cropped image");
			} else {
				LogKt.w("(CAMERA) Cropped bitmap was null!");
			}
		}

		ImagePasser.putCameraImage(resultKey, new CameraImage(photoBitmap, false, false));

		Intent intent = new Intent(this, CameraPreviewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("photoRotation", photoRotation);
		intent.putExtra("naturallyLandscape", naturallyLandscape);
		intent.putExtra("comingFromCamera", true);
		intent.putExtra("profilePicture", profilePicture);
		intent.putExtra("backCamera", useAutoFocus);
		intent.putExtra("cameraResult", resultKey);
		intent.putExtra("profileOnly", profileOnly);

		startActivity(intent);
		overridePendingTransition(0, 0);
		closeWithResult(R.id.result_image_taken);
	}
}
