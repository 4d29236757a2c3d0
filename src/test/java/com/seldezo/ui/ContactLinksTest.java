package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.graphics.Point;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanrinex.pocid.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Opening links (J21): ProxyActivity gets a VIEW intent and routes invite, channel and sign-in links to the
 * main screen with the extras that MainActivity acts on. Scanning a QR code (J20): a user's code in the camera's
 * preview is decoded and opens the scanned user's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactLinksTest {
	private static Intent open(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		view.setClassName(RuntimeEnvironment.getApplication(), ProxyActivity.class.getName());
		ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, view).create().get();
		assertTrue(proxy.isFinishing());
		Intent next = shadowOf(proxy).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void linksOpenTheMainScreenWithTheirRequest() throws Exception {
		SignedInApp.started();
		Intent invite = open("seldezo://bob?accept&channels=ops,news,");
		assertEquals("bob", invite.getStringExtra("com.seldezo.contactInvitation"));
		assertEquals(2, invite.getStringArrayExtra("com.seldezo.channelHashes").length);

		assertEquals("ops", open("seldezo://ops?add_channel").getStringExtra("com.seldezo.channelConnection"));
		assertEquals("carol", open("http://i.app-vendor.example/carol/").getStringExtra("com.seldezo.contactInvitation"));

		Intent signIn = open("https://acme.teamwork.example/app/aso/KEY1");
		assertTrue(signIn.getBooleanExtra("com.seldezo.fromAso", false));
		assertEquals("acme.teamwork.example", signIn.getStringExtra("com.seldezo.networkUrl"));
		assertEquals("KEY1", signIn.getStringExtra("com.seldezo.key"));
	}

	/** A back-camera preview frame (NV21) that shows the QR code of the text. */
	static byte[] frame(String text, int width, int height) throws Exception {
		int side = Math.min(width, height);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] nv21 = new byte[width * height * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (code.get(x, y)) {
					nv21[y * width + x] = 0;
				}
			}
		}
		return nv21;
	}

	@Test
	public void scannedUserCodeOpensTheProfile() throws Exception {
		SignedInApp.started();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		QRCodeCaptureActivity scanner = Robolectric.buildActivity(QRCodeCaptureActivity.class,
				QRCodeCaptureActivity.createIntent(RuntimeEnvironment.getApplication(), QRCodeCaptureActivity.CaptureMode.ANY, null)).setup().get();
		scanner.surfaceCreated(((CameraSurfaceView) scanner.findViewById(R.id.preview_view)).getSurfaceView().getHolder());
		Point size = scanner.getCameraManager().getCameraConfig().getPreviewSize();
		shadowOf(scanner.getCameraManager().getCamera()).invokePreviewCallback(frame("http://p.example/users/s?name=bob", size.x, size.y));
		Intent[] profile = new Intent[1];
		assertTrue(SignedInApp.idleUntil(() -> (profile[0] = shadowOf(scanner).getNextStartedActivity()) != null));
		assertEquals(ProfileActivity.class.getName(), profile[0].getComponent().getClassName());
		assertEquals("bob", profile[0].getStringExtra("contact_name"));
		assertEquals(0, profile[0].getIntExtra("contact_type", -1));
	}
}
