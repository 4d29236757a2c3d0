package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppStorage;
import com.seldezo.ui.camera.CameraPreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.RefCountedHandle;

import pttserver.Server;

/**
 * The own profile: it opens with the name the server holds; its text and a new picture from the library, edited and
 * saved to the server, and shown when reopened, after the next sign-in too.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@Test
	public void ownProfileAndPictureAreSavedToTheServer() throws Exception {
		Server server = SignedInApp.server();
		int port = server.start(0);
		try {
			com.seldezo.client.core.ClientCore client = SignedInApp.signedIn(port, "alice");
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("type", "ACCOUNT");
			// The screen opens with the name the server holds (alice's "Alice"), once the session has it.
			assertTrue("server's name", SignedInApp.idleUntil(() -> "Alice".equals(
					nameField(Robolectric.buildActivity(ProfileActivity.class, intent).setup().get()).getText().toString())));
			ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
			ViewGroup content = content(screen);
			((EditText) find(content, EditText.class, null)).setText("Dispatcher, north depot");
			find(content, Button.class, AppGlobals.getNetworkFactory().getString("menu_change_picture")).performClick();
			// The picker (no camera here: the library at once), the gallery's answer, then the preview's confirm.
			ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
			Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
			shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			Intent preview = shadowOf(picker).getNextStartedActivity();
			assertTrue(preview.getBooleanExtra("profilePicture", false));
			Robolectric.buildActivity(CameraPreviewActivity.class, preview).setup().get().findViewById(R.id.confirmButton).performClick();
			SignedInApp.idleUntil(() -> picker.isFinishing());

			find(content, Button.class, AppGlobals.getNetworkFactory().getString("menu_save")).performClick();
			assertTrue(SignedInApp.idleUntil(screen::isFinishing));
			assertEquals(22, shadowOf(screen).getResultCode());
			try (InputStream in = new URL("http://127.0.0.1:" + port + "/profile/alice").openStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Dispatcher, north depot"));
			}
			Bitmap stored;
			try (InputStream in = new URL("http://127.0.0.1:" + port + "/picture/alice").openStream()) {
				// The picture is cropped to a square before it is sent.
				stored = BitmapFactory.decodeStream(in);
				assertEquals(stored.getWidth(), stored.getHeight());
			}
			// Reopened, the screen shows the saved name and picture.
			ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
			ViewGroup shown = content(again);
			assertEquals("Dispatcher, north depot", ((EditText) find(shown, EditText.class, null)).getText().toString());
			ProfileImageView picture = (ProfileImageView) find(shown, ProfileImageView.class, null);
			assertTrue(SignedInApp.idleUntil(() -> picture.findTile(null) instanceof RefCountedHandle tile
					&& tile.getHandle().get() instanceof BitmapDrawable drawn && drawn.getBitmap().getWidth() == stored.getWidth()));
			// After the next sign-in it shows the saved name too.
			client.signOut();
			assertTrue(SignedInApp.idleUntil(() -> !client.hasAccount()));
			SignedInApp.signedIn(port, "alice");
			assertTrue("saved name", SignedInApp.idleUntil(() -> "Dispatcher, north depot".equals(
					nameField(Robolectric.buildActivity(ProfileActivity.class, intent).setup().get()).getText().toString())));
			// The two picture caches write a picture's two sizes at once through the one file store: each write lands.
			AppStorage store = (AppStorage) AppStorage.getInstance();
			byte[] large = new byte[640 * 640];
			byte[] thumb = new byte[160 * 160];
			Arrays.fill(thumb, (byte) 1);
			AtomicInteger lost = new AtomicInteger();
			Thread other = new Thread(() -> { for (int i = 0; i < 50; i++) lost.addAndGet(store.putBytes("large", large) ? 0 : 1); });
			other.start();
			for (int i = 0; i < 50; i++) lost.addAndGet(store.putBytes("thumb", thumb) ? 0 : 1);
			other.join();
			assertEquals(0, lost.get());
			assertTrue(Arrays.equals(large, store.getBytes("large")) && Arrays.equals(thumb, store.getBytes("thumb")));
		} finally {
			server.stop();
		}
	}

	/** The profile screen's fields, in its scroll view. */
	private static ViewGroup content(ProfileActivity screen) {
		return (ViewGroup) ((ScrollView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/** The own profile screen's name field. */
	private static EditText nameField(ProfileActivity screen) {
		return (EditText) find(content(screen), EditText.class, null);
	}

	private static View find(ViewGroup group, Class<?> type, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) {
				return v;
			}
		}
		throw new AssertionError(type.getSimpleName() + " " + text + " not shown");
	}
}
