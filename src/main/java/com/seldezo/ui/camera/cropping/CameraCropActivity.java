/*
 * Crop screen for a camera bitmap. It takes the bitmap from ImagePasser under the key in the
 * "cameraResult" extra, shows a copy of it in a CropImageView, and puts a bitmap back under the
 * same key when it leaves. onCreate picks a layout for the passed orientation and sets the crop
 * rules: a locked square for a profile picture, a 320x320 minimum result otherwise. Confirming
 * (button or volume keys) replaces the bitmap with the cropped result before returnToPreview;
 * close and back return the uncropped bitmap. The finished flag lets returnToPreview act once and
 * stops onPause from storing the image again after that.
 */
package com.seldezo.ui.camera.cropping;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Logger;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.ui.SeldezoActivityBase;
import com.seldezo.ui.ListViews;
import com.seldezo.ui.camera.CameraPreviewActivity;
import com.seldezo.ui.camera.capture.BitmapUtils;
import com.seldezo.ui.camera.capture.CameraImage;
import com.seldezo.ui.camera.capture.ImagePasser;

import app.session.CrashReporter;

/**
 * Used to crop an image (profile picture or other picture). The image is passed via ImagePasser.
 */
public class CameraCropActivity extends SeldezoActivityBase {

    /**
     * Assigned in onCreate after setContentView and set to null in onDestroy; it stays null if
     * onCreate returns early for a missing image.
     */
    CropImageView cropImageView;

    private ImageButton closeButton, confirmButton, rotateButton;

    private ImageButton leftButton, rightButton, upButton, downButton,
            zoomInButton, zoomOutButton, scaleHeightUpButton, scaleHeightDownButton,
            scaleWidthUpButton, scaleWidthDownButton;

    /**
     * From the "profilePicture" extra; true gives a locked 1:1 crop and hides the four resize
     * buttons in touchless mode.
     */
    private boolean profilePicture;
    /**
     * Defaults to true when the extra is missing; false shows the touchless layout with buttons
     * that move and resize the crop window.
     */
    private boolean usingTouchscreen;
    /**
     * The bitmap that is handed back: the original from ImagePasser until confirmCrop replaces it
     * with the cropped result. The view normally works on a copy of it.
     */
    private Bitmap bitmap;
    /**
     * Set only by returnToPreview; once true, confirm, rotate and the onPause store do nothing.
     */
    private boolean finished;

    /**
     * ImagePasser key read from the "cameraResult" extra; the same key is used for every take and
     * put in this class.
     */
    private String cameraResultKey;
    private CameraPreviewActivity.Orientation layoutOrientation;
    /**
     * Passed straight to setRequestedOrientation; defaults to 0 when the extra is missing.
     */
    private int orientation;
    /**
     * Set true by the first onPause; onResume only runs the rotation animation while it is still
     * false.
     */
    private boolean paused;

    /**
     * Running total of the 90-degree rotations, kept in 0..359 and used only for logging; for
     * example 270 + 90 wraps to 0.
     */
    private int rotationDegrees = 0;

    /**
     * Hands the bitmap back via ImagePasser, reopens the preview activity if one was passed and finishes this activity
     */
    private void returnToPreview() {
        // Close, confirm and the back key can all reach this; a second call returns, so the image
        // is not stored twice and the preview is not started twice.
        if (finished)
            return;
        finished = true;

        // Stores whatever bitmap is current, which is the cropped one after confirmCrop. If
        // onCreate found no image, it stores a CameraImage wrapping null.
        ImagePasser.putCameraImage(cameraResultKey, new CameraImage(bitmap));

        // The preview Intent travels as a Parcelable extra; when it is absent the activity only
        // finishes.
        Intent intent = getIntent().getParcelableExtra("previewIntent"); // take the extras that we had passed originally
        if (intent != null) {
            Intent extraIntent = getIntent();
            if (extraIntent != null) {
                // Copies the caption settings onward, using -1 and View.INVISIBLE when they were
                // never passed in.
                intent.putExtra("captionMarginTop", extraIntent.getIntExtra("captionMarginTop", -1));
                intent.putExtra("captionText", extraIntent.getStringExtra("captionText"));
                intent.putExtra("captionVisibility", extraIntent.getIntExtra("captionVisibility", View.INVISIBLE));
                intent.putExtra("usingTouchscreen", usingTouchscreen);
            }

            intent.putExtra("comingFromCrop", true);

            startActivity(intent);
        }

        // Runs whether or not a preview Intent was found.
        finish();
    }

    /**
     * Gets the cropped bitmap, sends it to CameraPreviewActivity via ImagePasser, only when the user confirms this crop
     */
    private void confirmCrop() {
        if (finished)
            return;

        try {
            // If the result is null or memory runs out, bitmap keeps the uncropped image and the
            // flow still returns to the preview.
            Bitmap croppedBitmap = cropImageView.getCroppedImage();
            if (croppedBitmap != null) {
                bitmap = croppedBitmap;
                Logger.log("(CAMERA) Cropped image; includes " + rotationDegrees + " degree rotation");
            } else {
                Logger.logError("(CAMERA) Cropped bitmap was null!");
            }
        }
        catch (OutOfMemoryError e) {
            Logger.logError("(CAMERA) Out of memory while cropping bitmap!");
        }

        returnToPreview();
    }

    /**
     * Converts 10dp to pixels for the move and resize buttons, truncated by the int cast; at
     * density 2.0 one press is 20px.
     */
    private int getMoveStepPx() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    }

    @Override
    public void finish() {
        super.finish();

        Logger.log("(CAMERA) CameraCropActivity finishing");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before super.onCreate and setContentView, because
        // requestWindowFeature must come before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        Logger.log("(CAMERA) CameraCropActivity opening");

        cameraResultKey = getIntent().getStringExtra("cameraResult");
        CameraImage cameraImage = ImagePasser.takeCameraImage(getIntent().getStringExtra("cameraResult"));

        // With no image, returnToPreview finishes at once and nothing else in onCreate runs.
        if (cameraImage == null || cameraImage.getBitmap() == null) {
            returnToPreview();
            return;
        }

        bitmap = cameraImage.getBitmap();

        layoutOrientation = (CameraPreviewActivity.Orientation)getIntent().getSerializableExtra("layoutOrientation");
        orientation = getIntent().getIntExtra("orientation", 0);

        if (layoutOrientation == CameraPreviewActivity.Orientation.PORTRAIT) {
            setContentView(R.layout.activity_camera_crop);
        } else if (layoutOrientation == CameraPreviewActivity.Orientation.REVERSE_PORTRAIT) {
            setContentView(R.layout.activity_camera_crop_reverse_portrait);
        } else if (layoutOrientation == CameraPreviewActivity.Orientation.LANDSCAPE){
            setContentView(R.layout.activity_camera_crop_landscape);
        } else if (layoutOrientation == CameraPreviewActivity.Orientation.REVERSE_LANDSCAPE){
            setContentView(R.layout.activity_camera_crop_reverse_landscape);
        }

        // Applied after the layout is chosen.
        setRequestedOrientation(orientation);

        profilePicture = getIntent().getBooleanExtra("profilePicture", false);
        usingTouchscreen = getIntent().getBooleanExtra("usingTouchscreen", true);

        cropImageView = (CropImageView)findViewById(R.id.cropImageView);

        // the buttons below are still set up when the bitmap could not be assigned
        boolean imageSet = true;
        try {
            // make a copy of the bitmap, assigns it to the widget, so the original bitmap won't be affected by cropping
            cropImageView.setImageBitmap(bitmap.copy(BitmapUtils.getConfigOrDefault(bitmap), false));
        } catch (OutOfMemoryError e) {
            Logger.logError("(CAMERA) Out of memory while copying bitmap, bitmaps are the same!");
            cropImageView.setImageBitmap(bitmap);
        } catch (NullPointerException e) {
            Logger.logError("(CAMERA) Bitmap was null");
            CrashReporter.recordException2(e);
            returnToPreview();
            imageSet = false;
        }

        if (imageSet) {
            if (usingTouchscreen) {
                // increase snapping radius
                int snapRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                cropImageView.setSnapRadius(snapRadius);
            }

            cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);

            // set the max height and width for cropping
            final View root = findViewById(android.R.id.content);
            // Views usually have no size yet during onCreate, so the listener path is the common
            // one.
            if ( (root.getWidth() > 0) && (root.getHeight() > 0) ) {
                cropImageView.setMaxHeight(root.getHeight());
                cropImageView.setMaxWidth(root.getWidth());
            } else { // if we don't yet know the height/width, install a listener so we get it later.
                root.getViewTreeObserver().addOnGlobalLayoutListener(new CropLayoutListener(this, root));
            }

            if (profilePicture) {
                // A square that is also locked, so the crop window has no handles and only the
                // position and zoom can change.
                cropImageView.setAspectRatio(1, 1);
                cropImageView.setGuidelines(CropImageView.Guidelines.OFF);

                cropImageView.setLocked(true); // remove crop window handles
            } else {
                // Free-form crops must produce at least 320x320 pixels.
                cropImageView.setMinCropResultSize(320, 320);
                cropImageView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
                cropImageView.setLocked(false);
            }
        }

        closeButton = (ImageButton)findViewById(R.id.cropCloseButton);
        closeButton.setOnClickListener(v -> {
            // cancel the crop
            returnToPreview();
        });

        confirmButton = (ImageButton)findViewById(R.id.confirmCropButton);
        // The finished check repeats the one in confirmCrop; both calls are no-ops after
        // returnToPreview.
        confirmButton.setOnClickListener(v -> {
            if (!finished) {
                confirmCrop();
            }
        });
        confirmButton.requestFocus();
        // makes the enter button usable while using a keyboard

        rotateButton = (ImageButton)findViewById(R.id.rotateButton);
        rotateButton.setOnClickListener(v -> {
            if (!finished) {
                cropImageView.rotateImage(90); // rotate 90 degrees
                // The modulo keeps the logged total in 0..359.
                rotationDegrees = (rotationDegrees + 90) % 360;

                Logger.log("(CAMERA) Rotating image 90 degrees; " + rotationDegrees + " total.");
            }
        });

        // Touchless mode shows the button panel and wires each button to a fixed step on the crop
        // window.
        if (!usingTouchscreen) {
            ((RelativeLayout)findViewById(R.id.touchlessLayout)).setVisibility(View.VISIBLE);

            leftButton = (ImageButton) findViewById(R.id.leftButton);
            leftButton.setOnClickListener(v -> {
                cropImageView.moveCropWindow(-getMoveStepPx(), 0);
            });

            upButton = (ImageButton) findViewById(R.id.upButton);
            upButton.setOnClickListener(v -> {
                cropImageView.moveCropWindow(0, -getMoveStepPx());
            });

            downButton = (ImageButton) findViewById(R.id.downButton);
            downButton.setOnClickListener(v -> {
                cropImageView.moveCropWindow(0, getMoveStepPx());
            });

            rightButton = (ImageButton) findViewById(R.id.rightButton);
            rightButton.setOnClickListener(v -> {
                cropImageView.moveCropWindow(getMoveStepPx(), 0);
            });

            zoomInButton = (ImageButton) findViewById(R.id.zoomInButton);
            zoomInButton.setOnClickListener(v -> {
                // Zoom in passes 2 and zoom out passes 0.5; these buttons are shown explicitly
                // only for profile pictures.
                cropImageView.zoomCropWindow(2);
            });

            zoomOutButton = (ImageButton) findViewById(R.id.zoomOutButton);
            zoomOutButton.setOnClickListener(v -> {
                cropImageView.zoomCropWindow(0.5f);
            });

            scaleHeightUpButton = (ImageButton) findViewById(R.id.scaleHeightUpButton);
            scaleHeightUpButton.setOnClickListener(v -> {
                cropImageView.changeCropHeight(getMoveStepPx());
            });

            scaleHeightDownButton = (ImageButton) findViewById(R.id.scaleHeightDownButton);
            scaleHeightDownButton.setOnClickListener(v -> {
                cropImageView.changeCropHeight(-getMoveStepPx());
            });

            scaleWidthUpButton = (ImageButton) findViewById(R.id.scaleWidthUpButton);
            scaleWidthUpButton.setOnClickListener(v -> {
                cropImageView.changeCropWidth(getMoveStepPx());
            });

            scaleWidthDownButton = (ImageButton) findViewById(R.id.scaleWidthDownButton);
            scaleWidthDownButton.setOnClickListener(v -> {
                cropImageView.changeCropWidth(-getMoveStepPx());
            });

            // With the square locked, width and height changes are hidden and zoom is offered
            // instead.
            if (profilePicture) {
                scaleWidthUpButton.setVisibility(View.INVISIBLE);
                scaleWidthDownButton.setVisibility(View.INVISIBLE);
                scaleHeightDownButton.setVisibility(View.INVISIBLE);
                scaleHeightUpButton.setVisibility(View.INVISIBLE);

                zoomInButton.setVisibility(View.VISIBLE);
                zoomOutButton.setVisibility(View.VISIBLE);
            }
        }

        // apply images to the buttons
        IconHelper.setIconWithSize(confirmButton, "ic_accept", IconStyle.WHITE_WITH_SHADOW, ListViews.getDimension(R.dimen.camera_button_icon_size));
        IconHelper.setIcon(closeButton, "ic_back", IconStyle.WHITE_WITH_SHADOW);
        IconHelper.setIcon(rotateButton, "ic_rotate", IconStyle.WHITE_WITH_SHADOW);

        // Icons are set only on the buttons that are usable in the current mode: resize icons for
        // free crops, zoom icons for profile pictures.
        if (!usingTouchscreen) {
            IconHelper.setIcon(leftButton, "ic_move_crop_left", IconStyle.WHITE_WITH_SHADOW);
            IconHelper.setIcon(rightButton, "ic_move_crop_right", IconStyle.WHITE_WITH_SHADOW);
            IconHelper.setIcon(upButton, "ic_move_crop_up", IconStyle.WHITE_WITH_SHADOW);
            IconHelper.setIcon(downButton, "ic_move_crop_down", IconStyle.WHITE_WITH_SHADOW);

            if (!profilePicture) {
                IconHelper.setIcon(scaleHeightUpButton, "ic_increase_crop_height", IconStyle.WHITE_WITH_SHADOW);
                IconHelper.setIcon(scaleHeightDownButton, "ic_decrease_crop_height", IconStyle.WHITE_WITH_SHADOW);
                IconHelper.setIcon(scaleWidthUpButton, "ic_increase_crop_width", IconStyle.WHITE_WITH_SHADOW);
                IconHelper.setIcon(scaleWidthDownButton, "ic_decrease_crop_width", IconStyle.WHITE_WITH_SHADOW);
            } else {
                IconHelper.setIcon(zoomInButton, "ic_magnify_plus_outline", IconStyle.WHITE_WITH_SHADOW);
                IconHelper.setIcon(zoomOutButton, "ic_magnify_minus_outline", IconStyle.WHITE_WITH_SHADOW);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.log("(CAMERA) CameraCropActivity destroyed");

        // The null check covers the early return in onCreate, where no view was ever looked up.
        if (cropImageView != null)
            cropImageView.clearImage();

        cropImageView = null;
        confirmButton = null;
    }

    /**
     * @see #onKeyDown(int, KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // the volume keys confirm the crop in onKeyDown, so their key up is consumed as well
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return true;
        else
            return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves with the uncropped bitmap, and either volume key confirms the crop; onKeyUp
        // consumes the matching key-up events, so the system volume is not changed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToPreview();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            confirmCrop();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // While the activity is paused the bitmap sits in ImagePasser under the same key; after
        // finishing, returnToPreview has already stored it.
        paused = true;
        if (!finished) {
            ImagePasser.putCameraImage(cameraResultKey, new CameraImage(bitmap));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ListViews.hideSystemUi(this);

        // Takes back the entry that onPause stored and ignores the return value, because the
        // bitmap field still holds the image.
        ImagePasser.takeCameraImage(cameraResultKey);

        // Runs only before the first pause, so the rotation animation is set when the activity
        // opens.
        if (!paused) { // this code is called when the activity is opened
            paused = false;
            ListViews.setRotationAnimation(this);
        }
    }

    @Override
    public void setTheme(int resId) {
        // The requested resource is ignored; this activity always uses Fullscreen_Black.
        super.setTheme(R.style.Fullscreen_Black);
    }
}
