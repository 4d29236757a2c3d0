/*
 * Runs an image pick request on behalf of a callback and hands the decoded bitmap back to it.
 * onCreate takes a new request from ListViews.popImagePickCallback, or, when that is empty, looks
 * up the one stored in ImagePasser under the "cameraResult" key, so a recreated instance resumes
 * the same request. handlePickRequest then opens the in-app camera, the system camera (request 35,
 * writing into a FileProvider temp file), a gallery (request 36) or a menu of these. Results come
 * back through onActivityResult, or through onResult when CameraCaptureActivity reports via
 * ImagePasser. Each image is downscaled, rotated by its EXIF matrix and passed to the callback's
 * onImagePicked.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.lanrinex.pocid.R;
import com.seldezo.core.Permissions;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.camera.CameraCaptureActivity;
import com.seldezo.ui.camera.CameraPreviewActivity;
import com.seldezo.ui.camera.capture.CameraImage;
import com.seldezo.ui.camera.capture.CameraResultListener;
import com.seldezo.ui.camera.capture.ImagePasser;

import app.device.Clock;
import app.session.LongValue;
import app.text2.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePickActivity extends SeldezoActivityBase implements CameraResultListener, DialogCallback {
	/**
	 * Shared across instances because it is static. It is set true before every camera launch and
	 * false after a gallery pick. saveAndProcessImage passes it to onImagePicked and uses it to
	 * choose between the capture and open error messages.
	 */
	public static boolean retakeAllowed = true;

	/**
	 * Set only in onCreate when a fresh request was popped. handlePickRequest clears it first, so
	 * the calls from onCreate, onResume and onWindowFocusChanged act on the request at most once.
	 */
	private boolean pickPending;

	/**
	 * The request callback. It also goes into ImagePasser under cameraResultKey, so an instance
	 * recreated with the same key finds it again.
	 */
	private ListViews.ImagePickCallback pickSession;
	MenuDialog activeMenu;
	/**
	 * Key into the ImagePasser maps for events, camera results and images. finish() removes its
	 * entries.
	 */
	private String cameraResultKey;
	/**
	 * When present, a gallery image that the host refuses is stored under this key instead of
	 * cameraResultKey, and this activity finishes right after opening the preview.
	 */
	private String existingCameraResultKey;
	private boolean profileMode;
	private boolean profileOnly;
	/**
	 * File that the external camera writes into. onSaveInstanceState keeps it so a recreated
	 * instance can still read the photo.
	 */
	private File tempCameraFile;
	private Uri tempCameraUri;
	/**
	 * True only after a shown menu was attached to the session; onDestroy uses it to detach
	 * exactly once.
	 */
	private boolean menuAttached;
	/**
	 * Set before the background thread starts processing the camera file, so that finish() leaves
	 * the file alone. That thread deletes it itself in saveAndProcessImage.
	 */
	private boolean handlingExternalCamera;
	/**
	 * Last intent that started without throwing for request 36. launchGalleryChooser(true) reuses
	 * it when the user asks to retake.
	 */
	public static Intent lastGalleryIntent;

	@Override
	public void onCallback() {
		finish();
	}
	
	@Override
	public void setTheme(int resId) {
		// The passed resId is ignored; the style is picked from the light-theme setting, which is
		// stored with setLightTheme before the super call.
		setLightTheme(AppGlobals.uiConfig.getLightTheme().getValue());
        super.setTheme(isLightTheme() ? R.style.Invisible_White : R.style.Invisible_Black);
	}
	
	@Override
	public void onResult(int requestCode, int resultCode) {
        // Called through CameraResultListener once launchCameraActivity or a refused gallery pick
        // registered this activity in ImagePasser. Only request 35 is handled: OK finishes, retake
        // reopens the previous gallery, and a camera failure falls back to the system camera. Any
        // other non-OK result finishes; RESULT_OK with another request code does nothing.
        if (resultCode == Activity.RESULT_OK) {
        	if (requestCode == 35) {
            	AppGlobals.getCoreSettings().logInfo("(IMAGES) Finish #14");
        		finish();
        	}
        } else if ((resultCode == R.id.result_retake) && (requestCode == 35)) {
        	AppGlobals.getCoreSettings().logInfo("(IMAGES) onCameraResult: resultCode == CameraCaptureActivity.RESULT_RETAKE");
        	launchGalleryChooser(true);
        } else if ((resultCode == R.id.result_camera_failed) && (requestCode == 35)) {
        	AppGlobals.getCoreSettings().logInfo("(IMAGES) onCameraResult: resultCode == CameraCaptureActivity.RESULT_CAMERA_FAILED");
        	startCameraCapture(null, null);
        } else {
        	AppGlobals.getCoreSettings().logInfo("(IMAGES) onCameraResult: resultCode != RESULT_OK");
        	finish();
        }
	}
	
	@Override
	public void finish() {
		AppGlobals.getCoreSettings().logInfo("(IMAGES) ImagePickActivity finishing");
		// Releases the ImagePasser entries under this key, so a later activity using the same key
		// will not find this activity or its session.
		ImagePasser.removeCameraResult(cameraResultKey);
		ImagePasser.takeEvents(cameraResultKey);
		// While the camera thread is still reading the temp file, deleting it here would make the
		// decode fail.
		if (!handlingExternalCamera) {
			cleanUpTempFile();
		}
		// When a menu was created and the activity was started with FLAG_ACTIVITY_NEW_TASK on API
		// 19 or later, the real finish runs 500 ms later with transitions turned off. In every
		// other case it finishes at once.
		if ((activeMenu != null) && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) && (Build.VERSION.SDK_INT >= 19)) {
			SeldezoBaseApplication.getInstance().runDelayed(new Runnable() {			
				@Override
				public void run() {
					overridePendingTransition(0, 0);
					ImagePickActivity.super.finish();
				}
			}, 500);
		} else {
			super.finish();
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
		// The single-pass do/while lets each branch break out early and still reach the super call
		// at the end.
		do {
			if (resultCode != Activity.RESULT_OK) {
				AppGlobals.getCoreSettings().logInfo("(IMAGES) onActivityResult: resultCode != RESULT_OK");
				finish();
				break;
			}
			if (requestCode == 35) { // Camera
				AppGlobals.getCoreSettings().logInfo("(IMAGES) onActivityResult: handling image from external camera");
				if (tempCameraFile == null) {
					AppGlobals.getCoreSettings().logError("(IMAGE) Unable to acquire image");
				} else {
					// The file and the session are copied into finals for the worker thread. The
					// activity finishes at once while the decode continues in the background.
					final Uri tempUri = Uri.fromFile(tempCameraFile);
					final ListViews.ImagePickCallback session = pickSession;
					handlingExternalCamera = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							saveAndProcessImage(session, tempUri);
						}
					}).start();
				}
		    	finish();
			} else if (requestCode == 36) { // External app
		    	if (intent != null) {
		    		AppGlobals.getCoreSettings().logInfo("(IMAGES) onActivityResult: handling image pick from gallery");
		    		final Uri uri = intent.getData();
		    		if (uri == null) {
		    			AppGlobals.getCoreSettings().logError("(IMAGE) Unable to acquire image");
		    			finish();
		    		} else {
		    			// Gallery picks cannot be retaken, so saveAndProcessImage and
		    			// onImagePicked see false from here on.
		    			retakeAllowed = false;
		    			ListViews.ImagePickCallback local = pickSession;
		    			if (local != null) {
		    				boolean done = false;
		    				boolean resizeFailed = false;
		    				try {
		    					//	проверим, что это выбранный файл изображения и оно открывается
		    			    	Bitmap raw = ImageUtils.loadDownscaled(uri, local.getMaxImageSize());
		    		            if (raw != null) {
		    		            	LongValue captureTime = new LongValue();
			                		// Fills captureTime from the EXIF data. A null matrix leaves
			                		// the bitmap as decoded.
			                		Matrix matrix = ImageUtils.getExifMatrix(uri, captureTime);
			                		// From here on any exception is reported as a resize error
			                		// rather than an open error, because decoding already
			                		// succeeded.
			                		resizeFailed = true;
		        		            if (matrix != null) {
		        		                try {
		        		                    // Applies the EXIF rotation. The old bitmap is
		        		                    // recycled only when a new one was actually produced.
		        		                    // If this throws, the error is logged and the
		        		                    // unrotated bitmap is used.
		        		                    Bitmap bitmap = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
		        		                    if (bitmap != null && raw != bitmap) {
		        		                        raw.recycle();
		        		                        raw = bitmap;
		        		                    }
		        		                } catch (Throwable t1) {
		        		                    AppGlobals.getCoreSettings().logError("(IMAGES) Error while creating bitmap with EXIF info: (" + t1.getClass().getName() + "; " + t1.getMessage() + ")");
		        		                }
		        		            }
		    						// For example, when started with "existingCameraResult"="k1",
		    						// the image goes to k1 and this activity finishes after
		    						// opening the preview. Without that extra, it goes to its own
		    						// key.
		    						String currentKey = existingCameraResultKey != null ? existingCameraResultKey : cameraResultKey;
		    						Activity a = local.getActivity();
		    						boolean accepted;
		    						// The host activity type decides the outcome.
		    						// CameraPreviewActivity simply receives the image. If
		    						// CameraCaptureActivity refuses it, that screen is relaunched
		    						// with "kill" and the key. Any other host counts as a refusal,
		    						// and the image is shown in a gallery preview.
		    						if (a instanceof CameraPreviewActivity) {
		    							accepted = local.onImagePicked(raw, false, captureTime.getValue());
		    						} else if (a instanceof CameraCaptureActivity) {
		    							accepted = local.onImagePicked(raw, false, captureTime.getValue());
		    							if (!accepted) {
		    								Intent launch = new Intent(this, CameraCaptureActivity.class);
		    								launch.putExtra("existingCameraResult", currentKey);
		    								launch.putExtra("kill", true);
		    								startActivity(launch);
		    							}
		    						} else {
		    							accepted = false;
		    						}
		    						// A refused image is stored for CameraPreviewActivity. Under
		    						// its own key this activity registers as the result listener
		    						// and stays open to receive onResult; under a foreign key it
		    						// finishes.
		    						if (!accepted) {
			    						ImagePasser.putCameraImage(currentKey, new CameraImage(raw));
			    						boolean finishNow = false;
			    						if (currentKey.equals(cameraResultKey)) {
			    							ImagePasser.putCameraResult(currentKey, this);
			    						} else {
			    							finishNow = true;
			    						}
			    						Intent launch = new Intent(this, CameraPreviewActivity.class);
			    						launch.putExtra("gallery", true);
			    						launch.putExtra("profilePicture", profileMode);
			        					launch.putExtra("cameraResult", currentKey);
			    						startActivity(launch);
			    		    			if (finishNow) {
			    		                    AppGlobals.getCoreSettings().logInfo("(IMAGES) Finish #15");
			    		    		    	finish();
			    		    			}
		    						} else {
		    							finish();
		    						}
		    						done = true;
		    		            } else {
		    		            	AppGlobals.getCoreSettings().logError("(IMAGES) File cannot be decoded as image");
		    		            }
		    				} catch (Throwable t) {
		    		            AppGlobals.getCoreSettings().logError("(IMAGES) Failed to process image (" + t.getClass().getName() + "; " + t.getMessage() + ")");
		    				}
		    				// Shows the resize or open error, tells the callback it failed, and
		    				// reopens the gallery (the previous one if still permitted) so the
		    				// user can pick again.
		    				if (!done) {
			    				if (resizeFailed) {
			    					local.showError(AppGlobals.getNetworkFactory().getString("profile_error_picture_resize"));
			    				} else {
			    					local.showError(AppGlobals.getNetworkFactory().getString("profile_error_picture_open"));
			    				}
			    				local.onFailed();
			    				launchGalleryChooser(true);
		    				}
		    			}
		    		}
		    	} else {
		    		AppGlobals.getCoreSettings().logError("(IMAGES) onActivityResult: null intent");
		    		finish();
		    	}
			} else {
				AppGlobals.getCoreSettings().logError("(IMAGES) onActivityResult: weird resultCode");
			    finish();
			}
		} while (false);
        // Runs after every branch, including those that already called finish().
        super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppGlobals.getCoreSettings().logInfo("(IMAGES) ImagePickActivity opening");
		setShowOverLockScreen(true, false, false, true);
		// These keys and flags are read before the session lookup because finish() and ImagePasser
		// calls below depend on cameraResultKey.
		cameraResultKey = getIntent().getStringExtra("cameraResult");
		existingCameraResultKey = getIntent().getStringExtra("existingCameraResult");
        profileMode = getIntent().getBooleanExtra("profileMode", false);
        profileOnly = getIntent().getBooleanExtra("profileOnly", false);
        // Restores the camera temp file when the process recreated the activity while the external
        // camera was open.
        if (savedInstanceState != null) {
        	Object cameraFile = savedInstanceState.get("cameraFile");
        	if (cameraFile instanceof File) {
        		tempCameraFile = (File)cameraFile;
        	}
        }
		SeldezoBaseApplication.getInstance().markActive();
		// A popped callback means a new request; none means recreation, so the stored one is
		// fetched by key, and if that is missing too there is nothing to do.
		pickSession = ListViews.popImagePickCallback();
		if (pickSession == null) {
			pickSession = ImagePasser.getEvents(cameraResultKey);
			if (pickSession == null) {
				AppGlobals.getCoreSettings().logInfo("(IMAGES) Finish #1");
				finish();
			}
		} else {
			// A new request is stored under the key for later recreations, marked pending, and
			// shown over the lock screen with the keyguard dismissed before it is handled.
			ImagePasser.putEvents(cameraResultKey, pickSession);
			pickPending = true;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			handlePickRequest();
		}
	}
	
	@Override
	protected boolean shouldRegisterVolumeControl() {
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppGlobals.getCoreSettings().logInfo("(IMAGES) ImagePickActivity destroyed");
		// Detaches the menu from the session only if handlePickRequest attached it.
		if ((pickSession != null) && menuAttached) {
			pickSession.detachMenu(activeMenu);
			pickSession = null;
			menuAttached = false;
		}
		SeldezoBaseApplication.getInstance().markInactive();
		// The read/write grants given to camera apps in startCameraCapture are withdrawn only when
		// the activity is really ending, not on a configuration change. Failures are ignored.
		if (isFinishing() && (tempCameraUri != null)) {
			try {
				revokeUriPermission(tempCameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} catch (Throwable t) {
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hides the host activity 20 ms later. If getActivity does not return a SeldezoActivity,
		// the cast throws and the hide is skipped.
		ListViews.ImagePickCallback local = pickSession;
		if (local != null) {
			SeldezoActivity a = null;
			try {
				a = (SeldezoActivity)local.getActivity();
			} catch (Throwable t) {
			}
			if (a != null) {
				SeldezoBaseApplication.getInstance().runDelayed(new SeldezoActivityHideTask(a), 20);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Marks the host busy and retries the pending request; handlePickRequest does nothing once
		// pickPending is cleared.
		ListViews.ImagePickCallback local = pickSession;
		if (local != null) {
			try {
				SeldezoActivity activity = (SeldezoActivity)local.getActivity();
				if (activity != null) {
					activity.setBusy(true);
				}
				handlePickRequest();
			} catch (Throwable t) {
			}
		}
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Counterpart of the restore in onCreate; null is stored when no camera capture is in
        // progress.
        outState.putSerializable("cameraFile", tempCameraFile);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	if (hasFocus) {
    		handlePickRequest();
    	}
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so this activity ends only through a result, a dialog or a menu
		// dismissal.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Dispatches on the source type. CAMERA uses the in-app camera, or the system camera when
	 * configured, and falls back to the gallery without a camera. BROWSE opens the gallery, and
	 * EXTERNAL_CAMERA opens the camera chooser. Any other type builds a menu.
	 */
	private void handlePickRequest() {
    	if (pickPending) {
    		pickPending = false;
    		if (pickSession != null) {
    			ListViews.ImageSource type = pickSession.getType();
    			if (type == ListViews.ImageSource.CAMERA) {
    				if (DeviceInfo.hasCamera()) {
    					if (!AppGlobals.getConfig().getUseSystemCamera().getValue()) {
        					requestCamera();
    					} else {
    						startCameraCapture(null, null);
    					}
    				} else {
    					launchGalleryChooser(false);
    				}
    			} else if (type == ListViews.ImageSource.BROWSE) {
    				launchGalleryChooser(false);
    			} else if (type == ListViews.ImageSource.EXTERNAL_CAMERA) {
    				launchCameraChooser();
    			} else {
        			// The session and the camera setting are captured now, so menu actions use the
        			// values from when the menu was built.
        			final ListViews.ImagePickCallback session = pickSession;
        			final boolean useSystemCamera = AppGlobals.getConfig().getUseSystemCamera().getValue(); //	system camera?
        			if (activeMenu != null) {
						activeMenu.dismissDialog();
    				}
    				boolean haveCamera = DeviceInfo.hasCamera();
					ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
    				// Menu items: camera if the device has one, library unless the session is
    				// camera-only, then each extra item from the session.
    				if (haveCamera) {
    					MenuItem2 i = new MenuItem2(AppGlobals.getNetworkFactory().getString("take_from_camera"), IconHelper.loadDrawable("ic_camera"));
    					i.action = new ItemAction() {
							@Override
							public void run() {
								launchCameraFor(session, useSystemCamera);
							}
						};
						i.dismissListener = new ImagePickDismissListener(this);
						items.add(i);
    				}
    				if (!session.isCameraOnly()) {
						MenuItem2 i = new MenuItem2(AppGlobals.getNetworkFactory().getString("select_from_library"), IconHelper.loadDrawable("ic_folder"));
						i.action = new ItemAction() {
							@Override
							public void run() {
								launchGalleryChooser(false);
							}
						};
						i.dismissListener = new ImagePickDismissListener(this);
						items.add(i);
    				}
    				for (int index = 0; index < session.getExtraItemCount(); ++index) {
    					MenuItem2 i = new MenuItem2(session.getExtraItemTitle(index).toString(), session.getExtraItemIcon(index));
    					i.action = new ImagePickCallback(this, session, index);
    					items.add(i);
    				}
    				// With no items the activity stays open with nothing shown. For example, a
    				// camera-only session on a device without a camera and with no extras ends up
    				// here.
    				if (items.size() == 0) {
    					return;
    				}
					// A single item runs directly with no menu; every item built above has an
					// action.
					if ((items.size() == 1) && (items.get(0).action != null)) {
						items.get(0).action.run();
						return;
					}
					activeMenu = new ImagePickListAdapter(this, false, true, items, session);
					activeMenu.createMenuDialog(this, null, R.layout.menu_check);
					activeMenu.setSecure();
					activeMenu.showDialog();
					// If the dialog could not be shown, the activity finishes instead of staying
					// open without a UI.
					if (!activeMenu.isShowing()) {
						AppGlobals.getCoreSettings().logInfo("(IMAGES) Finish #3");
						finish();
					} else {
						ListViews.ImagePickCallback s = pickSession;
						if (s != null) {
							menuAttached = true;
							s.attachMenu(activeMenu);
						}
					}
    			}
    		}
    	}
    }
	
	/**
	 * Menu entry for the pick menu. action and dismissListener stay null until the builder sets
	 * them.
	 */
	static class MenuItem2 {
		String text;
		Drawable icon;
		ItemAction action;
		DismissListener dismissListener;
		MenuItem2(String text, Drawable icon) {
			this.text = text;
			this.icon = icon;
			action = null;
			dismissListener = null;
		}
	}
	
	interface ItemAction {
		void run();
	}
	
	interface DismissListener {
		void onDismiss();
	}
	
	/**
	 * Запрашивает камеру, возможно выводит диалог разрешений
	 */
	public void launchCameraWithPermission() {
		// Asks for the camera permission with request code 1 when needed. showRationale is read
		// before asking: after a denial it picks the error dialog when a rationale was expected,
		// and otherwise the activity finishes.
		if (!hasDialog()) {
			return;
		}
		if (!Permissions.hasCameraPermission()) {
			final boolean showRationale = Permissions.shouldShowCameraRationale(this);
			requestUserAuthentication(false, 1, new Permissions.PermissionCallback() {
				@Override
				public void onPermissionResult(int requestCode, int result) {
					if (Permissions.hasCameraPermission()) {
						if (!hasDialog()) {
							return;
						}
						launchCameraActivity(profileMode);
					} else if (showRationale) {
						showCameraPermissionError();
					} else {
						finish();
					}
				}
			});
		} else {
			launchCameraActivity(profileMode);
		}
	}
	
	/**
	 * Запускает камеру сразу или после проверки прав
	 */
	private void requestCamera() {
		if (!hasDialog()) {
			return;
		}
		// Camera captures may be retaken. The launch is posted to the UI runner instead of running
		// inline.
		retakeAllowed = true;
		AppGlobals.getUiRunner().submit(new Runnable() {
			@Override
			public void run() {
				launchCameraWithPermission();
			}
		});
	}
	
	private void showCameraPermissionError() {
		if (!hasDialog()) {
			return;
		}
		Strings strings = AppGlobals.getNetworkFactory();
		showPermissionErrorDialog(strings.getString("camera_permission_error"), strings.getString("camera_permission_error_info"));
	}

	private void showStoragePermissionError() {
		if (!hasDialog()) {
			return;
		}
		Strings strings = AppGlobals.getNetworkFactory();
		showPermissionErrorDialog(strings.getString("storage_permission_error"), strings.getString("storage_permission_error_info"));
	}

	@SuppressLint("InflateParams")
	private void showPermissionErrorDialog(String title, String message) {
		if (!hasDialog()) {
			return;
		}
		if (isFinishing()) {
			return;
		}
		// Other dialogs are dismissed first. The positive button uses ImagePickCloseListener and
		// the close button FinishDialogListener, both tied to this dialog.
		dismissDialogs();
		Strings strings = AppGlobals.getNetworkFactory();
		BaseDialog dialog = new BaseDialog(true, true, true, this);
		dialog.message = message;
		AlertDialog alert = dialog.alertDialog;
		if (alert != null) {
			alert.setMessage(message);
		}
		onDialogCreated(dialog.createDialogWithView(this, title, null, false));
		dialog.setPositiveButton(strings.getString("mic_permission_error_app_manager"), new ImagePickCloseListener(this, dialog));
		dialog.setNegativeButton(strings.getString("button_close"), new FinishDialogListener(this, dialog));
		dialog.showDialog();
		ListViews.tagDialogView(dialog.alertDialog, true);
	}
	
	/**
	 * Запускает системное камеру или подбирает доступные камеры
	 */
	private void launchCameraChooser() {
		// Queries every ACTION_IMAGE_CAPTURE handler. With several it shows its own chooser menu.
		// With exactly one valid package it starts that component directly. With none, or one
		// lacking a package name, it falls back to the system chooser on request 35, and the
		// activity finishes if that cannot start.
		retakeAllowed = true;
		final ListViews.ImagePickCallback session = pickSession;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
		PackageManager manager = app.getPackageManager();
		List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
		if (list.size() > 0) {
			if (list.size() != 1) {
				if (activeMenu != null) {
					activeMenu.dismissDialog();
				}
				activeMenu = new CameraChooserAdapter(this, false, true, list);
				activeMenu.createMenuDialog(this, null, R.layout.menu_check);
				activeMenu.setSecure();
				activeMenu.showDialog();
				return;
			}
			ActivityInfo ai = list.get(0).activityInfo;
			if ((ai == null) || ImageUtils.isEmpty(ai.packageName)) {
				AppGlobals.getCoreSettings().logError("(IMAGES) Failed to open the only camera chooser (missing package name)");
			} else {
				startCameraCapture(ai.packageName, ai.name);
				dismissDialogs();
				return;
			}
		}
		Intent chooser = Intent.createChooser(intent, session != null ? session.getTitle() : null);
		try {
			startActivityForResult(chooser, 35);
		} catch (Throwable t) {
            AppGlobals.getCoreSettings().logError("(IMAGES) Failed to open camera chooser");
	    	finish();
		}
	}
	
	/**
	 * Сохраняет изображение и начинает его обработку
	 */
	public void saveAndProcessImage(ListViews.ImagePickCallback session, Uri tempUri) {
		// Runs on the worker thread started in onActivityResult. With no session it only removes
		// the temp file. Otherwise it optionally saves the photo to the device and then decodes,
		// rotates and delivers it like a gallery pick.
		if (session == null) {
			cleanUpTempFile();
		} else {
			if (AppGlobals.getConfig().getSaveCameraPhotos().getValue() && (tempUri != null)) {
				AppGlobals.getCoreSettings().logInfo("(IMAGE) Saving image");
				String savedUri = ImageUtils.saveUriImage(AppGlobals.getAppContext(), tempUri, "image/jpeg", System.currentTimeMillis());
				if (savedUri == null) {
					AppGlobals.getCoreSettings().logInfo("(IMAGE) Failed to save image");
				}
			}
			boolean failed = true;
			boolean resizeFailed = false;
			try {
		    	Bitmap raw = ImageUtils.loadDownscaled(tempUri, session.getMaxImageSize());
	            if (raw != null) {
	            	LongValue captureTime = new LongValue();
	            	Matrix matrix = ImageUtils.getExifMatrix(tempUri, captureTime);
	            	resizeFailed = true;
		            if (matrix != null) {
		                try {
		                    Bitmap bitmap = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
		                    if (bitmap != null && raw != bitmap) {
		                        raw.recycle();
		                        raw = bitmap;
		                    }
		                } catch (Throwable t1) {
		                    AppGlobals.getCoreSettings().logError("(CAMERA) Error while creating bitmap with EXIF info: (" + t1.getClass().getName() + "; " + t1.getMessage() + ")");
		                }
		            }
	                session.onImagePicked(raw, retakeAllowed, captureTime.getValue());
	                failed = false;
	            } else {
	            	AppGlobals.getCoreSettings().logError("(IMAGES) File cannot be decoded as image");
	            }
			} catch (Throwable t) {
	            AppGlobals.getCoreSettings().logError("(IMAGES) Failed to process image (" + t.getClass().getName() + "; " + t.getMessage() + ")");
			} finally {
				// The temp file is removed whether decoding succeeded, failed or threw.
				cleanUpTempFile();
			}
			// The error message depends on how far processing got: a decoded image means a resize
			// error, then a camera capture means a capture error, and anything else means an open
			// error.
			if (failed) {
				if (resizeFailed) {
					session.showError(AppGlobals.getNetworkFactory().getString("profile_error_picture_resize"));
				} else if (retakeAllowed) {
					session.showError(AppGlobals.getNetworkFactory().getString("profile_error_picture_capture"));
				} else {
					session.showError(AppGlobals.getNetworkFactory().getString("profile_error_picture_open"));
				}
				session.onFailed();
			}
		}
	}
    
	/**
	 * Удаляет временный файл
	 */
    private void cleanUpTempFile() {
    	// The fields are cleared before the file is deleted on a separate thread, so a second call
    	// never deletes the same file twice.
    	File temp = tempCameraFile;
    	tempCameraFile = null;
		tempCameraUri = null;
    	if (temp != null) {
    		new Thread(new TempImageDeleter(temp)).start();
    	}
    }

    /**
     * Открывает дискаверер с галереей или одну галерею
     * @param useLast Использует предыдущую Intent галереи, если она определена
     */
    private void launchGalleryChooser(boolean useLast) {
   		// The previous gallery intent is reused only when the storage permission is already
   		// granted. Otherwise a fresh query follows, which asks for the permission as needed.
   		if (useLast && (lastGalleryIntent != null)) { //	открываем прежнюю галерею, вдруг что
   			if (Permissions.hasStoragePermission()) {
   				startGalleryIntent(lastGalleryIntent);
   				return;
   			}
   		}
    	final ListViews.ImagePickCallback session = pickSession;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        final SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
        PackageManager manager = app.getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
        // Several ACTION_GET_CONTENT handlers get this activity's own chooser. A single valid
        // handler gets an explicit intent. With none, or one without a package, the system chooser
        // is used without a permission check. Both permission paths request code 4 and share the
        // same grant, rationale and finish logic.
        if (list.size() > 0) {
        	if (list.size() != 1) {
        		boolean hasStoragePermission = Permissions.hasStoragePermission(); 
            	if (hasStoragePermission) {
            		showImageChooser(list, intent);
            		return;
            	}
            	final boolean showRationale = Permissions.shouldShowStorageRationale(this);
        		final List<ResolveInfo> listfinal = list;
        		final Intent iFinal = intent;
    			Permissions.PermissionCallback callback = new Permissions.PermissionCallback() {
    				@Override
    				public void onPermissionResult(int requestCode, int result) {
    					if (Permissions.hasStoragePermission()) {
    						if (!hasDialog()) {
    							return;
    						}
    		        		showImageChooser(listfinal, iFinal);
    					} else if (showRationale) {
    						showStoragePermissionError();
    					} else {
    						finish();
    					}
    				}
    			};
            	if (!Permissions.hasStoragePermission()) {
    	    		requestUserAuthentication(false, 4, callback);
            	}
        		return;
        	}
        	ActivityInfo ai = list.get(0).activityInfo;
			if ((ai == null) || ImageUtils.isEmpty(ai.packageName)) {
				AppGlobals.getCoreSettings().logError("(IMAGES) Failed to open the only image chooser (missing package name)");
			} else {
				final Intent iFinal = new Intent(intent);
				iFinal.setClassName(ai.packageName, ai.name);
				boolean hasStoragePermission = Permissions.hasStoragePermission();
				if (hasStoragePermission) {
					startGalleryIntent(iFinal);
					return;
				}
            	final boolean showRationale = Permissions.shouldShowStorageRationale(this);
    			Permissions.PermissionCallback callback = new Permissions.PermissionCallback() {
    				@Override
    				public void onPermissionResult(int requestCode, int result) {
    					if (Permissions.hasStoragePermission()) {
    						if (!hasDialog()) {
    							return;
    						}
    						startGalleryIntent(iFinal);
    					} else if (showRationale) {
    						showStoragePermissionError();
    					} else {
    						finish();
    					}
    				}
    			};
            	if (!Permissions.hasStoragePermission()) {
    	    		requestUserAuthentication(false, 4, callback);
            	}
				return;
			}
        }
		// Reached when no handler was found or the only one had no package name.
		Intent chooser = Intent.createChooser(intent, session != null ? session.getTitle() : null);
		startGalleryIntent(chooser);
    }
    
    private void startGalleryIntent(Intent intent) {
		try {
			startActivityForResult(intent, 36);
			// Stored only after the start did not throw, so a retake never reuses a failing
			// intent.
			lastGalleryIntent = intent;
		} catch (Throwable t1) {
            AppGlobals.getCoreSettings().logError("(IMAGES) Failed to start gallery intent");
			pickSession.showError(AppGlobals.getNetworkFactory().getString("send_picture_unknown_error"));
	    	finish();
		}
    }
    
	private void showImageChooser(final List<ResolveInfo> list, final Intent intent) {
		if (activeMenu != null) {
			activeMenu.dismissDialog();
		}
		activeMenu = new MenuDialog(false, true) {
			// Set when an entry launched a gallery, so the following dismissal does not finish the
			// activity.
			private boolean handled;
			@Override
			public void onItemSelected(View item, int selectedIndex) {
				// Builds an explicit copy of the intent for the chosen handler. An entry without a
				// package name is logged and leaves the menu open.
				if ((selectedIndex >= 0) && (selectedIndex < list.size())) {
					ActivityInfo ai = list.get(selectedIndex).activityInfo;
					if ((ai == null) || ImageUtils.isEmpty(ai.packageName)) {
						AppGlobals.getCoreSettings().logError("(IMAGES) Failed to open image chooser (missing package name)");
					} else {
						handled = true;
						Intent i = new Intent(intent);
						i.setClassName(ai.packageName, ai.name);
						startGalleryIntent(i);
						dismissAndClear();
					}
				}
			}
			
			@Override
			public int getItemCount() {
				return list.size();
			}
			
			@Override
			public void bindItem(View item, int position) {
				if ((position >= 0) && (position < list.size())) {
		    		ImageView icon = (ImageView)item.findViewById(R.id.info_icon);
		    		TextView name = (TextView)item.findViewById(R.id.name_text);
					// The label and icon come from the handler's application. If the lookup fails
					// or the label is empty, the activity class name is shown with no icon.
					CharSequence s = "";
					Drawable d = null;
		    		ActivityInfo ai = list.get(position).activityInfo;
		    		if (ai != null) {
		    			do {
							if (ImageUtils.isEmpty(ai.packageName)) {
								break;
							}
							try {
								PackageManager pm = getPackageManager();
				    			ApplicationInfo applicationInfo = pm.getApplicationInfo(ai.packageName, 0);
				    			CharSequence label = pm.getApplicationLabel(applicationInfo);
				    			s = label;
				    			d = pm.getApplicationIcon(ai.packageName);
				    		} catch (Throwable t) {
				    		}
						} while (false);
		    			if (ImageUtils.isEmpty(s)) {
				    		s = ai.name;
		    			}
					}
		    		name.setText(s);
		    		icon.setImageDrawable(d);
				}
			}
			
			@Override
			public void onDismissed() {
				// Finishes only when this is still the current menu, the activity is resumed and
				// nothing was picked, so replacing the menu or launching a gallery does not end
				// the activity.
				if ((activeMenu == this) && isResumed() && !handled) {
					AppGlobals.getCoreSettings().logInfo("(IMAGES) Finish #12");
					finish();
				}
			}
		};
		activeMenu.createMenuDialog(this, null, R.layout.menu_check);
		activeMenu.setSecure();
		activeMenu.showDialog();
	}

	private void launchCameraActivity(boolean profileMode) {
        try {
        	final Intent launch = new Intent(this, CameraCaptureActivity.class);
        	launch.putExtra("profilePicture", profileMode);
        	launch.putExtra("profileOnly", profileOnly);
        	// Registers this activity under the key before the start, so CameraCaptureActivity can
        	// report back through onResult.
        	ImagePasser.putCameraResult(cameraResultKey, this);
        	launch.putExtra("cameraResult", cameraResultKey);
        	startActivity(launch);
        } catch (Throwable t1) {
            AppGlobals.getCoreSettings().logError("(IMAGES) Failed to launch the camera activity (" + t1.getClass().getName() + "; " + t1.getMessage() + ")");
        	pickSession.showError(AppGlobals.getNetworkFactory().getString("send_picture_unknown_error"));
	    	finish();
        }
	}

	/**
	 * Открывает камеру
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	final void startCameraCapture(final String capturePackage, final String captureActivity) {
		if (!hasDialog()) {
			return;
		}
		retakeAllowed = true;
		if (Permissions.hasCameraPermission()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (capturePackage != null) {
				intent.setClassName(capturePackage, captureActivity);
			}
			intent.putExtra("return-data", true);
			// The temp name is elapsedRealtime left-padded with zeros to 12 digits. For example,
			// 98765432 has 8 digits, the loop adds 4 zeros and the name is "000098765432.jpg".
			// Longer values are not cut.
			File folder = new File(SeldezoBaseApplication.getInstance().getFilesDir(), "camera");
			boolean folderReady = folder.exists();
			if (!folderReady) {
				folderReady = folder.mkdirs();
			}
			File file = null;
			if (folderReady) {
				long time = SystemClock.elapsedRealtime();
				String ts = String.valueOf(time);
				StringBuilder sb = new StringBuilder();
				// Pad the timestamp to 12 digits
				for (int i = 12; i > ts.length(); i--) {
					sb.append("0");
				}
				sb.append(ts).append(".jpg");
				ts = sb.toString();
				file = new File(folder, ts);
			}
			if (file != null) {
				// A failure to create the file is only logged; the file is still used as the
				// camera target.
				if (!file.exists()) {
					try {
						boolean r = file.createNewFile();
						if (r) {
			            	AppGlobals.getCoreSettings().logInfo("(IMAGES) Temp file created");
						} else {
							AppGlobals.getCoreSettings().logError("(IMAGES) Error creating temp file (unknown error");
						}
					} catch (Throwable t) {
						AppGlobals.getCoreSettings().logError("(IMAGES) Error creating temp file (" + t.getClass().getName() + "; " + t.getMessage() + ")");
					}
				}
				tempCameraFile = file;
				tempCameraUri = null;
				AppGlobals.getCoreSettings().logInfo("(IMAGES) Temp file: " + tempCameraFile);
			} else {
				tempCameraFile = null;
				tempCameraUri = null;
			}
			// The URI comes from the FileProvider whose authority is the package name plus
			// ".camera", and it is passed as EXTRA_OUTPUT.
			tempCameraUri = FileProvider.getUriForFile(ImagePickActivity.this, SeldezoBaseApplication.getInstance().getPackageName() + ".camera", tempCameraFile); 
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tempCameraUri);
			if (tempCameraUri != null) {
				// Read and write access is granted to every package that can handle
				// ACTION_IMAGE_CAPTURE, because the started component may not be known in advance.
				// onDestroy revokes these grants.
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(cameraIntent, 0);
		        for (ResolveInfo i : list) {
		            final String packageName = i.activityInfo.packageName;
					try {
			            grantUriPermission(packageName, tempCameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} catch (Throwable t) {
					}
		        }
			}
			try {
				// If the start fails, the session shows a generic error, the activity finishes,
				// and the log names the package when one was given.
				startActivityForResult(intent, 35);
			} catch (Throwable t1) {
				pickSession.showError(AppGlobals.getNetworkFactory().getString("send_picture_unknown_error"));
				finish();
				if (capturePackage == null) {
	    			AppGlobals.getCoreSettings().logError("(IMAGES) Failed to launch default system camera", t1);
				} else {
					AppGlobals.getCoreSettings().logError("(IMAGES) Failed to open " + capturePackage + " camera", t1);
				}
			}
			return;
		}
		// Without permission it asks with code 1 and, once granted, calls itself again with the
		// same component, which then takes the branch above.
		final boolean showRationale = Permissions.shouldShowCameraRationale(this);
		requestUserAuthentication(false, 1, new Permissions.PermissionCallback() {
			@Override
			public void onPermissionResult(int requestCode, int result) {
				if (Permissions.hasCameraPermission()) {
					if (!hasDialog()) {
						return;
					}
					startCameraCapture(capturePackage, captureActivity);
				} else if (showRationale) {
					showCameraPermissionError();
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * Запрашивает нужное действие
	 * @param systemCamera Использовать стандартную камеру
	 */
	public void launchCameraFor(ListViews.ImagePickCallback session, boolean systemCamera) {
		// ALL_EXTERNAL_CAMERA always goes through the camera chooser. Otherwise systemCamera
		// selects the system camera capture, and false selects the in-app camera through
		// requestCamera.
		if (session.getType() == ListViews.ImageSource.ALL_EXTERNAL_CAMERA) {
			launchCameraChooser();
		} else {
			if (systemCamera) {
				startCameraCapture(null, null);
			} else {
				requestCamera();
			}
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Every launch from this activity goes through startActivityChecked, turns off window
		// animations, and closes any open dialog or menu after starting.
		startActivityChecked(intent, null);
		disableWindowAnimations();
		onLaunchingActivity();
		dismissDialogs();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Same follow-up steps as startActivity, so the gallery and camera launches on requests 35
		// and 36 also close the open menu.
		startActivityForResultWithOptions(intent, requestCode, null);
		disableWindowAnimations();
		onLaunchingActivity();
		dismissDialogs();
	}
}
