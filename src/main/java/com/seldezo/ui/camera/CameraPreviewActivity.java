/*
 * Shows a captured or picked photo full screen and lets the user add a draggable text caption,
 * crop, retake, pick another image, or confirm. Images travel through ImagePasser under
 * cameraResultKey: onCreate takes the image, onPause puts it back, onResume takes it again, and
 * crop or confirm put it back for the next screen. The layout and the two action buttons used for
 * caption bounds are chosen from photoRotation or the screen rotation. onResume locks the screen
 * orientation and rotates the bitmap, each once. The caption's top margin, captionTop, is kept in
 * layout pixels and clamped to limits derived from the displayed image, then rescaled to bitmap
 * pixels only on confirm. Exits run through finishWithResult, guarded by the finishing flag.
 */
package com.seldezo.ui.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.LogKt;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.BleEventSink;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.HandlerPosts;
import com.seldezo.platform.HandlerTimer;
import com.seldezo.platform.StringUtils;
import com.seldezo.ui.ContextMenu;
import com.seldezo.ui.ImagePickActivity;
import com.seldezo.ui.ImagePickCallbackDefaults;
import com.seldezo.ui.KeyboardUtils;
import com.seldezo.ui.ListViews;
import com.seldezo.ui.ImagePickUtils;
import com.seldezo.ui.MenuDialog;
import com.seldezo.ui.SeldezoActivityBase;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.SeldezoClientHelper;
import com.seldezo.ui.camera.capture.BitmapUtils;
import com.seldezo.ui.camera.capture.CameraImage;
import com.seldezo.ui.camera.capture.CaptionOverlay;
import com.seldezo.ui.camera.capture.ImagePasser;
import com.seldezo.ui.camera.cropping.CameraCropActivity;

import java.util.Objects;

import app.events.Event;
import app.session.CrashReporter;
import app.session.LongValue;

/**
 * Implements BleEventSink by posting runnables through HandlerPosts and ignoring messages. Most
 * fields are flags that the click, touch, focus and layout callbacks below read and write on the
 * UI thread.
 */
public class CameraPreviewActivity extends SeldezoActivityBase implements BleEventSink {
    /**
     * Created near the end of onCreate and nulled in onDestroy, so the picker callback can refuse
     * bitmaps that arrive after destruction.
     */
    private HandlerTimer uiHandler;
    /**
     * The bitmap handed back on confirm. The ImageView normally shows a copy, so the two are
     * separate objects unless bitmapSameAsOriginal is set.
     */
    Bitmap currentBitmap;
    private Orientation orientation;
    /**
     * Set when an OutOfMemoryError forced the ImageView to show currentBitmap itself.
     * finishWithResult then detaches the bitmap from the view before handing it on.
     */
    private boolean bitmapSameAsOriginal;
    /**
     * -1 means the caption has not been placed yet; showCaption centres it on the image only while
     * it is still -1.
     */
    private int captionTop = -1;
    /**
     * Recorded on ACTION_DOWN in onTouchEvent and read on ACTION_UP to decide whether and where to
     * open the caption.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Stored by finishWithResult. It stays 0, the value of RESULT_CANCELED, until finishWithResult
     * runs.
     */
    private int resultMode;
    /**
     * True only when the activity ends without confirming and without opening crop, so onDestroy
     * frees a bitmap nobody else will read.
     */
    private boolean recycleBitmapOnDestroy;
    private boolean backCamera;
    /**
     * Set on the first onResume and forwarded to the crop screen as "orientation".
     */
    private int screenOrientation;
    /**
     * Direction of the last up/down button press. moveCaption's layout pass uses it to decide
     * which button rearrangement applies.
     */
    private boolean scrollingUp;
    /**
     * openingCrop and openingCamera stop finishWithResult from reporting a cancelled capture when
     * control is being handed to another screen.
     */
    private boolean openingCrop;
    private boolean openingCamera;
    private ListViews.ImagePickCallback pickerCallback;

    /** This activity's image-pick callback; PreviewBitmapTask reaches the activity through it. */
    abstract class PreviewDelegate implements ListViews.ImagePickCallback {
        /**
         * Exposes the outer activity as a field, so code holding only the callback can reach the
         * activity.
         */
        final CameraPreviewActivity activity = CameraPreviewActivity.this;
    }
    /**
     * Set in onCreate from the inverse of the image's isSent flag and cleared after the first
     * onResume, so the rotation below happens at most once.
     */
    private boolean needsRotation;
    /**
     * -1 when the extra is missing. 0, 90, 180 and 270 pick a layout and an orientation lock; any
     * other value falls back to portrait or the screen rotation.
     */
    private int photoRotation;
    private boolean naturallyLandscape;
    /**
     * Once true, clicks, drags and further finishWithResult calls are ignored.
     */
    private boolean finishing;
    /**
     * Key under which ImagePasser stores this capture's image, caption overlay and result.
     */
    private String cameraResultKey;
    private boolean confirmed;
    private boolean profilePicture;
    private boolean profileOnly = false;
    /**
     * False until the first onPause, which lets onResume run the orientation lock only on the
     * first resume.
     */
    private boolean paused;
    /**
     * When false, the caption was opened while the toggle button held focus. The up/down buttons
     * are then shown to move the caption, and limits use the whole captionLayout height instead of
     * the caption view's height.
     */
    private boolean usingTouchscreen = true;
    /**
     * Screen-space y limits computed after layout in moveCaption from the two action buttons and
     * the image edges. They decide when the up/down buttons must be rearranged around the caption.
     */
    private int captionUpperBound;
    private int captionLowerBound;
    /**
     * Chosen per orientation in onCreate. The first button bounds the caption from above on
     * screen, the second from below.
     */
    private View firstActionButton;
    private View secondActionButton;
    /**
     * Record whether the down/up buttons currently use their moved layout rules, so each
     * rearrangement runs once and can be undone.
     */
    private boolean downButtonRaised;
    private boolean upButtonRaised;
    private boolean comingFromCamera;
    /**
     * dragged separates a drag from a tap in the caption touch listener. dragOffset keeps the
     * finger at the same point of the caption while dragging.
     */
    private boolean dragged;
    private int dragOffset;
    private float touchStartY = 0;
    /**
     * True while the caption is being edited. While it is true, the caption's touch listener lets
     * the text field handle touches itself.
     */
    private boolean captionActive;
    private ImageView takenImage;
    private RelativeLayout captionLayout;
    private CaptionView captionView;
    private CaptionView invisibleCaptionView;
    private ImageButton galleryButton;
    private ImageButton closeButton;
    private ImageButton confirmButton;
    private ImageButton retakeButton;
    private ImageButton captionToggleButton;
    private ImageButton cropButton;
    private ImageButton upButton;
    private ImageButton downButton;
    /**
     * Caption top margin range, filled by updateCaptionLimits and used by every clamp of
     * captionTop. Both are 0 until the image bounds can be measured.
     */
    private int bottomLimit;
    private int topLimit;

    /**
     * Layout orientation chosen in onCreate. It selects the action buttons and is passed to the
     * crop screen as "layoutOrientation".
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        REVERSE_LANDSCAPE,
        REVERSE_PORTRAIT
    }

    /**
     * Builds the screen in order: window features, then extras, then layout choice, view wiring,
     * loading the image and creating the picker callback. If no image is stored under the key, it
     * cancels and returns before the buttons and callback are set up, so pickerCallback stays
     * null.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set up the window to be fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before content is set. The flags make the window
        // fullscreen and keep the screen on while the photo is reviewed.
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        // get the passed-in extras
        profilePicture = getIntent().getBooleanExtra("profilePicture", false);
        // Every boolean extra defaults to false and photoRotation defaults to -1, which later
        // selects the screen-rotation fallback in onResume.
        backCamera = getIntent().getBooleanExtra("backCamera", false);
        photoRotation = getIntent().getIntExtra("photoRotation", -1);
        naturallyLandscape = getIntent().getBooleanExtra("naturallyLandscape", false);
        comingFromCamera = getIntent().getBooleanExtra("comingFromCamera", false);
        cameraResultKey = getIntent().getStringExtra("cameraResult");
        profileOnly = getIntent().getBooleanExtra("profileOnly", false);

        LogKt.logVerbose("(CAMERA) CameraPreviewActivity opening - photoRotation: " + photoRotation + ", naturallyLandscape: " + naturallyLandscape + ", gallery: " + !ImagePickActivity.retakeAllowed + ", comingFromCamera: " + comingFromCamera + ", profilePicture: " + profilePicture);
        // select the layout to inflate and the orientation matching the photo rotation or the screen orientation
        int xml;
        // The naturallyLandscape branches pick the same orientation and layout as the plain checks
        // below for 0, 90, 180 and 270. Any other rotation keeps the default layout and leaves
        // orientation unset.
        if (comingFromCamera) {
            if (photoRotation == 0 && naturallyLandscape) {
                orientation = Orientation.PORTRAIT;
                xml = R.layout.activity_camera_preview;
            } else if (photoRotation == 90 && naturallyLandscape) {
                orientation = Orientation.LANDSCAPE;
                xml = R.layout.activity_camera_preview_landscape;
            } else if (photoRotation == 180 && naturallyLandscape) {
                orientation = Orientation.REVERSE_PORTRAIT;
                xml = R.layout.activity_camera_preview_reverse_portrait;
            } else if (photoRotation == 270 && naturallyLandscape) {
                orientation = Orientation.REVERSE_LANDSCAPE;
                xml = R.layout.activity_camera_preview_reverse_landscape;
            } else if (photoRotation == 0) {
                orientation = Orientation.PORTRAIT;
                xml = R.layout.activity_camera_preview;
            } else if (photoRotation == 90) {
                orientation = Orientation.LANDSCAPE;
                xml = R.layout.activity_camera_preview_landscape;
            } else if (photoRotation == 180) {
                orientation = Orientation.REVERSE_PORTRAIT;
                xml = R.layout.activity_camera_preview_reverse_portrait;
            } else if (photoRotation == 270) {
                orientation = Orientation.REVERSE_LANDSCAPE;
                xml = R.layout.activity_camera_preview_reverse_landscape;
            } else {
                // unknown rotation, fall back to the default layout
                xml = R.layout.activity_camera_preview;
            }
        } else {
            // Without a camera rotation, the current screen rotation decides. On legacy devices
            // the landscape and reverse-landscape layouts are swapped.
            int screenRotation = SeldezoBaseApplication.getInstance().getScreenRotation();
            if (screenRotation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || screenRotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                orientation = Orientation.PORTRAIT;
                xml = R.layout.activity_camera_preview;
            } else if (screenRotation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                if (SeldezoBaseApplication.getInstance().isLegacyDevice()) {
                    orientation = Orientation.REVERSE_LANDSCAPE;
                    xml = R.layout.activity_camera_preview_reverse_landscape;
                } else {
                    orientation = Orientation.LANDSCAPE;
                    xml = R.layout.activity_camera_preview_landscape;
                }
            } else if (screenRotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                if (SeldezoBaseApplication.getInstance().isLegacyDevice()) {
                    orientation = Orientation.LANDSCAPE;
                    xml = R.layout.activity_camera_preview_landscape;
                } else {
                    orientation = Orientation.REVERSE_LANDSCAPE;
                    xml = R.layout.activity_camera_preview_reverse_landscape;
                }
            } else {
                xml = R.layout.activity_camera_preview;
            }
        }


        setContentView(xml);
        takenImage = (ImageView) findViewById(R.id.takenImageView);
        // Making the image focusable lets focus leave the caption. When the image gains focus,
        // onImageFocusChanged ends caption editing.
        takenImage.setFocusableInTouchMode(true);
        takenImage.setFocusable(true);
        takenImage.setOnFocusChangeListener(this::onImageFocusChanged);

        captionLayout = (RelativeLayout) findViewById(R.id.captionLayout);
        captionView = (CaptionView) findViewById(R.id.captionView);
        // Drags the caption layout vertically and treats a touch without movement as a tap that
        // starts editing.
        captionView.setOnTouchListener((v, ev) -> {
            int rawYAbsolute = (int) ev.getRawY();
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    touchStartY = ev.getY();
                    RelativeLayout.LayoutParams telParams = (RelativeLayout.LayoutParams) captionLayout.getLayoutParams();
                    // Distance from the finger to the caption's top margin. For example, a touch
                    // at raw y 500 with top margin 300 gives 200, so a move to 560 places the top
                    // at 360.
                    dragOffset = rawYAbsolute - telParams.topMargin;
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    if (finishing) {
                        return false;
                    }

                    // Movement of 10 pixels or less since the down event is ignored, so a slightly
                    // shaky tap still counts as a tap.
                    if (Math.abs(touchStartY - ev.getY()) > 10) {
                        dragged = true;
                        int newTopMargin = rawYAbsolute - dragOffset;
                        moveCaption(newTopMargin, false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!dragged) {
                        // if the user didn't drag, this is a click; focus the edit text
                        captionView.requestFocus();
                        captionActive = true;
                    }

                    dragged = false;
                    break;
            }

            // Touches are consumed while not editing, so dragging doesn't place the cursor. Once
            // captionActive is set, events pass through to the text field.
            return !captionActive;
        });

        // Pressing back with the keyboard open moves focus to the image in touch mode, which ends
        // editing through onImageFocusChanged.
        captionView.setOnEditTextImeBackListener(() -> {
            if (usingTouchscreen) {
                takenImage.requestFocus();
            }
        });

        captionView.setOnEditorActionListener(this::onCaptionEditorAction);
        captionView.setOnFocusChangeListener(this::onCaptionFocusChanged);

        // Keeps the caption inside the image as its text wraps to more or fewer lines. The
        // invisible copy of the caption holds the same text so its height shows how tall the
        // visible one needs to be.
        captionView.addTextChangedListener(new TextWatcher() {
            private int previousLines = 1; // the last known number of lines of the caption
            private boolean growing; // becomes true when the caption gains lines
            private boolean shrinking; // becomes true when the caption loses lines
            private int heightBefore = 0; // the height of the caption layout before the text change
            private int captionOffset = 0; // how far the caption was moved up when it grew

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                // Captured before the edit, so the layout pass after it can tell whether
                // captionLayout has already changed height.
                heightBefore = captionLayout.getHeight();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // keep the invisible caption's text in sync so its height can be measured
                invisibleCaptionView.setText(Objects.toString(captionView.getText(), ""));
                // A line count of 0 means the text is not laid out yet. An unchanged count needs
                // no move.
                if (captionView.getLineCount() <= 0 || previousLines == captionView.getLineCount()) {
                    // couldn't measure the text, or the line count hasn't changed
                    return;
                }

                shrinking = previousLines > captionView.getLineCount();
                growing = previousLines < captionView.getLineCount();
                previousLines = captionView.getLineCount();

                // After the next layout pass, the caption is raised by the height it needs to
                // gain. For example, invisible height 120 against a layout height of 80 moves
                // captionTop 300 to 260, before clamping.
                if (growing) {
                    final View view = findViewById(android.R.id.content);
                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            // Removing the listener first makes it run once per text change.
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // If the visible layout already grew, no manual shift is applied.
                            if (heightBefore != captionLayout.getHeight()) {
                                return;
                            }
                            int heightDiff = invisibleCaptionView.getHeight() - captionLayout.getHeight();
                            if (heightDiff <= 0) {
                                return; // invalid diff, skip this update
                            }

                            captionOffset = heightDiff;
                            moveCaption(captionTop - captionOffset, false);
                        }
                    });
                }

                // Moves the caption back down by the last recorded growth offset, undoing the
                // shift made when it grew.
                if (shrinking) {
                    final View view = findViewById(android.R.id.content);
                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            moveCaption(captionTop + captionOffset, false);
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reset after every change so the next edit recomputes the direction from the line
                // counts.
                growing = false;
                shrinking = false;
            }
        });

        invisibleCaptionView = (CaptionView) findViewById(R.id.invisibleCaptionView);
        // When returning from the crop screen, caption text, position and visibility come from
        // extras. They can be applied only once the content view has a size.
        if (getIntent().getBooleanExtra("comingFromCrop", false)) {
            final View view = findViewById(android.R.id.content);
            if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                // wait for the layout to be measured before applying the caption
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // Passes itself in, so applyCaptionIntentExtras removes it after the first
                        // measured layout.
                        applyCaptionIntentExtras(this, view);
                    }
                });
            } else {
                applyCaptionIntentExtras(null, view);
            }
        }


        upButton = (ImageButton) findViewById(R.id.upButton);
        // Keyboard or D-pad movement: each press shifts the caption 10 pixels. It also records the
        // direction for moveCaption's button rearrangement.
        upButton.setOnClickListener(v -> {
            scrollingUp = true;
            moveCaption((int) (captionTop - 10f), false);
        });

        downButton = (ImageButton) findViewById(R.id.downButton);
        downButton.setOnClickListener(v -> {
            scrollingUp = false;
            moveCaption((int) (captionTop + 10f), false);
        });

        closeButton = findViewById(R.id.previewCloseButton);
        closeButton.setOnClickListener(view -> finishWithResult(Activity.RESULT_CANCELED));

        galleryButton = findViewById(R.id.previewGalleryButton);
        // The gallery button is wired only when DeviceInfo.hasCamera() is true; otherwise it is
        // removed from layout. It is also removed for profileOnly.
        if (DeviceInfo.hasCamera()) {
            galleryButton.setOnClickListener(this::onGalleryClick);
        } else {
            galleryButton.setVisibility(View.GONE);
        }

        if (profileOnly) {
            galleryButton.setVisibility(View.GONE);
        }

        confirmButton = (ImageButton) findViewById(R.id.confirmButton);
        // Clicks after finishing has started are ignored, so a double tap cannot confirm twice.
        confirmButton.setOnClickListener(view -> {
            if (finishing) {
                return;
            }

            confirmCaption();
        });
        // Gives a keyboard or D-pad user a focused default action.
        confirmButton.requestFocus();

        retakeButton = (ImageButton) findViewById(R.id.retakeButton);
        retakeButton.setOnClickListener(this::onRetakeClick);

        captionToggleButton = (ImageButton) findViewById(R.id.captionButton);
        if (profileOnly) {
            captionToggleButton.setVisibility(View.INVISIBLE);
        }

        captionToggleButton.setOnClickListener(view -> {
            if (finishing) {
                return;
            }

            // The toggle hides a visible caption or shows it at its last (or centred) position.
            if (captionView.getVisibility() == View.VISIBLE) {
                hideCaption();
            } else {
                showCaption(false, false, false);
            }
        });

        cropButton = (ImageButton) findViewById(R.id.cropButton);
        cropButton.setOnClickListener(this::onCropClick);
        // Crop visibility depends on the static retakeAllowed flag, so it is refreshed again
        // whenever a picked bitmap replaces the photo.
        updateCropButtonVisibility();

        uiHandler = new HandlerTimer(this);

        try {
            // The ImageView gets an immutable copy while currentBitmap keeps the stored bitmap. A
            // null image or bitmap under the key raises the NullPointerException handled below.
            CameraImage cameraImage = ImagePasser.takeCameraImage(cameraResultKey);
            currentBitmap = cameraImage.getBitmap();
            takenImage.setImageBitmap(currentBitmap.copy(BitmapUtils.getConfigOrDefault(currentBitmap), false));
            needsRotation = !cameraImage.isSent();
        } catch (OutOfMemoryError e) {
            // simply use the original bitmap
            LogKt.logWarning("(CAMERA) Out of memory while copying bitmap, bitmaps are the same!");
            // Relies on currentBitmap having been assigned before the copy failed.
            takenImage.setImageBitmap(currentBitmap);
            bitmapSameAsOriginal = true;
        } catch (NullPointerException e) {
            LogKt.logWarning("(CAMERA) Bitmap was null");
            CrashReporter.recordException2(e);
            finishWithResult(Activity.RESULT_CANCELED);
            return;
        }

        // The buttons nearest the caption's movement range depend on which layout was inflated.
        // moveCaption reads their screen rectangles as the caption's bounds.
        if (orientation == Orientation.PORTRAIT) {
            firstActionButton = galleryButton;
            secondActionButton = captionToggleButton;
        } else if (orientation == Orientation.LANDSCAPE) {
            firstActionButton = captionToggleButton;
            secondActionButton = retakeButton;
        } else if (orientation == Orientation.REVERSE_LANDSCAPE) {
            firstActionButton = closeButton;
            secondActionButton = galleryButton;
        } else if (orientation == Orientation.REVERSE_PORTRAIT) {
            firstActionButton = retakeButton;
            secondActionButton = closeButton;
        }

        updateButtonIcons();

        // Only onImagePicked, showError and getMaxImageSize carry behaviour. The other members
        // return fixed defaults: a browse source with no extra items.
        pickerCallback = new PreviewDelegate() {
            @Override
            public Activity getActivity() {
                return CameraPreviewActivity.this;
            }

            @Override
            public boolean isAvailable() {
                return ImagePickCallbackDefaults.isAvailable(this);
            }

            @Override
            public boolean acceptsMessage(Event msg) {
                return false;
            }

            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public ListViews.ImageSource getType() {
                return ListViews.ImageSource.BROWSE;
            }

            @Override
            public CharSequence getTitle() {
                return AppGlobals.getNetworkFactory().getString("select_image");
            }

            @Override
            public CharSequence getExtraItemTitle(int index) {
                return null;
            }

            @Override
            public Drawable getExtraItemIcon(int index) {
                return null;
            }

            @Override
            public boolean isCameraOnly() {
                return false;
            }

            @Override
            public boolean isProfileOnly() {
                return false;
            }

            @Override
            public int getExtraItemCount() {
                return 0;
            }

            @Override
            public void attachMenu(MenuDialog contextMenu) {
                ImagePickUtils.attachAdapter(this, contextMenu);
            }

            @Override
            public void onImagePicked(int index) {
            }

            @Override
            public void detachMenu(MenuDialog contextMenu) {
                ImagePickUtils.detachAdapter(this, contextMenu);
            }

            @Override
            public boolean onImagePicked(Bitmap bitmap, boolean taken, long expectedTime) {
                // uiHandler is null after onDestroy, so a bitmap arriving late is refused with
                // false.
                if (uiHandler == null) {
                    return false;
                }

                // The bitmap is handed to PreviewBitmapTask as a post on uiHandler instead of
                // being applied inline.
                uiHandler.post(new PreviewBitmapTask(this, bitmap));
                return true;
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void showError(CharSequence message) {
                showToast(message);
            }

            @Override
            public int getMaxImageSize() {
                // Profile pictures are capped at 960. Otherwise quality level 0 gives 320 * 3 / 2
                // = 480 and any other level 1280 * 3 / 2 = 1920.
                if (profilePicture) {
                    return 960;
                } else {
                    return ((SeldezoClientHelper.getClient().getImageQualityLevel() == 0) ? 320 : 1280) * 3 / 2;
                }
            }
        };
    }

    /**
     * hasTouch centres the caption on the last touch, resume keeps captionTop exactly as restored
     * from crop, and stayMobile keeps the current usingTouchscreen value instead of deriving it
     * from focus.
     */
    private void showCaption(boolean hasTouch, boolean resume, boolean stayMobile) {
        if (!stayMobile) {
            // If the toggle button held focus when the caption was opened, the user is navigating
            // without touch, so the move buttons are shown.
            usingTouchscreen = getCurrentFocus() != captionToggleButton;
        }

        captionActive = true;
        if (usingTouchscreen) {
            upButton.setVisibility(View.GONE);
            downButton.setVisibility(View.GONE);
        } else {
            upButton.setVisibility(View.VISIBLE);
            downButton.setVisibility(View.VISIBLE);
        }

        if (!resume) {
            if (hasTouch) {
                // Centres the caption on the touch. For example, a touch at y 600 with a caption
                // 80 high gives captionTop 560.
                captionTop = (int) touchDownY - captionView.getHeight() / 2;
            } else {
                if (captionTop == -1) {
                    if (usingTouchscreen) {
                        // In touch mode only the text view's height is centred. Otherwise the
                        // whole caption layout, including the move buttons, is centred.
                        captionTop = takenImage.getHeight() / 2 - captionView.getHeight() / 2;
                    } else {
                        captionTop = takenImage.getHeight() / 2 - captionLayout.getHeight() / 2;
                    }
                }
            }
        }

        RelativeLayout.LayoutParams txtCaptionParams = (RelativeLayout.LayoutParams) captionLayout.getLayoutParams();
        // get the actual dimensions of the displayed image, the caption is sized to match it
        int[] imageDimensions = ListViews.getImageDisplayBounds(takenImage);

        // Limits are refreshed every time because the caption and layout heights change with text
        // and mode. A restored position from crop is applied without clamping.
        updateCaptionLimits();
        if (!resume) {
            captionTop = BitmapUtils.clamp(captionTop, topLimit, bottomLimit);
        }

        if (imageDimensions != null) {
            // Index 2 of the display bounds is used as the shown image's width, so the caption
            // spans the image rather than the screen.
            txtCaptionParams.width = imageDimensions[2];
        }

        txtCaptionParams.topMargin = captionTop;
        captionLayout.setLayoutParams(txtCaptionParams);
        captionLayout.setVisibility(View.VISIBLE);
        captionView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs once. On confirm it renders the caption into an overlay bitmap scaled to bitmap
     * coordinates, then reports the result through ImagePasser unless another screen is taking
     * over, and finishes.
     */
    private void finishWithResult(int mode) {
        if (finishing) {
            return;
        }
        finishing = true;
        resultMode = mode;

        if (confirmed) {
            if (captionView.getVisibility() == View.VISIBLE) {
                // the caption position is relative to the displayed image, scale it to the original bitmap height
                int[] imageDims = ListViews.getImageDisplayBounds(takenImage);
                boolean scaled = true;
                if (imageDims != null) {
                    // Converts the top margin to an offset from the image's top edge, then scales
                    // it by bitmap height over displayed height. For example, a margin of 400, a
                    // top offset of 100, a displayed height of 1000 and a bitmap 2000 high give
                    // 600.
                    captionTop -= imageDims[1];
                    try {
                        captionTop = (captionTop * currentBitmap.getHeight()) / imageDims[3];
                    } catch (ArithmeticException e) {
                        LogKt.logVerbose("(CAMERA) Divide by 0 exception; height = " + currentBitmap.getHeight() + ", width = " + currentBitmap.getWidth());
                        scaled = false;
                    }
                }

                if (scaled) {
                    String resultKey = cameraResultKey;
                    View view = captionView;
                    // Draws the caption view as it appears on screen into an ARGB_8888 bitmap of
                    // the same size. Detaching the canvas afterwards leaves the bitmap standalone
                    // for the overlay.
                    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    view.draw(canvas);
                    canvas.setBitmap(null);
                    ImagePasser.putCaptionImage(resultKey, new CaptionOverlay(bitmap, captionTop));
                }
            }

            if (takenImage != null) {
                // When the view is showing currentBitmap itself, or on API levels below 11, the
                // bitmap is detached from the view and the caption hidden before it is handed on.
                if (bitmapSameAsOriginal || Build.VERSION.SDK_INT < 11) {
                    takenImage.setImageBitmap(null);
                    captionView.setVisibility(View.INVISIBLE);
                }
            }

            // Layout listeners that run after this see a null image and stop.
            takenImage = null;
        }

        if (confirmed) {
            // The confirmed image records the current retakeAllowed flag. Cancelling while opening
            // the camera or crop sends no finishCapture, because that screen carries the capture
            // on.
            ImagePasser.putCameraImage(cameraResultKey, new CameraImage(currentBitmap, ImagePickActivity.retakeAllowed, true));
            ImagePasser.finishCapture(cameraResultKey, true, resultMode);
        } else if (!openingCamera && !openingCrop) {
            ImagePasser.finishCapture(cameraResultKey, false, resultMode);
        }

        // A bitmap handed on through a confirm or to the crop screen must not be recycled here.
        recycleBitmapOnDestroy = !confirmed && !openingCrop;

        finish();
    }

    /**
     * topLimit is the image's top offset inside the view. takenImage height minus that offset is
     * the image's bottom edge when it is centred, and the caption's height is subtracted from it.
     * For example, view 1920, offset 240 and caption 100 give 1580. If the views or bounds are
     * unavailable, the previous limits are kept.
     */
    private void updateCaptionLimits() {
        if (takenImage == null || captionView == null || captionLayout == null) {
            return;
        }

        int[] imageDimensions = ListViews.getImageDisplayBounds(takenImage);
        if (imageDimensions == null) {
            return;
        }
        if (usingTouchscreen) {
            bottomLimit = takenImage.getHeight() - imageDimensions[1] - captionView.getHeight();
        } else {
            bottomLimit = takenImage.getHeight() - imageDimensions[1] - captionLayout.getHeight();
        }
        topLimit = imageDimensions[1];
    }

    private void confirmCaption() {
        if (finishing) {
            return;
        }
        // Moving focus to the image ends editing through onImageFocusChanged before the caption is
        // captured.
        if (captionActive) {
            takenImage.requestFocus();
        }

        // The input type change and clearComposingText drop any in-progress IME composition
        // styling before the view is drawn into the overlay.
        captionView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        captionView.clearComposingText();

        confirmed = true;
        finishWithResult(RESULT_OK);
    }

    /**
     * Reopens the camera screen with the same key and options and closes this one. openingCamera
     * is set first, so finishWithResult neither reports a cancel nor recycles the bitmap.
     */
    private void openCameraCapture() {
        openingCamera = true;
        ListViews.setRotationAnimation(this);

        Intent intent = new Intent(this, CameraCaptureActivity.class);
        intent.putExtra("profilePicture", profilePicture);
        intent.putExtra("profileOnly", profileOnly);
        intent.putExtra("backCamera", backCamera);
        intent.putExtra("cameraResult", cameraResultKey);
        startActivity(intent);
        overridePendingTransition(0, 0);
        // resultMode is still 0 here, RESULT_CANCELED's value, because finishWithResult has not
        // run yet.
        finishWithResult(resultMode);
    }

    /**
     * Replaces the shown photo with a newly picked bitmap and resets the caption. Setting the
     * static retakeAllowed to false turns retake into a gallery re-pick and the gallery button
     * into a camera button, as updateButtonIcons and the click handlers show.
     */
    final void setPickedBitmap(Bitmap bitmap) {
        ImagePickActivity.retakeAllowed = false;
        hideCaption();
        captionView.setText("");

        confirmButton.requestFocus();

        // replace the old bitmap with the picked one
        try {
            takenImage.setImageBitmap(bitmap.copy(BitmapUtils.getConfigOrDefault(bitmap), false));
            // The old bitmap is freed only after the copy succeeds. On an out-of-memory error the
            // old bitmap is left unrecycled and the new one is shown directly.
            currentBitmap.recycle(); // release the old bitmap's memory when we're done with it
        } catch (OutOfMemoryError e) {
            // simply use the original bitmap
            LogKt.logWarning("(CAMERA) Out of memory while copying bitmap, bitmaps are the same!");
            takenImage.setImageBitmap(bitmap);
            bitmapSameAsOriginal = true;
        } catch (Throwable e) {
            LogKt.logError("(CAMERA) Failed to copy a gallery bitmap", e);
            ListViews.ImagePickCallback callback = pickerCallback;
            if (callback != null) {
                callback.showError(AppGlobals.getNetworkFactory().getString("profile_error_picture_open"));
            }
            return;
        }

        currentBitmap = bitmap;

        LogKt.logVerbose("(CAMERA) Image chosen from library");

        updateButtonIcons();
        updateCropButtonVisibility();
    }

    /**
     * In touch mode the move buttons are already gone, so only keyboard mode hides them here.
     * Clearing focus triggers onCaptionFocusChanged.
     */
    private void hideCaption() {
        captionLayout.setVisibility(View.INVISIBLE);
        captionView.setVisibility(View.INVISIBLE);
        if (!usingTouchscreen) {
            upButton.setVisibility(View.INVISIBLE);
            downButton.setVisibility(View.INVISIBLE);
        }

        captionView.clearFocus();
    }

    /**
     * Restores caption state handed back by the crop screen, falling back to current values for
     * missing extras. After one more layout pass it moves focus and, in keyboard mode, re-applies
     * the position with canScroll so the move buttons are arranged for it.
     */
    private void applyCaptionIntentExtras(ViewTreeObserver.OnGlobalLayoutListener prevListener, final View view) {
        String caption = getIntent().getStringExtra("captionText");
        if (!StringUtils.isEmpty(caption)) {
            captionView.setText(caption);
        }

        usingTouchscreen = getIntent().getBooleanExtra("usingTouchscreen", usingTouchscreen);
        captionTop = getIntent().getIntExtra("captionMarginTop", captionTop);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (takenImage == null) {
                    return;
                }

                if (usingTouchscreen) {
                    takenImage.requestFocus();
                } else {
                    confirmButton.requestFocus();
                    moveCaption(captionTop, true);
                }

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The caption is shown again only when crop reported it visible; the default INVISIBLE
        // leaves it hidden.
        int desiredVisibility = getIntent().getIntExtra("captionVisibility", View.INVISIBLE);

        if (desiredVisibility == View.VISIBLE) {
            showCaption(false, true, true);
        }

        // Removes the caller's listener only after this work, so the restore runs once.
        if (prevListener != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(prevListener);
        }
    }

    private void updateCropButtonVisibility() {
        // Crop is hidden only when profilePicture and retakeAllowed are both true.
        int newVisibility = (profilePicture && ImagePickActivity.retakeAllowed) ? View.INVISIBLE : View.VISIBLE;
        cropButton.setVisibility(newVisibility);
    }

    private void updateButtonIcons() {
        IconHelper.setIconSized(confirmButton, "ic_accept", IconStyle.WHITE_WITH_SHADOW, ListViews.getDimensionPixelSize(R.dimen.camera_button_icon_size));
        // The gallery button's icon follows retakeAllowed because its click opens either the
        // picker or the camera.
        IconHelper.setIcon(galleryButton, ImagePickActivity.retakeAllowed ? "ic_folder" : "ic_camera", IconStyle.WHITE_WITH_SHADOW);
        IconHelper.setIcon(closeButton, "ic_cancel", IconStyle.WHITE_WITH_SHADOW);
        IconHelper.setIcon(retakeButton, "ic_replay", IconStyle.WHITE_WITH_SHADOW);
        IconHelper.setIcon(captionToggleButton, "ic_comment_text", IconStyle.WHITE_WITH_SHADOW);
        IconHelper.setIcon(cropButton, "ic_crop_image", IconStyle.WHITE_WITH_SHADOW);
        IconHelper.setIcon(upButton, "ic_move_crop_up", IconStyle.WHITE_WITH_SHADOW);
        IconHelper.setIcon(downButton, "ic_move_crop_down", IconStyle.WHITE_WITH_SHADOW);
    }

    /**
     * Clamps and applies a new top margin. In keyboard mode it then checks, after layout, whether
     * the caption collides with the action buttons or image edges and moves the up/down buttons
     * around it. canScroll lets either rearrangement apply regardless of scrollingUp, and triggers
     * one re-clamp afterwards.
     */
    private void moveCaption(int newTopMargin, boolean canScroll) {
        updateCaptionLimits();

        // For example, with limits 240..1580 a request of 1700 becomes 1580 and 100 becomes 240.
        captionTop = BitmapUtils.clamp(newTopMargin, topLimit, bottomLimit);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) captionLayout.getLayoutParams();
        params.topMargin = captionTop;

        captionLayout.setLayoutParams(params);

        if (!usingTouchscreen) {
            // the positions of the views are not accurate until the layout is drawn, so measure them after
            captionLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    try {
                        // The observer captured earlier may no longer be alive, and removing from
                        // it then throws.
                        captionLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (IllegalStateException e) {
                        // the observer may no longer be alive
                    }

                    Rect visibleBounds = new Rect();
                    int[] imageBounds = ListViews.getImageDisplayBounds(takenImage);
                    secondActionButton.getGlobalVisibleRect(visibleBounds);
                    if (imageBounds != null) {
                        // Upper bound is the higher of the second button's top and the image's
                        // bottom edge. Lower bound is the lower of the first button's bottom and
                        // the image's top.
                        captionUpperBound = Math.min(visibleBounds.top, takenImage.getHeight() - imageBounds[1]);
                    }

                    firstActionButton.getGlobalVisibleRect(visibleBounds);
                    if (imageBounds != null) {
                        captionLowerBound = Math.max(visibleBounds.bottom, imageBounds[1]);
                    }

                    captionLayout.getGlobalVisibleRect(visibleBounds);

                    // Near the bottom, the down button goes above the caption; near the top, the
                    // up button goes below it. When the caption has moved at least a button height
                    // away from the bound in the opposite direction, the earlier change is undone.
                    if (visibleBounds.bottom >= captionUpperBound && (!scrollingUp || canScroll)) {
                        moveDownButtonUp();
                    } else if (visibleBounds.top <= captionLowerBound && (scrollingUp || canScroll)) {
                        moveUpButtonAboveDown(canScroll);
                    } else {
                        if (visibleBounds.bottom + downButton.getHeight() < captionUpperBound && downButtonRaised && scrollingUp) {
                            resetDownButtonPosition();
                        } else if (visibleBounds.top - Math.abs(upButton.getHeight() - 10) > captionLowerBound && upButtonRaised && !scrollingUp) {
                            restoreCaptionLayout();
                        }
                    }

                    // Re-clamps once against limits measured from the rearranged layout. Passing
                    // false keeps this from repeating.
                    if (canScroll) {
                        moveCaption(captionTop, false);
                    }
                }
            });
        }

        captionLayout.invalidate();
    }

    /**
     * Undoes moveUpButtonAboveDown: it subtracts the same offset, |up button height - 10| (38 for
     * a 48-pixel button), and puts the up button back at the parent's right with the caption below
     * it.
     */
    private void restoreCaptionLayout() {
        captionTop -= Math.abs(upButton.getHeight() - 10);

        // move the caption back into its original position
        RelativeLayout.LayoutParams transY = (RelativeLayout.LayoutParams) captionLayout.getLayoutParams();
        transY.topMargin = captionTop;
        captionLayout.setLayoutParams(transY);
        captionLayout.invalidate();

        RelativeLayout.LayoutParams upBtParams = (RelativeLayout.LayoutParams) upButton.getLayoutParams();
        // addRule with an anchor of 0 clears a rule. The one-argument form sets a boolean rule, so
        // the button is re-aligned to the parent's right and end.
        upBtParams.addRule(RelativeLayout.BELOW, 0);
        upBtParams.addRule(RelativeLayout.LEFT_OF, 0);
        if (Build.VERSION.SDK_INT >= 17) {
            upBtParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        upBtParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout.LayoutParams txtCaptionParams = (RelativeLayout.LayoutParams) captionView.getLayoutParams();
        txtCaptionParams.addRule(RelativeLayout.BELOW, upButton.getId());
        txtCaptionParams.addRule(RelativeLayout.CENTER_VERTICAL);

        upButtonRaised = false;
        upButton.setLayoutParams(upBtParams);
        upButton.invalidate();
        captionView.setLayoutParams(txtCaptionParams);
        captionView.invalidate();
    }

    /**
     * Places the down button above the caption, left of the up button, and records it so repeated
     * layout passes do nothing.
     */
    private void moveDownButtonUp() {
        if (!downButtonRaised) {
            downButtonRaised = true;
            RelativeLayout.LayoutParams downBtParams = (RelativeLayout.LayoutParams) downButton.getLayoutParams();
            downBtParams.addRule(RelativeLayout.BELOW, 0);
            if (Build.VERSION.SDK_INT >= 17) {
                downBtParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            }
            downBtParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            downBtParams.addRule(RelativeLayout.ABOVE, captionView.getId());
            downBtParams.addRule(RelativeLayout.LEFT_OF, upButton.getId());
            downButton.setLayoutParams(downBtParams);
            downButton.invalidate();
        }
    }

    /**
     * Moves the up button below the caption, left of the down button, and clears the caption's
     * BELOW and CENTER_VERTICAL rules. Unless canScroll is set, the top margin grows by |up button
     * height - 10|; restoreCaptionLayout subtracts the same amount.
     */
    private void moveUpButtonAboveDown(boolean canScroll) {
        if (!upButtonRaised) {
            upButtonRaised = true;
            if (!canScroll) {
                captionTop += Math.abs(upButton.getHeight() - 10);
            }

            RelativeLayout.LayoutParams transY = (RelativeLayout.LayoutParams) captionLayout.getLayoutParams();
            transY.topMargin = captionTop;
            captionLayout.setLayoutParams(transY);
            captionLayout.invalidate();

            RelativeLayout.LayoutParams upBtParams = (RelativeLayout.LayoutParams) upButton.getLayoutParams();
            if (Build.VERSION.SDK_INT >= 17) {
                upBtParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            }
            upBtParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            upBtParams.addRule(RelativeLayout.BELOW, captionView.getId());
            upBtParams.addRule(RelativeLayout.LEFT_OF, downButton.getId());

            RelativeLayout.LayoutParams txtCaptionParams = (RelativeLayout.LayoutParams) captionView.getLayoutParams();
            txtCaptionParams.addRule(RelativeLayout.BELOW, 0);
            txtCaptionParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            upButton.setLayoutParams(upBtParams);
            upButton.invalidate();
            captionView.setLayoutParams(txtCaptionParams);
            captionView.invalidate();
        }
    }

    /**
     * Undoes moveDownButtonUp, returning the down button below the caption at the parent's right
     * or end.
     */
    private void resetDownButtonPosition() {
        RelativeLayout.LayoutParams downBtParams = (RelativeLayout.LayoutParams) downButton.getLayoutParams();
        downBtParams.addRule(RelativeLayout.ABOVE, 0);
        downBtParams.addRule(RelativeLayout.LEFT_OF, 0);

        downBtParams.addRule(RelativeLayout.BELOW, captionView.getId());
        if (Build.VERSION.SDK_INT >= 17) {
            downBtParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }

        downBtParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        downButtonRaised = false;
        downButton.setLayoutParams(downBtParams);
        downButton.invalidate();
    }

    /**
     * The image gaining focus ends caption editing: the system UI is hidden again and the caption
     * re-clamped, since its height may have changed while typing. Focus loss and repeated focus
     * are ignored.
     */
    public void onImageFocusChanged(View view, boolean focused) {
        if (!focused) {
            return;
        }

        if (!captionActive || finishing) {
            return;
        }

        captionActive = false;

        ListViews.hideSystemUi(this);

        updateCaptionLimits();
        captionTop = BitmapUtils.clamp(captionTop, topLimit, bottomLimit);
        RelativeLayout.LayoutParams paramsCaption = (RelativeLayout.LayoutParams) captionLayout.getLayoutParams();
        paramsCaption.topMargin = captionTop;
        captionLayout.setLayoutParams(paramsCaption);
        captionLayout.invalidate();
    }

    /**
     * When retakeAllowed is false, the last gallery intent is relaunched with request code 36,
     * handled in onActivityResult. Otherwise the camera screen opens.
     */
    public void onRetakeClick(View view) {
        if (finishing) {
            return;
        }

        if (!ImagePickActivity.retakeAllowed) {
            Intent galleryIntent = ImagePickActivity.lastGalleryIntent;
            if (galleryIntent != null) {
                startActivityForResult(galleryIntent, 36);
            }
        } else {
            openCameraCapture();
        }
    }

    /**
     * Hands the current photo and caption state to the crop screen, including this activity's
     * intent as "previewIntent", then finishes with a cancel. openingCrop keeps that cancel from
     * being reported and the bitmap from being recycled.
     */
    public void onCropClick(View view) {
        if (finishing) {
            return;
        }
        openingCrop = true;

        Intent intent = new Intent(this, CameraCropActivity.class);
        intent.putExtra("profilePicture", profilePicture);
        intent.putExtra("layoutOrientation", orientation);
        intent.putExtra("orientation", screenOrientation);
        // The crop screen is told touch mode unless the crop button itself held focus, the same
        // rule showCaption uses for the toggle.
        boolean mobile = getCurrentFocus() != cropButton;
        intent.putExtra("usingTouchscreen", mobile);
        intent.putExtra("cameraResult", cameraResultKey);
        intent.putExtra("captionMarginTop", captionTop);

        CharSequence caption = captionView.getText();
        if (caption == null) {
            caption = "";
        }
        intent.putExtra("captionText", caption.toString());
        intent.putExtra("previewIntent", getIntent());
        intent.putExtra("captionVisibility", captionView.getVisibility());
        ImagePasser.putCameraImage(cameraResultKey, new CameraImage(currentBitmap));
        startActivity(intent);
        finishWithResult(RESULT_CANCELED);
    }

    public boolean onCaptionEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done closes the keyboard and ends editing; an empty caption is removed altogether. Other
        // actions fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardUtils.hideKeyboard(v);
            captionView.clearFocus();

            if (StringUtils.isEmpty(captionView.getText())) {
                hideCaption();
            }

            return true;
        }
        return false;
    }

    /**
     * Keyboard visibility follows the caption's focus. On blur, an empty caption is hidden.
     * profileOnly skips all of this.
     */
    public void onCaptionFocusChanged(View v, boolean hasFocus) {
        if (profileOnly) {
            return;
        }

        if (hasFocus) {
            KeyboardUtils.showKeyboard(v);
        } else {
            KeyboardUtils.hideKeyboard(v);
            if (StringUtils.isEmpty(captionView.getText())) {
                hideCaption();
            }
        }
    }

    /**
     * The reverse of onRetakeClick: with retakeAllowed the picker opens, otherwise the camera
     * screen.
     */
    public void onGalleryClick(View view) {
        if (finishing) {
            return;
        }

        if (ImagePickActivity.retakeAllowed) {
            ListViews.pickImage(this, pickerCallback, cameraResultKey, false);
        } else {
            openCameraCapture();
        }
    }

    @Override
    public void finish() {
        super.finish();
        LogKt.logVerbose("(CAMERA) CameraPreviewActivity finishing");
    }

    /**
     * Handles gallery results for request 36. A picked image is downscaled to the callback's
     * maximum size, rotated by its EXIF matrix and applied. Any failure shows an error chosen by
     * how far decoding got and reopens the gallery. Results that are not OK are passed only to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 36: {
                    if (data == null) {
                        finishWithResult(RESULT_CANCELED);
                        break;
                    }
                    LogKt.logVerbose("(CAMERA) onActivityResult: handling image pick from gallery");
                    Uri uri = data.getData();
                    // A missing URI only logs, leaving the current photo in place.
                    if (uri == null) {
                        LogKt.logWarning("(CAMERA) Unable to acquire image");
                        break;
                    }

                    ListViews.ImagePickCallback callback = pickerCallback;
                    // pickerCallback is null when onCreate returned early, and it is needed for
                    // the size limit and errors.
                    if (callback == null) {
                        break;
                    }

                    boolean decoded = false;
                    try {
                        // load a downscaled version of the image if it's large, and rotate it if it has EXIF info
                        Bitmap bitmap = StringUtils.loadDownscaled(uri, callback.getMaxImageSize());
                        if (bitmap != null) {
                            // Handle potential EXIF rotation info
                            LongValue orientation = new LongValue();
                            Matrix rotateEXIF = StringUtils.getExifMatrix(uri, orientation);
                            decoded = true;
                            if (rotateEXIF != null) {
                                try {
                                    Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateEXIF, true);
                                    // createBitmap may return the same instance for an identity
                                    // matrix, so the source is recycled only when a new bitmap was
                                    // made.
                                    if ((rotatedBmp != null) && (bitmap != rotatedBmp)) {
                                        bitmap.recycle();
                                        bitmap = rotatedBmp;
                                    }
                                } catch (Throwable e) {
                                    LogKt.logWarning("(CAMERA) Error while creating bitmap with EXIF info: (" + e.getClass().getName() + "; " + e.getMessage() + ")");
                                }
                            }

                            if (currentBitmap != bitmap) {
                                setPickedBitmap(bitmap);
                            }
                            // Successful decoding leaves here. The error path below runs only when
                            // decoding returned null or something threw.
                            break;
                        }
                        LogKt.logWarning("(CAMERA) File cannot be decoded as image");
                    } catch (Throwable t) {
                        LogKt.logWarning("(CAMERA) Failed to process image (" + t.getClass().getName() + "; " + t.getMessage() + ")");
                    }

                    // decoded is true only when a bitmap was loaded, so reaching here means a
                    // later step failed, and the resize message is shown.
                    if (decoded) {
                        callback.showError(AppGlobals.getNetworkFactory().getString("profile_error_picture_resize"));
                    } else if (ImagePickActivity.retakeAllowed) {
                        callback.showError(AppGlobals.getNetworkFactory().getString("profile_error_picture_capture"));
                    } else {
                        callback.showError(AppGlobals.getNetworkFactory().getString("profile_error_picture_open"));
                    }
                    callback.onFailed();

                    Intent galleryIntent = ImagePickActivity.lastGalleryIntent;
                    if (galleryIntent != null) {
                        startActivityForResult(galleryIntent, 36);
                    }
                    break;
                }
                default:
                    finishWithResult(RESULT_CANCELED);
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogKt.logVerbose("(CAMERA) CameraPreviewActivity destroyed");
        // Frees the bitmap only when finishWithResult decided nobody else receives it. Nulling
        // uiHandler makes later picker deliveries return false.
        if (recycleBitmapOnDestroy && currentBitmap != null) {
            takenImage = null;
            currentBitmap.recycle();
            currentBitmap = null;
        }
        uiHandler = null;
    }

    @Override
    public void postToUi(Runnable action) {
        HandlerPosts.post(this, action);
    }

    @Override
    public void handleMessage(Message msg) {
    }

    /**
     * The requested theme is ignored; the fullscreen black style is always applied.
     */
    @Override
    public void setTheme(int resid) {
        setLightTheme(false);
        super.setTheme(R.style.Fullscreen_Black);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult(RESULT_CANCELED);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            confirmCaption();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true; // volume keys confirm the photo, so don't pass them on
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * The new intent's extras are not read. The image is looked up under the existing
     * cameraResultKey and, when present, replaces the photo.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        CameraImage image = ImagePasser.takeCameraImage(cameraResultKey);
        if (image == null) {
            LogKt.logWarning("(CAMERA) CameraImage was null");
            return;
        }

        Bitmap bitmap = image.getBitmap();
        if (bitmap == null) {
            LogKt.logWarning("(CAMERA) CameraImage bitmap was null");
            return;
        }

        setPickedBitmap(bitmap);
    }


    @Override
    public void onPause() {
        super.onPause();

        // The image is put back under the key while paused, unless finishing already stored or
        // handed it on. onResume's take pairs with this put.
        captionView.clearFocus();
        paused = true;
        if (!finishing) {
            ImagePasser.putCameraImage(cameraResultKey, new CameraImage(currentBitmap));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ListViews.hideSystemUi(this);
        // Its return value is ignored.
        ImagePasser.takeCameraImage(cameraResultKey);
        // Locks the screen to the photo's orientation on the first resume only. On legacy devices
        // the landscape constants are swapped, matching onCreate. -1 uses the current screen
        // rotation, and any other unknown value forces portrait.
        if (!paused) { // only on the first resume
            ListViews.setRotationAnimation(this);

            int newScreenOrientation;
            switch (photoRotation) {
                case 0:
                    // portrait
                    newScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case 90:
                    // landscape
                    if (SeldezoBaseApplication.getInstance().isLegacyDevice()) {
                        newScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    } else {
                        newScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                    break;
                case 180:
                    // reverse portrait
                    newScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case 270:
                    // reverse landscape
                    if (SeldezoBaseApplication.getInstance().isLegacyDevice()) {
                        newScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        newScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;
                default:
                    if (photoRotation == -1) { // the rotation is unknown
                        newScreenOrientation = SeldezoBaseApplication.getInstance().getScreenRotation();
                    } else {
                        newScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                    break;
            }

            setRequestedOrientation(newScreenOrientation);
            screenOrientation = newScreenOrientation;
        }

        // Rotates the stored bitmap once, by the negative of photoRotation: 90 becomes a -90
        // degree rotation. Rotations other than 0, 90, 180 and 270 leave degrees at 0. No rotation
        // is applied when retakeAllowed is false, but the flag is cleared either way.
        if (needsRotation) {
            if (ImagePickActivity.retakeAllowed) {
                int degrees = 0;

                switch (photoRotation) {
                    case 0:
                        degrees = 0;
                        break;
                    case 90:
                        degrees = 90;
                        break;
                    case 180:
                        degrees = 180;
                        break;
                    case 270:
                        degrees = 270;
                        break;
                }

                LogKt.logVerbose("(CAMERA) Rotating bitmap " + -degrees + " degrees to display in portrait.");
                Matrix rotation = new Matrix();
                rotation.postRotate(-degrees);

                try {
                    Bitmap rotatedBmp = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), rotation, true);
                    if (rotatedBmp != null) {
                        try {
                            // As elsewhere, the view gets a copy. The previous bitmap is recycled
                            // only after that copy succeeds, and only when createBitmap returned a
                            // new object.
                            takenImage.setImageBitmap(rotatedBmp.copy(BitmapUtils.getConfigOrDefault(rotatedBmp), false));
                            if (currentBitmap != rotatedBmp) {
                                currentBitmap.recycle();
                            }
                        } catch (OutOfMemoryError e) {
                            // simply use the original bitmap
                            LogKt.logWarning("(CAMERA) Out of memory while copying bitmap, bitmaps are the same!");
                            takenImage.setImageBitmap(rotatedBmp);
                            bitmapSameAsOriginal = true;
                        }

                        currentBitmap = rotatedBmp;
                    }
                } catch (Throwable e) {
                    // keep showing the unrotated bitmap
                }
            }
            needsRotation = false;
        }
    }

    /**
     * Receives touches no view consumed. A released tap on the image opens a caption centred
     * there, and a tap outside a visible caption ends editing. Both use the position from the down
     * event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (profileOnly) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (captionView.getVisibility() == View.INVISIBLE) {
                    if (!finishing) {
                        updateCaptionLimits();
                        // show the caption only when the tap was released over the image
                        if (bottomLimit + captionView.getHeight() >= touchDownY && touchDownY >= topLimit) {
                            showCaption(true, false, false);
                        }
                    }
                } else if (!ListViews.isWithinViewBounds(touchDownX, touchDownY, captionView, 0)) {
                    // the touch was outside the caption
                    captionView.clearFocus();
                }
                break;
            }
        }

        return super.onTouchEvent(ev);
    }
}
