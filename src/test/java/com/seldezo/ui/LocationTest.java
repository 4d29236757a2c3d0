package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.chat.item.ChatItem;
import app.roster.AdhocConversation;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.User;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.AdhocController;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PeerClient;

/** A location sent from a contact's talk page reaches the other member; a received one opens on the map screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/** "Send my location" on a group's talk page: the device's fix goes to bob as send_location. */
	@Test
	public void locationFromTheContactMenuReachesThePeer() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			app.client.getAdhocOperations().createAdhoc(new AdhocController.AdhocEvents() {
				@Override public void onReady() { }
				@Override public void onReset() { }
			}, new String[] {"bob"}, null);
			AdhocConversation[] group = new AdhocConversation[1];
			assertTrue("group online", SignedInApp.idleUntil(() -> {
				for (Object c : app.client.getContacts().snapshot()) {
					if (c instanceof AdhocConversation) group[0] = (AdhocConversation) c;
				}
				return group[0] != null && group[0].getStatus() == 2;
			}));
			assertEquals(group[0].getName(), sendLocation(group[0], bob).get("to"));
		} finally {
			app.stop();
		}
	}

	/** A user whose status allows locations (bob) gets one from his talk page. */
	@Test
	public void locationReachesAUserThatAllowsIt() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.publishKey();
			assertEquals("bob", sendLocation(app.onlineUser("bob"), bob).get("to"));
		} finally {
			app.stop();
		}
	}

	/** The screen recreated on rotation while it waits for the fix still sends it. */
	@Test
	public void locationIsSentAfterTheScreenRotates() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.publishKey();
			assertEquals("bob", sendLocation(app.onlineUser("bob"), bob, true).get("to"));
		} finally {
			app.stop();
		}
	}

	/** A channel whose status allows locations (ops) gets one from its talk page. */
	@Test
	public void locationReachesAChannelThatAllowsIt() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"ops\"}");
			ChannelWithSettings ops = app.connectedChannel("ops");
			assertEquals("ops", sendLocation(ops, bob).get("to"));
		} finally {
			app.stop();
		}
	}

	/**
	 * "Send my location" in the actions menu of the contact's talk page opens the send screen; once confirmed, the
	 * device's fix goes to the contact as send_location, which the peer gets.
	 */
	private static Map<String, Object> sendLocation(Contact contact, PeerClient peer) throws Exception {
		return sendLocation(contact, peer, false);
	}

	/** As above; when rotate is set, the send screen is recreated (as on rotation) while it waits for the fix. */
	private static Map<String, Object> sendLocation(Contact contact, PeerClient peer, boolean rotate) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		main.openContact(contact, null, null, DetailsView.ContactMenuMode.NORMAL);
		assertTrue("talk page", SignedInApp.idleUntil(() -> main.findViewById(R.id.details_button_actions).isShown()
				&& ContactNames.getNameOrDefault(contact).equals(String.valueOf(main.getTitle()))));
		main.findViewById(R.id.details_button_actions).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.details_menu_send_location).performClick();
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SendLocationActivity.class.getName(), send.getComponent().getClassName());
		Dialog before = ShadowDialog.getLatestDialog();
		ActivityController<SendLocationActivity> screen = Robolectric.buildActivity(SendLocationActivity.class, send).setup();
		assertTrue("confirm", SignedInApp.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		if (rotate) {
			shadowOf(Looper.getMainLooper()).idle();
			screen.recreate();
			shadowOf(Looper.getMainLooper()).idle();
		}
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.4);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		Map<String, Object> received = SignedInApp.pushed(peer, "send_location");
		assertEquals(52.5, ((Number) received.get("latitude")).doubleValue(), 1e-6);
		return received;
	}

	/**
	 * bob's location reaches alice's history, whose row shows its place; opened with no map app installed, it shows on
	 * the app's own map screen.
	 */
	@Test
	public void receivedLocationOpensOnTheMapScreen() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			User contact = (User) app.client.getContacts().addContact(new User("bob"));
			bob.ask("{\"command\":\"send_location\",\"to\":\"alice\",\"latitude\":52.5,\"longitude\":13.4,\"acc\":10,\"rgl\":\"Alexanderplatz\","
					+ "\"author_full_name\":\"Bob Jones\",\"uid\":\"l9\",\"id\":7,\"sts\":1}");
			assertTrue("received", SignedInApp.idleUntil(() -> app.client.getHistory().findUserLocation("bob", "l9", true) != null));
			String id = app.client.getHistory().findUserLocation("bob", "l9", true).getId();
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			main.newIntent(MainActivity.createHistoryIntent(contact.getId()));
			ListView history = main.get().findViewById(R.id.details_history_list);
			assertTrue("history row", SignedInApp.idleUntil(() -> ContactListsTest.shown(history).contains("Alexanderplatz")));

			Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
			ListViews.pickMap(screen, contact, id, null, true);
			Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			PickMapActivity chooser = Robolectric.buildActivity(PickMapActivity.class, pick).setup().get();
			Intent[] map = new Intent[1];
			assertTrue("map screen", SignedInApp.idleUntil(() -> (map[0] = shadowOf(chooser).getNextStartedActivity()) != null));
			assertEquals(LocationActivity.class.getName(), map[0].getComponent().getClassName());
			assertEquals(id, map[0].getStringExtra("historyId"));
			LocationActivity shown = Robolectric.buildActivity(LocationActivity.class, map[0]).setup().get();
			assertFalse("shown", shown.isFinishing());
			assertEquals("bob", String.valueOf(shown.getTitle()));

			// A recents location with no history id opens on the map screen from its own place.
			ChatItem recent = new ChatItem(512, contact.getId(), System.currentTimeMillis(), true, null, 0, "bob", "Bob Jones", null);
			recent.setLatitude(52.5);
			recent.setLongitude(13.4);
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
			ListViews.pickMap(screen, contact, null, recent, true);
			PickMapActivity fromRecents = Robolectric.buildActivity(PickMapActivity.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
			Intent recentMap = shadowOf(fromRecents).getNextStartedActivity();
			assertEquals(LocationActivity.class.getName(), recentMap == null ? null : recentMap.getComponent().getClassName());
		} finally {
			app.stop();
		}
	}
}
