/*
 * Tap-to-focus for a camera controller. focusAt sets focus and metering areas, switches to auto
 * focus and starts a focus run. Each completed run posts a 5-second timeout that cancels auto
 * focus and calls resetFocus. resetFocus clears the areas and tries continuous picture mode, then
 * auto mode, then mode 1 through handler messages. release nulls the timer, so pending and later
 * timeouts do nothing. As a Handler it reacts to messages with what 1, and postToUi posts
 * runnables on it.
 */
package com.seldezo.ui.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Logger;
import com.seldezo.platform.BleEventSink;
import com.seldezo.platform.HandlerPosts;
import com.seldezo.platform.HandlerTimer;
import com.seldezo.ui.ListViews;
import com.seldezo.ui.qrcode.camera.CameraController;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
class FocusController extends Handler implements BleEventSink {
    /**
     * The timer posts on this handler. release sets it to null, and each use checks for null.
     */
    private HandlerTimer timeoutHandler = new HandlerTimer(this);
    private final CameraController cameraController;

    FocusController(CameraController cameraController) {
        this.cameraController = cameraController;
    }

    /**
     * Runs on success and failure alike, so focus always returns to the default mode 5 seconds
     * after a run ends.
     */
    public void onAutoFocusComplete(boolean success, Camera camera) {
        if (timeoutHandler != null) {
            timeoutHandler.postDelayed(() -> {
                // Checked again when the timeout fires, because release may have nulled the timer
                // during the 5-second wait.
                if (timeoutHandler != null && cameraController != null) {
                    Camera activeCamera = cameraController.getCamera();
                    if (activeCamera != null) {
                        activeCamera.cancelAutoFocus();

                        resetFocus();
                    }
                }
            }, 5000);
        }
    }

    /**
     * Posted runnables are not removed here; a pending timeout still runs but sees the null field
     * and stops.
     */
    void release() {
        timeoutHandler = null;
    }

    void focusAt(ArrayList<Camera.Area> areas, ArrayList<Camera.Area> meteringAreas) {
        Camera camera = cameraController.getCamera();
        if (camera == null) {
            Logger.w("(CAMERA) Tap to focus failure (no camera)");
            return;
        }
        Camera.Parameters parameters = ListViews.getCameraParameters(camera);
        if (parameters == null) {
            Logger.w("(CAMERA) Tap to focus failure (no params)");
            return;
        }

        // Any focus run in progress is cancelled before the areas change.
        camera.cancelAutoFocus();

        parameters.setFocusAreas(areas);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        // Metering areas are set only when the camera reports at least one supported metering
        // area.
        if (parameters.getMaxNumMeteringAreas() > 0) {
            Logger.v("(CAMERA) Tap to focus metering set");
            parameters.setMeteringAreas(meteringAreas);
        }
        // areas must be non-empty; an empty list throws IndexOutOfBoundsException here, outside
        // the try block.
        Camera.Area area = areas.get(0);
        Rect r = area.rect;
        Logger.v(new StringBuilder("(CAMERA) Tap to focus at coordinate ")
                .append(r.centerX()).append(":").append(r.centerY()).toString());

        try {
            camera.setParameters(parameters);
            Logger.v("(CAMERA) Tap to focus success");

            // Clears the timeout from an earlier tap, so the new focus run is not reset by an old
            // timer.
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            camera.autoFocus(this::onAutoFocusComplete);
        } catch (Throwable ex) {
            Logger.e("(CAMERA) Tap to focus failure", ex);

            resetFocus();
        }
    }

    void resetFocus() {
        Camera camera = cameraController.getCamera();
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = ListViews.getCameraParameters(camera);
        if (parameters == null) {
            return;
        }
        // Clear focus and metering settings
        try {
            parameters.setFocusAreas(null);
            parameters.setMeteringAreas(null);
            camera.setParameters(parameters);
        } catch (Exception ignore) {
        }
        // Set continuous mode for photos
        try {
            // Invoked through reflection, so any failure in setting the mode or applying it lands
            // in the catch and falls through to auto mode.
            Camera.Parameters.class.getMethod("setFocusMode", new Class[]{String.class})
                    .invoke(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            cameraController.getCamera().setParameters(parameters);
            Logger.v("(CAMERA) Using focus mode FOCUS_MODE_CONTINUOUS_PICTURE");

        } catch (Exception e2) {
            // Try auto mode if no continuous mode for photos
            try {
                Camera.Parameters.class.getMethod("setFocusMode", new Class[]{String.class})
                        .invoke(parameters, Camera.Parameters.FOCUS_MODE_AUTO);

                cameraController.getCamera().setParameters(parameters);
                cameraController.setFocusMode(this, R.id.auto_focus_mode);
                Logger.v("(CAMERA) Using focus mode FOCUS_MODE_AUTO");

            } catch (Exception e3) {
                // Fall back to refocusing through handler messages
                cameraController.setFocusMode(this,1);
                Logger.v("(CAMERA) Using focus mode HACKY");
            }
        }
    }

    boolean startFaceDetection(Camera.FaceDetectionListener listener) {
        Logger.v("(CAMERA) Use face detection for focusing");

        return cameraController.startFaceDetection(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        // Only what 1 is handled. It reapplies mode 1 while a camera is open.
        if (msg.what == 1) {
            if (cameraController != null && cameraController.getCamera() != null) {
                cameraController.setFocusMode(this, 1);
            }
        }
    }

    public void onMessage(Message message) {
    }

    @Override
    public void postToUi(Runnable runnable) {
        HandlerPosts.post(this, runnable);
    }
}
