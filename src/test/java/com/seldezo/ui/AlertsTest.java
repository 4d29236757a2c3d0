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
import android.net.Uri;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.history.HistoryManager;
import app.history.ImageMessage;
import app.history.MessageItem;
import app.roster.ChannelWithSettings;
import app.roster.User;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.camera.CameraPreviewActivity;
import com.seldezo.ui.locationtracking.LocationTrackingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowApplication;

import pttserver.PeerClient;

/**
 * Call alerts, as alice signed in to the stub server: to a user from the contact menu and to a channel from
 * the alert screen. In a class of their own: their alert sounds and timers outlive a test, into the next test's app.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	private SignedInApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	/** The contact menu's call alert reaches bob as alice's alert and is kept in her history as sent. */
	@Test
	public void callAlertFromContactMenuReachesPeer() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			app.client.getContacts().addContact(new User("bob"));
			bob.subscribe();
			bob.ask("{\"command\":\"status_update\",\"status\":\"online\"}");
			assertTrue(SignedInApp.idleUntil(() -> app.client.getContacts().getByName("bob").isAvailable()));
			MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(screen.onContactMenuItem(app.client.getContacts().getByName("bob"), R.id.menu_send_alert, null, null));
			Map<String, Object> pushed = bob.pushed("alert", new ArrayList<>());
			assertEquals("alice", bob.from);
			// Kept in alice's history under the id the alert named, marked sent.
			User to = new User("bob");
			assertTrue(SignedInApp.idleUntil(() -> app.client.getHistory().loadPage(to, 0, 10, -1, null).getSource().size() == 1
					&& ((MessageItem) app.client.getHistory().loadPage(to, 0, 10, -1, null).getSource().get(0)).getStatus() == 2));
			assertEquals(pushed.get("uid"), ((MessageItem) app.client.getHistory().loadPage(to, 0, 10, -1, null).getSource().get(0)).getId());
			String sent = AppGlobals.getNetworkFactory().getString("toast_alert_sent");
			ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
			assertTrue(SignedInApp.idleUntil(() -> host.getLatestPopupWindow() != null && host.getLatestPopupWindow().isShowing()
					&& MessagesTest.shows(host.getLatestPopupWindow().getContentView(), sent)));
		}
	}

	/** A channel alert typed on the alert screen (opened from the channel's menu) reaches the connected members. */
	@Test
	public void channelAlertFromAlertScreenReachesMembers() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			ChannelWithSettings ops = app.client.addChannel("ops", "", false, true, null);
			assertTrue(SignedInApp.idleUntil(() -> ops.getStatus() == 2));
			bob.subscribe();
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"ops\"}");
			MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(screen.onContactMenuItem(ops, R.id.menu_send_alert, null, null));
			Intent open = shadowOf(screen).getNextStartedActivity();
			SendAlertActivity alert = Robolectric.buildActivity(SendAlertActivity.class, open).setup().get();
			((EditText) alert.findViewById(R.id.data)).setText("meet at gate \uD83D\uDEA8");
			assertTrue(shadowOf(alert).clickMenuItem(R.id.menu_send));
			Map<String, Object> pushed = bob.pushed("channel_alert", new ArrayList<>());
			assertEquals("ops", pushed.get("to"));
			assertEquals("meet at gate \uD83D\uDEA8", pushed.get("message"));
			// Sent: the screen closes.
			assertTrue(SignedInApp.idleUntil(alert::isFinishing));
		}
	}
}
