/*
 * Opens a camera preview into a surface view and keeps the most recent preview frame in lastFrame.
 * initCamera sets fullscreen window flags and creates the first controller. If the surface already
 * exists, it starts the camera at once; otherwise it registers for surface callbacks, and
 * surfaceCreated starts the camera later. startCamera swaps in a fresh controller, installs the
 * preview callback and builds a FocusController for it. The closed, opening and surfaceReady flags
 * keep overlapping starts apart. onPause releases the camera, and onDestroy releases both the
 * camera and the focus controller.
 */
package com.seldezo.ui.camera;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;

import com.seldezo.client.core.Logger;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.CameraSurfaceView;
import com.seldezo.ui.SeldezoActivityBase;
import com.seldezo.ui.qrcode.camera.CameraController;

import settings.SettingsCatalog;

@SuppressWarnings("deprecation")
public class CameraActivity extends SeldezoActivityBase implements SurfaceHolder.Callback {
    CameraSurfaceView previewView = null;
    byte[] lastFrame;

    CameraController camera = null;
    FocusController focusController = null;
    boolean closed;
    private boolean surfaceReady = false;
    private boolean surfaceSetupged;
    boolean useAutoFocus = true;
    boolean finishing2 = false;
    private boolean previewStarted = false;
    private boolean opening = false;

    void onCameraOpened() {
    }

    void onCameraFailed() {
        Logger.w("(CAMERA) Camera failed to open!");
    }

    void onPreviewStarted() {
        Logger.v("(CAMERA) Camera preview started");
    }

    void startCameraWithFocus() {
        startCamera(true);
    }

    void startCameraWithoutFocus() {
        startCamera(false);
    }

    /**
     * Skips when closed, when an open is already in progress, or before initCamera has created a
     * controller. Each call releases and replaces the controller, so the opening flag keeps a
     * second call from tearing down a camera mid-open. The first preview frame, a failed open or
     * a pause clears that flag.
     */
    private void startCamera(boolean useFocus) {
        if (closed || opening || camera == null) {
            return;
        }
        opening = true;
        previewStarted = false;
        // The old controller is released before it is replaced, so the camera device is free for
        // the new controller to open.
        camera.release();
        camera = new CameraController(getApplication());
        SurfaceHolder holder = previewView.getSurfaceView().getHolder();
        try {
            SettingsCatalog sc = AppGlobals.getConfig();
            // The camera choice comes from the app configuration and is read again on every start,
            // so a changed setting takes effect at the next start.
            camera.open(this, holder, useFocus, sc.getCameraSetting().getValue());
            // The first preview frame marks the end of the opening sequence
            camera.getCamera().setPreviewCallback((data, previewCamera) -> {
                if (!closed) {
                    if (!previewStarted) {
                        previewStarted = true;
                        onPreviewStarted();
                        // The callback stays installed only if the controller asks for frames.
                        // Otherwise lastFrame keeps just the first frame's data.
                        if (!camera.needsPreviewCallback()) {
                            camera.getCamera().setPreviewCallback(null);
                        }
                        opening = false;
                    }

                    // Holds the most recent frame. When the callback is removed after the first
                    // frame, lastFrame keeps that first frame.
                    lastFrame = data;
                }
            });
            // Releasing the old focus controller nulls its timer, so a pending timeout from it
            // does nothing against the new camera.
            if (focusController != null) {
                focusController.release();
            }
            focusController = new FocusController(camera);
            onCameraOpened();
            // The preview starts only after the callback is installed, so the first frame reaches
            // the callback and clears opening.
            camera.startPreview();
        } catch (Throwable ignored) {
            opening = false;
            if (!finishing2) {
                onCameraFailed();
            }
        }
    }

    void initCamera() {
        if (closed) {
            return;
        }
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(128);
        // The controller is created only once here, because startCamera returns early while camera
        // is null.
        if (camera == null) {
            camera = new CameraController(getApplication());
        }
        // When the surface already exists from an earlier initCamera, surfaceCreated will not fire
        // again, so the camera starts directly. Otherwise, registering the callback defers the
        // start to surfaceCreated.
        if (surfaceReady && surfaceSetupged) {
            startCamera(useAutoFocus);
        } else {
            SurfaceHolder holder = previewView.getSurfaceView().getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Marks that setup has run, so a later call with a live surface takes the direct-start
        // branch.
        surfaceSetupged = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightTheme(false);
        surfaceReady = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.release();
        }
        if (focusController != null) {
            focusController.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the focus and camera hardware keys, so the default key handling
        // never sees them.
        if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!finishing2) {
            if (camera != null) {
                camera.release();
            }
            opening = false;
            // The callback is removed only when no surface is live. A later initCamera then
            // registers it again, because its direct-start branch needs surfaceReady.
            if (previewView != null && !surfaceReady) {
                previewView.getSurfaceView().getHolder().removeCallback(this);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged; startCamera still runs and takes its own holder from
        // previewView.
        if (holder == null) {
            Logger.w("(Camera) Null surface was created");
        }
        // Only the first creation after the surface was not ready starts the camera; repeated
        // calls while it is ready are ignored.
        if (!surfaceReady) {
            surfaceReady = true;
            startCamera(useAutoFocus);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing this makes the next surfaceCreated start the camera again.
        surfaceReady = false;
    }
}
