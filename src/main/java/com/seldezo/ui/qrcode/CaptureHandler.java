package com.seldezo.ui.qrcode;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.seldezo.ui.qrcode.camera.CameraController;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scan on the main thread's side: starts the preview, hands preview frames to a decoding
 * thread and reports the first QR code found to the listener. Frames that hold no code are
 * followed by the next frame until quit().
 */
@SuppressWarnings("deprecation")
public final class CaptureHandler extends Handler {
	private static final int MSG_DECODE = 1;
	private static final int MSG_SUCCEEDED = 2;
	private static final int MSG_FAILED = 3;
	private static final int MSG_FOCUS = 4;

	private final BarcodeListener listener;
	private final CameraController camera;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private final MultiFormatReader reader = new MultiFormatReader();
	private boolean running;

	public CaptureHandler(BarcodeListener listener, CameraController camera) {
		super(Looper.getMainLooper());
		this.listener = listener;
		this.camera = camera;
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		reader.setHints(hints);
		decodeThread = new HandlerThread("QRDecode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_DECODE) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
		running = true;
		camera.startPreview();
		Camera c = camera.getCamera();
		if (c != null && Camera.Parameters.FOCUS_MODE_AUTO.equals(c.getParameters().getFocusMode())) {
			camera.setFocusMode(this, MSG_FOCUS);
		}
		camera.requestPreviewFrame(decodeHandler, MSG_DECODE);
	}

	/** Runs on the decoding thread. */
	private void decode(byte[] data, int width, int height) {
		Result result = null;
		PlanarYUVLuminanceSource source = null;
		if (data != null && width > 0 && height > 0) {
			source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			try {
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// No code in this frame.
			} finally {
				reader.reset();
			}
		}
		if (result == null) {
			obtainMessage(MSG_FAILED).sendToTarget();
			return;
		}
		int[] pixels = source.renderThumbnail();
		int w = source.getThumbnailWidth();
		int h = source.getThumbnailHeight();
		Bitmap bitmap = Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.ARGB_8888);
		obtainMessage(MSG_SUCCEEDED, new Object[]{result, bitmap}).sendToTarget();
	}

	@Override
	public void handleMessage(Message msg) {
		if (!running) {
			return;
		}
		switch (msg.what) {
			case MSG_SUCCEEDED:
				running = false;
				Object[] found = (Object[]) msg.obj;
				listener.onBarcodeDetected((Result) found[0], (Bitmap) found[1]);
				break;
			case MSG_FAILED:
				camera.requestPreviewFrame(decodeHandler, MSG_DECODE);
				break;
			case MSG_FOCUS:
				camera.setFocusMode(this, MSG_FOCUS);
				break;
			default:
				break;
		}
	}

	/** Stops the preview and the decoding thread; no result is reported after this. */
	public void quit() {
		running = false;
		camera.stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		removeCallbacksAndMessages(null);
	}
}
