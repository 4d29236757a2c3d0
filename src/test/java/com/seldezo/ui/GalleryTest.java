package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.chat.item.ChatItem;
import app.device.Clock;
import app.history.ImageMessage;
import app.roster.ChannelWithSettings;
import app.roster.User;
import app.session.Counter;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.camera.CameraCaptureActivity;
import com.seldezo.ui.camera.CameraPreviewActivity;
import com.seldezo.ui.camera.capture.CameraImage;
import com.seldezo.ui.camera.capture.ImagePasser;
import com.seldezo.ui.camera.cropping.CameraCropActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pttserver.PeerClient;

/**
 * Images, as alice signed in to the stub server: bob's image opens from its recents row in the gallery, which
 * shows the history's copy (or the recents' own without the history's storage); the gallery menu saves it to the
 * phone's images and reports a channel image to the abuse service; the gallery's toolbar opens the image picker
 * and the contact menu's camera item sends a camera app's photo, which bob gets.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private SignedInApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	/**
	 * Bob's image opens from its recents row in the gallery, whose page shows the picture; its history row shows
	 * its time, not the image's id for a caption.
	 */
	@Test
	public void receivedImageOpensInGallery() throws Exception {
		app = SignedInApp.signIn("alice");
		app.client.getContacts().addContact(new User("bob"));
		String id = sendImage("alice");
		GalleryActivity gallery = open(id, true);
		assertEquals(40, image(gallery).getDrawable().getIntrinsicWidth());
		String row = historyRow();
		long time = app.client.getHistory().findImageByDirection(id, true).getTimestamp();
		assertTrue(row, row.contains(Clock.formatTime(Clock.toServerTime(time))) && !row.contains(id));
	}

	/** Without the storage that holds the history, the gallery shows the recents' own copy of the image. */
	@Test
	public void withoutHistoryStorageTheRecentImageIsShown() throws Exception {
		app = SignedInApp.signIn("alice");
		app.client.getContacts().addContact(new User("bob"));
		GalleryActivity gallery = open(sendImage("alice"), false);
		MessageImageItem page = (MessageImageItem) gallery.currentView.getTag();
		assertNull(page.getMessage());
		assertEquals(app.client.getMessages().getLastItem(new User("bob")).getHid(), page.getHistoryMessage().getHid());
		assertEquals(40, image(gallery).getDrawable().getIntrinsicWidth());
	}

	/** The gallery's toolbar sends a picture from the phone's gallery to the contact: it opens the image picker. */
	@Test
	public void galleryToolbarOpensImagePicker() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient bob = online("bob")) {
			GalleryActivity gallery = open(sendImage("alice"), true);
			assertTrue(shadowOf(gallery).clickMenuItem(R.id.menu_send_library_photo));
			Intent[] pick = new Intent[1];
			assertTrue(SignedInApp.idleUntil(() -> (pick[0] = shadowOf(gallery).getNextStartedActivity()) != null));
			assertEquals(ImagePickActivity.class.getName(), pick[0].getComponent().getClassName());
		}
	}

	/** The gallery menu's Save puts the picture in the phone's image collection and says so. */
	@Test
	public void saveStoresThePicture() throws Exception {
		app = SignedInApp.signIn("alice");
		app.client.getContacts().addContact(new User("bob"));
		GalleryActivity gallery = open(sendImage("alice"), true);
		menu(gallery, R.id.menu_save_message);
		String saved = AppGlobals.getNetworkFactory().getString("toast_image_save_success");
		assertTrue(SignedInApp.idleUntil(() -> {
			PopupWindow toast = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return toast != null && toast.isShowing() && texts(toast.getContentView()).contains(saved);
		}));
		ShadowContentResolver.InsertStatement insert = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
	}

	/** A channel image from bob is deleted and reported to the abuse service from the gallery menu. */
	@Test
	public void reportSendsChannelImageToAbuseService() throws Exception {
		app = SignedInApp.signIn("alice");
		ChannelWithSettings ops = app.connectedChannel("ops");
		try (ServiceProxy proxy = new ServiceProxy(app.port)) {
			String id = sendImage("ops");
			GalleryActivity gallery = open(id, true);
			menu(gallery, R.id.menu_report_message);
			assertTrue(SignedInApp.idleUntil(() -> !app.server.abuseReports.isEmpty()));
			Map<String, Object> sent = app.server.abuseReports.get(0);
			assertEquals(List.of("alice", "bob", "ops", "bad_image", id),
					List.of(sent.get("user"), sent.get("reported_user"), sent.get("channel"), sent.get("type"), sent.get("image_id")));
			assertNull(app.client.getHistory().findImageByDirection(id, true));
		}
	}

	/**
	 * Camera: the contact menu's camera item opens the phone's camera app; its photo is sent to bob, kept as sent: once
	 * both copies are up, its history row shows its time, with no download state and not the server's id for a caption.
	 */
	@Test
	public void cameraPhotoIsSent() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient bob = online("bob")) {
			// A phone with a camera, whose use the user allowed, set to take photos with its camera app.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
			AppGlobals.getConfig().getUseSystemCamera().setValue(true);
			ImagePickActivity picker = picker(R.id.menu_send_camera_photo);
			Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
			// The camera app writes its photo to the file it was handed.
			File[] photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "camera").listFiles();
			try (FileOutputStream out = new FileOutputStream(photo[0])) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent());
			User to = new User("bob");
			assertTrue(SignedInApp.idleUntil(() -> app.client.getHistory().loadPage(to, 0, 10, 8, null).getSource().size() == 1));
			ImageMessage sent = (ImageMessage) app.client.getHistory().loadPage(to, 0, 10, 8, null).getSource().get(0);
			assertFalse("kept as sent", sent.isIncoming());
			String id = assertBobGetsIt(bob);
			assertTrue("both copies up", SignedInApp.idleUntil(() -> sent.getTransferStatus() == 1));
			String row = historyRow();
			assertTrue(row, row.contains(Clock.formatTime(Clock.toServerTime(sent.getTimestamp()))));
			assertFalse(row, row.contains(AppGlobals.getNetworkFactory().getString("history_downloading")) || row.contains(id));
		}
	}

	/** Crop: a picture from the phone's gallery is cropped on the crop screen; back on the preview, with its caption kept, it is sent. */
	@Test
	public void croppedPictureIsSent() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient bob = online("bob")) {
			ImagePickActivity picker = picker(R.id.menu_send_library_photo);
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
			shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
			preview.findViewById(R.id.captionButton).performClick();
			TextView caption = preview.findViewById(R.id.captionView);
			assertEquals(View.VISIBLE, caption.getVisibility());
			caption.setText("hello");
			preview.findViewById(R.id.cropButton).performClick();
			Intent cropIntent = shadowOf(preview).getNextStartedActivity();
			assertEquals(CameraCropActivity.class.getName(), cropIntent.getComponent().getClassName());
			CameraCropActivity crop = Robolectric.buildActivity(CameraCropActivity.class, cropIntent).setup().get();
			assertFalse("no key buttons on a touchscreen", crop.findViewById(R.id.leftButton).isShown());
			crop.findViewById(R.id.confirmCropButton).performClick();
			CameraPreviewActivity cropped = Robolectric.buildActivity(CameraPreviewActivity.class, shadowOf(crop).getNextStartedActivity()).setup().get();
			caption = cropped.findViewById(R.id.captionView);
			assertEquals(List.of(View.VISIBLE, "hello"), List.of(caption.getVisibility(), caption.getText().toString()));
			cropped.findViewById(R.id.confirmButton).performClick();
			User to = new User("bob");
			assertTrue(SignedInApp.idleUntil(() -> app.client.getHistory().loadPage(to, 0, 10, 8, null).getSource().size() == 1));
			assertBobGetsIt(bob);
		}
	}

	/**
	 * Crop: the window, narrowed by its right edge to the picture's left half, then dragged slowly to the right (each
	 * move less than half a pixel), follows the finger to the picture's right edge, whose red columns the cropped
	 * picture then holds.
	 */
	@Test
	public void slowDragMovesTheCropWindow() throws Exception {
		app = SignedInApp.signIn("alice");
		app.client.getContacts().addContact(new User("bob"));
		ImagePickActivity picker = picker(R.id.menu_send_library_photo);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLACK);
		for (int x = 1500; x < 1600; x++) {
			for (int y = 0; y < 1200; y++) picture.setPixel(x, y, Color.RED);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
		shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
		preview.findViewById(R.id.cropButton).performClick();
		Intent cropIntent = shadowOf(preview).getNextStartedActivity();
		CameraCropActivity crop = Robolectric.buildActivity(CameraCropActivity.class, cropIntent).setup().get();
		View window = crop.findViewById(R.id.cropImageView);
		float right = window.getWidth() - 2, x = window.getWidth() / 4f, y = window.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		assertTrue(window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, right, y, 0)));
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 1, MotionEvent.ACTION_MOVE, right / 2, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 2, MotionEvent.ACTION_UP, right / 2, y, 0));
		assertTrue(window.dispatchTouchEvent(MotionEvent.obtain(down, down + 3, MotionEvent.ACTION_DOWN, x, y, 0)));
		for (int i = 1; i <= 500; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(down, down + 3 + i, MotionEvent.ACTION_MOVE, x + 0.4f * i, y, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 504, MotionEvent.ACTION_UP, x + 200, y, 0));
		crop.findViewById(R.id.confirmCropButton).performClick();
		Bitmap cropped = ImagePasser.takeCameraImage(cropIntent.getStringExtra("cameraResult")).getBitmap();
		assertTrue(cropped.getWidth() + "x" + cropped.getHeight(), cropped.getWidth() < cropped.getHeight());
		assertEquals(Color.RED, cropped.getPixel(cropped.getWidth() - 1, cropped.getHeight() / 2));
	}

	/**
	 * Camera, the app's own camera screen: the photo it hands the preview (not turned, as taken upright) is confirmed
	 * there and sent to bob.
	 */
	@Test
	public void inAppCameraPhotoIsSent() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient bob = online("bob")) {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
			AppGlobals.getConfig().getUseSystemCamera().setValue(false);
			ImagePickActivity picker = picker(R.id.menu_send_camera_photo);
			Intent[] capture = new Intent[1];
			assertTrue(SignedInApp.idleUntil(() -> (capture[0] = shadowOf(picker).getNextStartedActivity()) != null));
			assertEquals(CameraCaptureActivity.class.getName(), capture[0].getComponent().getClassName());
			// What the camera screen hands on once its photo is taken: the decoded picture, under its result key.
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			String key = capture[0].getStringExtra("cameraResult");
			ImagePasser.putCameraImage(key, new CameraImage(BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()), false, false));
			Intent preview = new Intent(RuntimeEnvironment.getApplication(), CameraPreviewActivity.class).putExtra("photoRotation", 0)
					.putExtra("comingFromCamera", true).putExtra("backCamera", true).putExtra("cameraResult", key);
			Robolectric.buildActivity(CameraPreviewActivity.class, preview).setup().get().findViewById(R.id.confirmButton).performClick();
			User to = new User("bob");
			assertTrue(SignedInApp.idleUntil(() -> app.client.getHistory().loadPage(to, 0, 10, 8, null).getSource().size() == 1));
			assertBobGetsIt(bob);
		}
	}

	/**
	 * bob gets the image, uploaded: its command names the upload's id and server, where his requests (as the app asks
	 * for a recent one) get the small copy and the large one. Returns the id.
	 */
	private static String assertBobGetsIt(PeerClient bob) throws Exception {
		Map<String, Object> image = SignedInApp.pushed(bob, "image");
		assertEquals(List.of("bob", "image/jpeg"), List.of(image.get("to"), image.get("ct")));
		assertTrue(image.get("id") + " at " + image.get("server"), String.valueOf(image.get("id")).startsWith("img")
				&& String.valueOf(image.get("server")).startsWith("127.0.0.1:"));
		CompletableFuture<byte[][]> copies = CompletableFuture.supplyAsync(() -> {
			try {
				return new byte[][] {bob.download(String.valueOf(image.get("id")), true), bob.download(String.valueOf(image.get("id")), false)};
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(SignedInApp.idleUntil(copies::isDone));
		assertNotNull("the small copy", copies.get()[0]);
		assertNotNull("the large copy", copies.get()[1]);
		return String.valueOf(image.get("id"));
	}

	/** bob, online on the server with his client's key (an image to him is sealed with it) and in alice's contacts. */
	private PeerClient online(String name) throws Exception {
		PeerClient peer = new PeerClient(app.port, name, name + "-pw");
		app.client.getContacts().addContact(new User(name));
		peer.subscribe();
		peer.publishKey();
		assertTrue(SignedInApp.idleUntil(() -> app.client.getContacts().getByName(name).isAvailable()));
		return peer;
	}

	/** The image picker that the main screen's menu item for bob opens. */
	private ImagePickActivity picker(int menuItem) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the screens the start opened
		}
		assertTrue(main.onContactMenuItem(app.client.getContacts().getByName("bob"), menuItem, null, null));
		Intent[] pick = new Intent[1];
		assertTrue(SignedInApp.idleUntil(() -> (pick[0] = shadowOf(main).getNextStartedActivity()) != null));
		assertEquals(ImagePickActivity.class.getName(), pick[0].getComponent().getClassName());
		return Robolectric.buildActivity(ImagePickActivity.class, pick[0]).setup().get();
	}

	/** The texts of the only row of bob's history page, which the main screen's contact menu opens. */
	private String historyRow() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.onContactMenuItem(app.client.getContacts().getByName("bob"), R.id.menu_open_history, null, null));
		ListView page = main.findViewById(R.id.details_history_list);
		assertTrue(SignedInApp.idleUntil(() -> page.getCount() == 1));
		return texts(page.getAdapter().getView(0, null, page));
	}

	private String sendImage(String to) throws Exception {
		return sendImage(app, to);
	}

	/** bob uploads a 40x30 picture and sends it to "to"; returns its id once alice (app) has it. */
	static String sendImage(SignedInApp app, String to) throws Exception {
		String id;
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
			id = (String) bob.upload("upload_image_thumb", null, png.toByteArray()).get("id");
			bob.upload("upload_image", id, png.toByteArray());
			bob.ask("{\"command\":\"image\",\"to\":\"" + to + "\",\"id\":\"" + id + "\",\"ct\":\"image/png\",\"s\":\"bob\",\"sts\":1,"
					+ "\"server\":\"127.0.0.1:" + app.port + "\"}");
		}
		assertTrue(SignedInApp.idleUntil(() -> app.client.getHistory().findImageByDirection(id, true) != null
				&& app.client.getHistory().findImageByDirection(id, true).getTransferStatus() == 1));
		return id;
	}

	/** Clicks the image's picture in the main screen's recents and opens the gallery it starts, once it shows the picture. */
	private static GalleryActivity open(String id, boolean storage) throws Exception {
		if (storage) {
			// A phone whose storage holds the history, which the app may use.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View[] picture = new View[1];
		assertTrue("recents row", SignedInApp.idleUntil(() -> (picture[0] = picture(main.getWindow().getDecorView())) != null));
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the screens the start opened
		}
		picture[0].performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
		assertTrue("shown", SignedInApp.idleUntil(() -> gallery.currentView != null && image(gallery).getDrawable() != null));
		if (storage) {
			// The history's own image item.
			assertEquals(id, ((MessageImageItem) gallery.currentView.getTag()).getMessage().getSource());
		}
		return gallery;
	}

	private static GalleryImageView image(GalleryActivity gallery) {
		return (GalleryImageView) gallery.currentView.findViewById(R.id.info_icon);
	}

	/** Opens the page's menu and picks the item. */
	private static void menu(GalleryActivity gallery, int item) {
		gallery.currentView.findViewById(R.id.menu).performClick();
		ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (((Counter) gallery.activeMenu.items.get(i)).getValue() == item) {
				assertTrue(rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i));
				return;
			}
		}
		throw new AssertionError("no such menu item: " + gallery.activeMenu.items);
	}

	/** The picture button of a row of the main screen's lists that holds a recents image. */
	private static View picture(View view) {
		if (view instanceof ListViewEx && ((ListViewEx) view).getAdapter() != null) {
			ListAdapter adapter = ((ListViewEx) view).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				View button = adapter.getView(i, null, (ListViewEx) view).findViewById(R.id.picture_parent);
				if (button != null && button.getTag() instanceof ChatItem) return button;
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = picture(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The texts that the view and those inside it show. */
	private static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder shown = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			shown.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return shown.toString();
	}
}
