package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import com.seldezo.platform.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push wake-up (J32) through the app's Firebase messaging service (token, alert while signed out, voice push that
 * starts the service), and the notifications' actions (J31) as the system hands them back to the app's receiver.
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

	@Test
	public void tappingTheStatusNotificationTogglesBusy() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try {
			Robolectric.buildService(Svc.class).create().startCommand(0, 1);
			Notification status = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
			assertNotNull(status);
			assertEquals(2, signedIn.client.getConnectionState());

			View shown = status.contentView.apply(app, new FrameLayout(app));
			shown.findViewById(R.id.statusButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(3, signedIn.client.getStatus());
		} finally {
			signedIn.server.stop();
		}
	}

	@Test
	public void pushWhileSignedOutShowsAnAlertThatOpensTheApp() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try {
			signedIn.client.signOut();
			assertTrue(SignedInApp.idleUntil(() -> !signedIn.client.isSignedIn()));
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
		} finally {
			signedIn.server.stop();
		}
	}

	@Test
	public void voicePushWhileSignedOutStartsTheService() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try {
			signedIn.client.signOut();
			assertTrue(SignedInApp.idleUntil(() -> !signedIn.client.isSignedIn()));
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
		} finally {
			signedIn.server.stop();
		}
	}
}
