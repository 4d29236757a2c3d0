package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.roster.AdhocConversation;
import app.roster.User;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.AdhocController;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PeerClient;

/** J25: a location sent from a contact's menu reaches the other member; a received one opens on the map screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/**
	 * "Send location" on a group's menu opens the send screen; once confirmed, the device's fix goes to bob as send_location.
	 * (A group: a user allows locations only with the contact flag 8, which no status field sets.)
	 */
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
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
			LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
			shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

			main.onContactMenuItem(group[0], R.id.menu_send_location, null, null);
			Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(SendLocationActivity.class.getName(), send.getComponent().getClassName());
			Robolectric.buildActivity(SendLocationActivity.class, send).setup();
			assertTrue("confirm", SignedInApp.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(52.5);
			fix.setLongitude(13.4);
			fix.setAccuracy(10);
			fix.setTime(System.currentTimeMillis());
			shadowOf(locations).simulateLocation(fix);

			CompletableFuture<Map<String, Object>> received = CompletableFuture.supplyAsync(() -> {
				try {
					return bob.pushed("send_location", new ArrayList<>());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			assertTrue("received", SignedInApp.idleUntil(received::isDone));
			assertEquals(group[0].getName(), received.get().get("to"));
			assertEquals(52.5, ((Number) received.get().get("latitude")).doubleValue(), 1e-6);
		} finally {
			app.stop();
		}
	}

	/** bob's location reaches alice's history; opened with no map app installed, it shows on the app's own map screen. */
	@Test
	public void receivedLocationOpensOnTheMapScreen() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			User contact = (User) app.client.getContacts().addContact(new User("bob"));
			bob.ask("{\"command\":\"send_location\",\"to\":\"alice\",\"latitude\":52.5,\"longitude\":13.4,\"acc\":10,\"uid\":\"l9\",\"id\":7,\"sts\":1}");
			assertTrue("received", SignedInApp.idleUntil(() -> app.client.getHistory().findUserLocation("bob", "l9", true) != null));
			String id = app.client.getHistory().findUserLocation("bob", "l9", true).getId();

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
		} finally {
			app.stop();
		}
	}
}
