package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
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
 * Opening links: a browser's VIEW intent of an invite, channel or sign-in link resolves to ProxyActivity, which
 * routes it to the main screen with the extras that MainActivity acts on; an invite link's channel is added. Scanning a
 * QR code: a user's code in the camera's preview is decoded and opens the scanned user's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactLinksTest {
	/** Opens the link as a browser does: the VIEW intent goes to the activity that the manifest resolves it to. */
	private static Intent open(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertEquals(link, ProxyActivity.class.getName(), target == null ? null : target.activityInfo.name);
		view.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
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

	/**
	 * Signed in, an invite link with a channel: the main screen it opens adds the channel (named through the invitation
	 * service) and connects it, and adds the inviting user, whom the service tells from the link's code.
	 */
	@Test
	public void inviteLinkWithAChannelAddsTheChannel() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (ServiceProxy proxy = new ServiceProxy(app.port)) {
			Robolectric.buildActivity(MainActivity.class, open("seldezo://carol?accept&channels=news")).setup();
			assertTrue(SignedInApp.idleUntil(() -> app.client.getContacts().findChannel("news") != null
					&& app.client.getContacts().findChannel("news").getStatus() == 2));
			assertTrue(SignedInApp.idleUntil(() -> app.client.getContacts().findUser("carol") != null));
		} finally {
			app.stop();
		}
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

	/** Signed in (the profile it opens is for adding the contact), a scanned user's code opens that user's profile. */
	@Test
	public void scannedUserCodeOpensTheProfile() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		QRCodeCaptureActivity scanner = Robolectric.buildActivity(QRCodeCaptureActivity.class,
				QRCodeCaptureActivity.createIntent(RuntimeEnvironment.getApplication(), QRCodeCaptureActivity.CaptureMode.ANY, null)).setup().get();
		scanner.surfaceCreated(((CameraSurfaceView) scanner.findViewById(R.id.preview_view)).getSurfaceView().getHolder());
		Point size = scanner.getCameraManager().getCameraConfig().getPreviewSize();
		shadowOf(scanner.getCameraManager().getCamera()).invokePreviewCallback(frame("http://p.example/users/s?name=carol", size.x, size.y));
		Intent[] profile = new Intent[1];
		assertTrue(SignedInApp.idleUntil(() -> (profile[0] = shadowOf(scanner).getNextStartedActivity()) != null));
		assertEquals(ProfileActivity.class.getName(), profile[0].getComponent().getClassName());
		assertEquals("carol", profile[0].getStringExtra("contact_name"));
		assertEquals(0, profile[0].getIntExtra("contact_type", -1));
		app.stop();
	}
}
