/*
 * Base scanning activity that joins the preview surface, the camera controller, the capture
 * handler and the viewfinder overlay. onResume prepares the controller and the viewfinder, then
 * opens the camera at once if the surface already exists, or waits for surfaceCreated. onPause
 * stops the handler and closes the camera. cameraReady tracks whether the preview surface is
 * alive, and subclasses get decoded barcodes through onBarcodeDetected.
 */
package com.seldezo.ui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Logger;
import com.seldezo.platform.App;
import com.seldezo.ui.qrcode.BarcodeListener;
import com.seldezo.ui.qrcode.CaptureHandler;
import com.seldezo.ui.qrcode.ViewfinderView;
import com.seldezo.ui.qrcode.camera.CameraController;

import com.google.zxing.Result;

public class QRCodeCaptureActivityBase extends SeldezoActivityBase
  implements BarcodeListener, SurfaceHolder.Callback {

    private CaptureHandler captureHandler;
    private CameraController cameraManager;

    private ViewfinderView viewfinder;
    private boolean cameraReady;

    /**
     * Set by subclasses when they start another screen; onResume then skips camera setup.
     */
    protected boolean finishOnResume;

  /**
   * Opens the camera on the given surface, creates the capture handler only once, then sizes the
   * preview view and the viewfinder frame from the camera configuration; any failure is logged and
   * closes the screen.
   */
  private void initCamera(SurfaceHolder surfaceHolder) {
    try {
      this.cameraManager.open(this, surfaceHolder, true, false);
      if (this.captureHandler == null) {
        this.captureHandler = new CaptureHandler(this, this.cameraManager);
      }
      Point previewSize = cameraManager.getCameraConfig().getPreviewSize();
      ((CameraSurfaceView)findViewById(R.id.preview_view)).setPreviewSize(previewSize);

      this.viewfinder.setFrameMetrics(cameraManager.getFrameRect(), cameraManager.getCameraConfig().getFrameSize(), previewSize);
    } catch (Throwable th) {
      Logger.error("(QR) Failed to init camera", th);
      finish();
    }
  }

    @Override
    public Handler getHandler() {
        return this.captureHandler;
    }

  @Override
  public ViewfinderView getViewfinder() {
        return this.viewfinder;
    }

  @Override
  public CameraController getCameraManager() {
        return this.cameraManager;
    }

  void showViewfinder() {
        this.viewfinder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBarcodeDetected(Result result, Bitmap resultBitmap) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme choice and the keep-screen-on flag are applied before super.onCreate so the
        // window is created with them.
        setLightTheme(App.config.getLightTheme().getValue());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        this.captureHandler = null;
        this.cameraReady = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Focus and camera keys are consumed so they go no further while the scanner is open.
        if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.captureHandler != null) {
            this.captureHandler.quit();
            this.captureHandler = null;
        }
        this.cameraManager.close();
        // While no surface exists, the callback added in onResume is still waiting and is removed
        // here; a live surface keeps its callback.
        if (!this.cameraReady) {
            ((CameraSurfaceView)findViewById(R.id.preview_view)).getSurfaceView().getHolder().removeCallback(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!finishOnResume) {
            if (this.cameraManager == null) {
                this.cameraManager = new CameraController(getApplication());
            }
            if (this.viewfinder == null) {
                this.viewfinder = findViewById(R.id.viewfinder_view);
            }
            showViewfinder();
            SurfaceHolder surfaceHolder = ((CameraSurfaceView)findViewById(R.id.preview_view)).getSurfaceView().getHolder();
            // If the surface survived the pause the camera opens now; otherwise opening waits for
            // surfaceCreated.
            if (this.cameraReady) {
                initCamera(surfaceHolder);
            } else {
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Logger.warning("(QR) Null serface was created");
        }
        // The flag keeps a repeated surfaceCreated from opening the camera twice; surfaceDestroyed
        // clears it so the next surface opens the camera again.
        if (!this.cameraReady) {
            this.cameraReady = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.cameraReady = false;
    }
}
