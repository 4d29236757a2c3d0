package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.lanrinex.pocid.R;

import app.roster.User;

import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.audio.ToneAudio;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pttserver.PeerClient;

/**
 * Push wake-up through the app's Firebase messaging service (token, alert while signed out, voice push that
 * starts the service), and the notifications' actions as the system hands them back to the app's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndNotificationsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void refreshedPushTokenIsKeptForThePushSession() throws Exception {
		assertTrue(SignedInApp.idleUntil(() -> SeldezoBaseApplication.getInstance().isReady()));
		FirebaseCloudMessagingService service = Robolectric.buildService(FirebaseCloudMessagingService.class).create().get();
		service.onNewToken("token-2");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("token-2", AppGlobals.getConfig().getFcmToken().getValue());
	}

	/** The status notification's button toggles busy and available, and the notification says which. */
	@Test
	public void tappingTheStatusNotificationTogglesBusy() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try {
			Robolectric.buildService(Svc.class).create().startCommand(0, 1);
			assertTrue(SignedInApp.idleUntil(() -> texts(shown()).contains(AppGlobals.getNetworkFactory().getString("status_available"))));

			shown().findViewById(R.id.statusButton).performClick();
			assertTrue("busy", SignedInApp.idleUntil(() -> signedIn.client.getStatus() == 3
					&& texts(shown()).contains(AppGlobals.getNetworkFactory().getString("status_busy"))));
			shown().findViewById(R.id.statusButton).performClick();
			assertTrue("available", SignedInApp.idleUntil(() -> signedIn.client.getStatus() == 2
					&& texts(shown()).contains(AppGlobals.getNetworkFactory().getString("status_available"))));
		} finally {
			signedIn.server.stop();
		}
	}

	/** The status notification's view as the system shows it. */
	private View shown() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).contentView.apply(app, new FrameLayout(app));
	}

	private static String texts(View view) {
		StringBuilder shown = new StringBuilder();
		AddressBookImportTest.texts(view, shown);
		return shown.toString();
	}

	@Test
	public void pushWhileSignedOutShowsAnAlertThatOpensTheApp() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try {
			signedIn.client.signOut();
			assertTrue(SignedInApp.idleUntil(() -> !signedIn.client.hasAccount())); // signed out, no account current
			com.seldezo.client.core.ClientCore.setInitialAccount(signedIn.client); // as the app's next start: her stored account, not signed in
			AppGlobals.getConfig().getEnablePush().setValue(true);

			FirebaseCloudMessagingService service = Robolectric.buildService(FirebaseCloudMessagingService.class).create().get();
			service.onMessageReceived(new RemoteMessage.Builder("fcm").addData("type", "a").addData("username", "bob")
					.addData("message", "come in").addData("id", "7").build());
			shadowOf(Looper.getMainLooper()).idle();
			Notification alert = null; // a message notification (it has a dismiss intent; the status one has none)
			for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
				if (n.deleteIntent != null) {
					alert = n;
				}
			}
			assertNotNull(alert);

			alert.contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertNotNull(opened);
			assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

			// A channel's alert without a sender shows an alert of the channel.
			service.onMessageReceived(new RemoteMessage.Builder("fcm").addData("type", "c").addData("channel", "ops")
					.addData("message", "all in").addData("id", "9").build());
			shadowOf(Looper.getMainLooper()).idle();
			boolean channelAlert = false;
			for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
				channelAlert |= n.deleteIntent != null && "ops".equals(n.extras.getString(Notification.EXTRA_TITLE));
			}
			assertTrue("channel alert", channelAlert);
		} finally {
			signedIn.server.stop();
		}
	}

	/** A voice push while signed out (start on push on) starts the service, whose start signs the account in again. */
	@Test
	public void voicePushWhileSignedOutSignsIn() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try {
			signedIn.client.signOut();
			assertTrue(SignedInApp.idleUntil(() -> !signedIn.client.hasAccount())); // signed out, no account current
			com.seldezo.client.core.ClientCore.setInitialAccount(signedIn.client); // as the app's next start: her stored account, not signed in
			AppGlobals.getConfig().getStartOnAudioPush().setValue(true);
			IBinder binder = Robolectric.buildService(Svc.class).create().get().onBind(new Intent());
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Svc.class), binder);
			while (shadowOf(app).getNextStartedService() != null) {
				// earlier starts
			}

			FirebaseCloudMessagingService service = Robolectric.buildService(FirebaseCloudMessagingService.class).create().get();
			service.onMessageReceived(new RemoteMessage.Builder("fcm").addData("username", "bob").addData("id", "8").build());
			shadowOf(Looper.getMainLooper()).idle();
			Intent start = shadowOf(app).getNextStartedService();
			assertNotNull(start);
			assertEquals(Svc.class.getName(), start.getComponent().getClassName());
			Robolectric.buildService(Svc.class, start).create().startCommand(0, 2);
			assertTrue("signed in", SignedInApp.idleUntil(signedIn.client::isSignedIn));
		} finally {
			signedIn.server.stop();
		}
	}

	/**
	 * The status notification's talk-screen button selects its contact and opens the talk screen; its PTT button talks
	 * to it, and the own message posts no notification.
	 */
	@Test
	public void statusNotificationButtonsOpenTheTalkScreenAndTalk() throws Exception {
		ToneAudio.microphone(true);
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(signedIn.server.getPort(), "bob", "bob-pw")) {
			User contact = (User) signedIn.client.getContacts().addContact(new User("bob"));
			bob.subscribe();
			bob.ask("{\"command\":\"status_update\",\"status\":\"online\",\"codec\":[\"amr\",\"opus\"]}");
			assertTrue(SignedInApp.idleUntil(contact::isAvailable));
			signedIn.client.setSelectedContact(contact, null, null);
			Robolectric.buildService(Svc.class).create().startCommand(0, 1);
			assertTrue("expanded", SignedInApp.idleUntil(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).bigContentView != null));
			Notification status = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
			View shown = status.bigContentView.apply(app, new FrameLayout(app));
			shadowOf(app).clearNextStartedActivities();
			signedIn.client.setSelectedContact(null, null, null);

			shown.findViewById(R.id.openTalkScreenButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
			assertTrue(contact.isSameContact(signedIn.client.getSelectedContact()));

			shown.findViewById(R.id.pttButton).performClick();
			assertTrue("talking", SignedInApp.idleUntil(() -> signedIn.client.getAudio().getOutgoingMessage() != null));
			assertNotNull("bob hears it", bob.pushed("message", new ArrayList<>()));
			shown.findViewById(R.id.pttButton).performClick();
			assertTrue("ended", SignedInApp.idleUntil(() -> signedIn.client.getAudio().getOutgoingMessage() == null));
			// The own message is bob's last in the recents, and posts no message notification (one with a dismiss intent).
			assertNotNull(signedIn.client.getMessages().getLastItem(contact));
			boolean[] done = new boolean[1];
			signedIn.client.runWhenReady(() -> done[0] = true);
			assertTrue(SignedInApp.idleUntil(() -> done[0]));
			shadowOf(Looper.getMainLooper()).idle();
			for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
				assertNull(n.extras.getString(Notification.EXTRA_TITLE), n.deleteIntent);
			}
		} finally {
			signedIn.server.stop();
		}
	}

	/** bob's call alert posts a message notification: tapping it opens the main screen on bob, dismissing it takes it away. */
	@Test
	public void alertNotificationOpensTheHistoryAndIsDismissed() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(signedIn.server.getPort(), "bob", "bob-pw")) {
			User bob_ = (User) signedIn.client.getContacts().addContact(new User("bob"));
			bob.subscribe();
			bob.ask("{\"command\":\"status_update\",\"status\":\"online\"}");
			assertTrue(SignedInApp.idleUntil(bob_::isAvailable));
			bob.ask("{\"command\":\"alert\",\"to\":\"alice\",\"message\":\"call me\",\"uid\":\"a9\",\"id\":5,\"sts\":1}");
			NotificationManager manager = app.getSystemService(NotificationManager.class);
			Notification[] alert = new Notification[1];
			assertTrue("posted", SignedInApp.idleUntil(() -> {
				for (Notification n : shadowOf(manager).getAllNotifications()) {
					if (n.deleteIntent != null) alert[0] = n;
				}
				return alert[0] != null;
			}));
			shadowOf(app).clearNextStartedActivities();

			alert[0].contentIntent.send();
			Intent[] opened = new Intent[1];
			assertTrue("opened", SignedInApp.idleUntil(() -> {
				for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && opened[0] == null; i = shadowOf(app).getNextStartedActivity()) {
					opened[0] = i.hasExtra("com.seldezo.name") ? i : null;
				}
				return opened[0] != null;
			}));
			assertEquals(MainActivity.class.getName(), opened[0].getComponent().getClassName());
			assertEquals("bob", opened[0].getStringExtra("com.seldezo.name"));
			assertTrue(opened[0].getBooleanExtra("com.seldezo.openHistoryScreen", false));

			int before = shadowOf(manager).size();
			alert[0].deleteIntent.send();
			assertTrue("dismissed", SignedInApp.idleUntil(() -> shadowOf(manager).size() == before - 1));

			// The main screen opened from it selects bob (online: a contact that isn't connected isn't kept selected).
			shadowOf(app).clearNextStartedActivities();
			ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, opened[0]).setup();
			assertTrue("bob selected", SignedInApp.idleUntil(() -> bob_.isSameContact(signedIn.client.getSelectedContact())));
			// and his history page opens: the main screen, not yet started, is brought to front with his history's id.
			Intent history = null;
			for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && history == null; i = shadowOf(app).getNextStartedActivity()) {
				history = i.hasExtra("com.seldezo.id") ? i : null;
			}
			assertTrue(history.getBooleanExtra("com.seldezo.openHistoryScreen", false));
			screen.newIntent(history);
			assertTrue("history open", SignedInApp.idleUntil(() -> screen.get().isHistoryOpenFor(bob_)));
		} finally {
			signedIn.server.stop();
		}
	}

	/** bob's emergency on ops posts a notification of the channel that says he started it; tapping it selects ops. */
	@Test
	public void emergencyNotificationOpensTheChannel() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(signedIn.server.getPort(), "bob", "bob-pw")) {
			EmergencyTest.emergencyChannel(signedIn.client);
			bob.ask("{\"command\":\"emergency_start\",\"channel\":\"ops\",\"emergency_id\":\"e7\"}");
			NotificationManager manager = app.getSystemService(NotificationManager.class);
			Notification[] shown = new Notification[1];
			assertTrue("posted", SignedInApp.idleUntil(() -> {
				for (Notification n : shadowOf(manager).getAllNotifications()) {
					if (n.deleteIntent != null) shown[0] = n;
				}
				return shown[0] != null;
			}));
			assertEquals("ops", shown[0].extras.getString(Notification.EXTRA_TITLE));
			assertEquals(AppGlobals.getNetworkFactory().getString("notification_emergency_initiated").replace("%user%", "bob"),
					String.valueOf(shown[0].extras.getCharSequence(Notification.EXTRA_TEXT)));
			signedIn.client.setSelectedContact(null, null, null);
			shadowOf(app).clearNextStartedActivities();

			shown[0].contentIntent.send();
			Intent[] opened = new Intent[1];
			assertTrue("opened", SignedInApp.idleUntil(() -> {
				for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && opened[0] == null; i = shadowOf(app).getNextStartedActivity()) {
					opened[0] = i.hasExtra("com.seldezo.name") ? i : null;
				}
				return opened[0] != null;
			}));
			Robolectric.buildActivity(MainActivity.class, opened[0]).setup();
			assertTrue("ops selected", SignedInApp.idleUntil(() -> signedIn.client.getContacts().findChannel("ops").isSameContact(signedIn.client.getSelectedContact())));
		} finally {
			signedIn.server.stop();
		}
	}
}
