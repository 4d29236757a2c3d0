package com.seldezo.ui.qrcode;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.seldezo.ui.qrcode.camera.CameraController;

/**
 * The screen that scans: it owns the camera, the viewfinder and the handler the decoding reports
 * to, and hears of each code found.
 */
public interface BarcodeListener {
	Handler getHandler();

	ViewfinderView getViewfinder();

	CameraController getCameraManager();

	void onBarcodeDetected(Result result, Bitmap barcode);
}
