package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.expiry.RelayServer;
import app.history.HistoryManager;
import app.history.ImageMessage;
import app.history.MessageItem;
import app.roster.ChannelWithSettings;
import app.roster.User;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.audio.ToneAudio;
import com.seldezo.ui.camera.CameraPreviewActivity;
import com.seldezo.ui.contacts.HistoryTruncationItem;
import com.seldezo.ui.locationtracking.LocationTrackingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;

import pttserver.PeerClient;

/**
 * Messages with a contact, as alice signed in to the stub server: a location opens in a map app and the
 * background tracking asks its permissions; a gallery picture goes through the preview and is sent;
 * sharing messages that are gone from the history reports the failure; a channel's texts sent within a second
 * are listed in the order sent; the history page's play button plays only its own contact's messages, and a page
 * shown while the history was unavailable shows its texts again once the history is back.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private SignedInApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void locationOpensInMapApp() throws Exception {
		app = SignedInApp.signIn("alice");
		ComponentName maps = new ComponentName("org.maps", "org.maps.View");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(maps);
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		pm.addIntentFilterForActivity(maps, geo);
		User bob = new User("bob");
		MessageItem location = app.client.getHistory().addLocation(1000, false, bob, 52.5, 13.4, "Alexanderplatz", 10, null);

		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ListViews.pickMap(screen, bob, location.getId(), null, true);
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		PickMapActivity chooser = Robolectric.buildActivity(PickMapActivity.class, pick).setup().get();
		assertTrue(SignedInApp.idleUntil(() -> chooser.menu != null));
		chooser.menu.onItemSelected(null, 0);
		Intent view = shadowOf(chooser).getNextStartedActivity();
		assertEquals(maps, view.getComponent());
		assertTrue(view.getDataString(), view.getDataString().startsWith("geo:52.5,13.4?q=52.5,13.4("));
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void galleryImageGoesToPreview() throws Exception {
		app = SignedInApp.signIn("alice");
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent share = new Intent().putExtra("contactType", ShareActivity.TYPE_DIRECT).putExtra("contactName", "bob")
				.putExtra("messageId", new String[] {"x"});
		ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		// What the talk screen runs once the client may send an image to the contact.
		new AccountSetupRunnable(screen, app.client, new User("bob"), ListViews.ImageSource.BROWSE, null, null).run();
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class, pick).setup().get();
		Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
		Intent chosen = (Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, chosen.getAction());
		assertEquals("image/*", chosen.getType());
		shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent preview = shadowOf(picker).getNextStartedActivity();
		assertEquals(CameraPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(preview.getBooleanExtra("gallery", false));
		assertEquals(pick.getStringExtra("cameraResult"), preview.getStringExtra("cameraResult"));

		// The preview (crop) screen: confirming sends the picture, which is kept in the history as a sent image.
		CameraPreviewActivity confirm = Robolectric.buildActivity(CameraPreviewActivity.class, preview).setup().get();
		confirm.findViewById(R.id.confirmButton).performClick();
		assertTrue(SignedInApp.idleUntil(() -> app.client.getHistory().loadPage(new User("bob"), 0, 10, 8, null).getSource().size() == 1));
		ImageMessage sent = (ImageMessage) app.client.getHistory().loadPage(new User("bob"), 0, 10, 8, null).getSource().get(0);
		assertEquals("library", sent.getSource());
		assertFalse("kept as sent", sent.isIncoming());
	}

	/** A gallery app that answers OK without a picture: the picker, which shows nothing itself, closes. */
	@Test
	public void galleryAnswerWithoutPictureClosesPicker() throws Exception {
		app = SignedInApp.signIn("alice");
		Intent share = new Intent().putExtra("contactType", ShareActivity.TYPE_DIRECT).putExtra("contactName", "bob")
				.putExtra("messageId", new String[] {"x"});
		ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		new AccountSetupRunnable(screen, app.client, new User("bob"), ListViews.ImageSource.BROWSE, null, null).run();
		ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void locationTrackingAsksPermissionsAndClosesOnceGranted() throws Exception {
		app = SignedInApp.signIn("alice");
		ActivityController<LocationTrackingActivity> controller = Robolectric.buildActivity(LocationTrackingActivity.class).setup();
		LocationTrackingActivity screen = controller.get();
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.button).performClick();
		// Fine location first; once it is granted, background location (API 30+ asks for them in two steps).
		for (String permission : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}) {
			ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
			assertTrue(Arrays.toString(request.requestedPermissions), Arrays.asList(request.requestedPermissions).contains(permission));
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
		}
		controller.pause().resume();
		assertTrue(screen.isFinishing());
		assertEquals(1, shadowOf(screen).getResultCode());
	}

	@Test
	public void shareOfMissingMessagesReportsError() throws Exception {
		app = SignedInApp.signIn("alice");
		Intent intent = new Intent().putExtra("contactType", ShareActivity.TYPE_DIRECT).putExtra("contactName", "bob")
				.putExtra("messageId", new String[] {HistoryManager.createId()});
		ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.share_messages_title_value)).setText("shift notes");
		assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_share));
		String error = AppGlobals.getNetworkFactory().getString("share_messages_error");
		assertFalse(error.isEmpty());
		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		assertTrue(SignedInApp.idleUntil(() -> host.getLatestPopupWindow() != null && host.getLatestPopupWindow().isShowing()
				&& shows(host.getLatestPopupWindow().getContentView(), error)));
	}

	/** Texts that bob sends to channel ops within one second are listed in its history in the order sent. */
	@Test
	public void channelTextsListInTheOrderSent() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"ops\"}");
			ChannelWithSettings ops = app.connectedChannel("ops");
			for (int i = 1; i <= 4; i++) {
				bob.ask("{\"command\":\"channel_text_message\",\"to\":\"ops\",\"message\":\"quick " + i + "\",\"uid\":\"q" + i + "\"}");
			}
			// The channel's history page of the main screen, one row a text, oldest first.
			ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
			screen.newIntent(MainActivity.createHistoryIntent(ops.getId()));
			ListView page = screen.get().findViewById(R.id.details_history_list);
			List<String> texts = new ArrayList<>();
			assertTrue(SignedInApp.idleUntil(() -> {
				texts.clear();
				for (int i = 0; page.getAdapter() != null && i < page.getAdapter().getCount(); i++) {
					TextView row = page.getAdapter().getView(i, null, page).findViewById(R.id.name_text);
					if (row != null) texts.add(row.getText().toString());
				}
				return texts.size() == 4;
			}));
			assertEquals(Arrays.asList("bob > quick 1", "bob > quick 2", "bob > quick 3", "bob > quick 4"), texts);
		}
	}

	/**
	 * bob's voice message, playing on his history page when alice turns to channel ops's page: the play button there
	 * plays none of bob's messages.
	 */
	@Test
	@Config(shadows = Speaker.class)
	public void playOnAnotherContactsPagePlaysNoneOfTheLastContacts() throws Exception {
		ToneAudio.microphone(true);
		app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			User contact = app.online(bob, "bob");
			ChannelWithSettings ops = app.connectedChannel("ops");
			List<byte[]> packets = new CopyOnWriteArrayList<>();
			int ms = ToneAudio.opusSecond(packets);
			bob.ask("{\"command\":\"message\",\"message_id\":\"7\",\"to\":\"alice\",\"codec\":\"opus\",\"duration\":" + ms + ",\"codec_header\":\"\"}");
			for (int i = 0; i < packets.size(); i++) {
				bob.audio(7, i + 1, ms, packets.get(i));
			}
			bob.ask("{\"command\":\"end_message\",\"message_id\":\"7\",\"to\":\"alice\",\"size\":" + packets.size() + "}");
			assertTrue(SignedInApp.idleUntil(() -> app.client.getHistory().loadPage(contact, 0, 10, -1, null).getSource().size() == 1));
			ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
			screen.newIntent(MainActivity.createHistoryIntent(contact.getId()));
			ListView page = screen.get().findViewById(R.id.details_history_list);
			assertTrue(SignedInApp.idleUntil(() -> page.getAdapter() != null && page.getAdapter().getCount() == 1));
			int silent = Speaker.settled();
			page.performItemClick(page.getAdapter().getView(0, null, page), 0, page.getAdapter().getItemId(0));
			assertTrue("bob's message plays", SignedInApp.idleUntil(() -> Speaker.samples.get() > silent));
			screen.newIntent(MainActivity.createHistoryIntent(ops.getId()));
			int heard = Speaker.settled();
			screen.get().findViewById(R.id.details_history_play).performClick();
			assertEquals("no sound of bob's on ops's page", heard, Speaker.heard(4));
		}
	}

	/**
	 * ops's history page, opened while alice is signed out, has no history to show; once she is signed in again, the
	 * next message that reaches her history brings ops's text back, below the truncation row.
	 */
	@Test
	public void historyLoadedAfterItWasUnavailableShowsTheTruncationRow() throws Exception {
		app = SignedInApp.signIn("alice");
		ChannelWithSettings ops = app.connectedChannel("ops");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"ops\"}");
			bob.ask("{\"command\":\"channel_text_message\",\"to\":\"ops\",\"message\":\"dock 1\",\"uid\":\"d1\"}");
			assertTrue(SignedInApp.idleUntil(() -> app.client.getHistory().loadPage(ops, 0, 10, -1, null).getSource().size() == 1));
			ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
			app.client.signOut();
			assertTrue(SignedInApp.idleUntil(() -> !app.client.isSignedIn() && app.client.getHistoryManager() == null));
			screen.newIntent(MainActivity.createHistoryIntent(ops.getId()));
			ListView page = screen.get().findViewById(R.id.details_history_list);
			assertTrue(SignedInApp.idleUntil(() -> page.getAdapter() != null && page.getAdapter().getCount() == 0));
			SignedInApp.signedIn(app.port, "alice");
			bob.ask("{\"command\":\"text_message\",\"to\":\"alice\",\"message\":\"gate 1\",\"uid\":\"g1\"}");
			assertTrue(SignedInApp.idleUntil(() -> page.getAdapter().getCount() > 0));
			assertEquals(2, page.getAdapter().getCount());
			assertTrue(page.getAdapter().getItem(0) instanceof HistoryTruncationItem);
			assertTrue(page.getAdapter().getItem(1) instanceof HistoryMessageItem);
		}
	}

	/** A peer's command with an empty body is skipped, unconfirmed: the first confirmation is the next command's. */
	@Test
	public void emptyCommandFromPeerIsNotConfirmed() throws Exception {
		app = SignedInApp.signIn("alice");
		assertTrue(SignedInApp.idleUntil(() -> app.client.isConnectedToServer() && RelayServer.getInstance().getListenPort() > 0));
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
			peer.setSoTimeout(10000);
			for (String body : new String[] {"", "{\"command\":\"noop\"}"}) {
				byte[] frame = ("LT\nct:json\nun:bob\ncid:bob\nrid:r" + body.length() + "\ncl:" + body.length() + "\n\n" + body).getBytes("UTF-8");
				peer.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), RelayServer.getInstance().getListenPort()));
			}
			DatagramPacket confirm = new DatagramPacket(new byte[512], 512);
			peer.receive(confirm);
			assertTrue(new String(confirm.getData(), 0, confirm.getLength(), "UTF-8").contains("rid:r18\n"));
		}
	}

	/** The speaker: an AudioTrack that plays its 16-bit samples in real time (48 kHz) and counts them. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		static final AtomicInteger samples = new AtomicInteger();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			try {
				Thread.sleep(size / 48);
			} catch (InterruptedException e) {
				return 0;
			}
			samples.addAndGet(size);
			return size;
		}

		/** The samples played once the speaker is silent for a second. */
		static int settled() throws InterruptedException {
			for (int i = 0; i < 30; i++) {
				int before = samples.get();
				if (heard(1) == before) {
					return before;
				}
			}
			throw new AssertionError("the speaker plays on");
		}

		/** The samples played after the seconds (of real and of the main looper's time, a second a step). */
		static int heard(int seconds) throws InterruptedException {
			for (int i = 0; i < seconds; i++) {
				Thread.sleep(1000);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			return samples.get();
		}
	}

	/** Whether the view, or one inside it, shows the text. */
	static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
