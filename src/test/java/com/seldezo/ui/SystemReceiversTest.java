package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.AlarmManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppStorage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPowerManager;

import pttserver.Server;

/**
 * The system's broadcasts as the manifest and the service register them: start on boot, the
 * dialer's secret code, power-off and the service's ringer, alarm and network receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextService(String className) {
		ShadowApplication shadow = shadowOf(app);
		for (Intent i = shadow.getNextStartedService(); i != null; i = shadow.getNextStartedService()) {
			if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** Robolectric registers manifest filters by action only; the dialer's intent carries the scheme and host. */
	@Test
	public void dialerSecretCodeOpensTheAppOnlyForItsOwnCode() {
		DialerLaunchReceiver receiver = new DialerLaunchReceiver();
		receiver.onReceive(app, new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://12345")));
		assertNull(shadowOf(app).getNextStartedActivity());

		receiver.onReceive(app, new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://93556")));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void bootStartsTheServiceOnlyWithAutostartOn() throws Exception {
		assertTrue(SignedInApp.idleUntil(() -> SeldezoBaseApplication.getInstance().isReady()));
		IBinder binder = Robolectric.buildService(Svc.class).create().get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Svc.class), binder);
		nextService(Svc.class.getName());

		AppGlobals.getConfig().getAutostart().setValue(false);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(nextService(Svc.class.getName()));

		AppGlobals.getConfig().getAutostart().setValue(true);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = nextService(Svc.class.getName());
		assertNotNull(start);
		Robolectric.buildService(Svc.class, start).create().startCommand(0, 1);
		assertTrue(Svc.isRunning());
	}

	/** A boot that arrives while the app starts (as after a real boot) waits for the start, then starts the service for the auto-login. */
	@Test
	public void bootDuringTheStartStartsTheServiceOnceStarted() throws Exception {
		IBinder binder = Robolectric.buildService(Svc.class).get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Svc.class), binder);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(SeldezoBaseApplication.getInstance().isInitialized());
		assertTrue(SignedInApp.idleUntil(() -> nextService(Svc.class.getName()) != null));
		assertTrue(SeldezoBaseApplication.getInstance().isInitialized());
	}

	/**
	 * A restart of the app with alice's account saved and start on boot on (its files and preferences kept, its
	 * client made again as SeldezoClientHelper makes it): the boot starts the service, whose start signs her in again.
	 */
	@Test
	public void bootAfterARestartSignsTheSavedAccountIn() throws Exception {
		SignedInApp before = SignedInApp.signIn("alice");
		try {
			AppGlobals.getConfig().getAutostart().setValue(true);
			before.client.disconnect();
			ClientCore client = new ClientCore(AppGlobals.getConfig(), null);
			client.init(app);
			ClientCore.setInitialAccount(client);
			com.seldezo.platform.Environment.INSTANCE.setClient(client);

			IBinder binder = Robolectric.buildService(Svc.class).create().get().onBind(new Intent());
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Svc.class), binder);
			nextService(Svc.class.getName());
			broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			Robolectric.buildService(Svc.class, nextService(Svc.class.getName())).create().startCommand(0, 1);
			assertTrue(SignedInApp.idleUntil(() -> client.isSignedIn() && client.getConnectionState() == 2));
			assertEquals("alice", client.getAccount().getUsername());
		} finally {
			before.stop();
		}
	}

	@Test
	public void serviceFollowsTheRingerMode() throws Exception {
		assertTrue(SignedInApp.idleUntil(() -> SeldezoBaseApplication.getInstance().isReady()));
		Robolectric.buildService(Svc.class).create().startCommand(0, 1);
		assertEquals(1, Svc.state);

		app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		assertEquals(0, Svc.state);

		app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		assertEquals(1, Svc.state);
	}

	/** "Auto busy when silent" (on by default): a silent ringer makes the signed-in user busy, its return available. */
	@Test
	public void silentRingerMakesTheUserBusyUntilItRings() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try {
			Robolectric.buildService(Svc.class).create().startCommand(0, 1);
			app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
			broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
			assertEquals(3, signedIn.client.getStatus());

			app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
			assertEquals(2, signedIn.client.getStatus());
		} finally {
			signedIn.stop();
		}
	}

	@Test
	public void serviceWakeLockEndsWhenItsAlarmFires() throws Exception {
		assertTrue(SignedInApp.idleUntil(() -> SeldezoBaseApplication.getInstance().isReady()));
		Robolectric.buildService(Svc.class).create().startCommand(0, 1);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertEquals(app.getPackageName() + ":svc", shadowOf(lock).getTag());
		assertTrue(lock.isHeld());

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		long due = SystemClock.elapsedRealtime() + 10000L;
		ShadowAlarmManager.ScheduledAlarm stayAwake = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent target = shadowOf(alarm.operation).getSavedIntent();
			if (alarm.triggerAtTime == due && PowerManagerReceiver.class.getName().equals(target.getComponent().getClassName())) {
				stayAwake = alarm;
			}
		}
		assertNotNull(stayAwake);
		alarms.fireAlarm(stayAwake);
		for (int i = 0; i < 50 && lock.isHeld(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(lock.isHeld());
	}

	/**
	 * The network's loss drops the connection, which the main screen's strip shows; its return (a later broadcast)
	 * connects the session again.
	 */
	@Test
	public void lostNetworkDropsTheConnectionUntilItReturns() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try {
			Robolectric.buildService(Svc.class).create().startCommand(0, 1);
			assertEquals(2, signedIn.client.getConnectionState());
			View strip = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.message);
			assertFalse(strip.isShown());

			ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
			ShadowConnectivityManager network = shadowOf(connectivity);
			NetworkInfo wifi = connectivity.getActiveNetworkInfo();
			network.setActiveNetworkInfo(null);
			broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertEquals(0, signedIn.client.getConnectionState());
			assertFalse(signedIn.client.isConnectedToServer());
			assertTrue("strip shown", SignedInApp.idleUntil(strip::isShown));

			network.setActiveNetworkInfo(wifi);
			broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertTrue("connected again", SignedInApp.idleUntil(() -> signedIn.client.isConnectedToServer() && !strip.isShown()));
		} finally {
			signedIn.server.stop();
		}
	}

	/** The server gone (its sockets closed), the main screen's strip says that it can't be reached. */
	@Test
	public void lostServerShowsTheStrip() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		View strip = screen.findViewById(R.id.message);
		// The screen's first redraw (100 ms after its start) is done: the countdown's own event shows the strip, with its
		// Cancel, before the first try.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(strip.isShown());
		signedIn.server.stop();
		assertTrue("strip shown", SignedInApp.idleUntil(strip::isShown));
		assertEquals(AppGlobals.getNetworkFactory().getString("error_supernode_unavailable"),
				((TextView) screen.findViewById(R.id.message_name)).getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.message_info)).getText().toString().startsWith(AppGlobals.getNetworkFactory().getString("reconnecting_in")));
		View cancel = screen.findViewById(R.id.message_cancel);
		assertTrue(SignedInApp.shownIn(strip, R.id.message_cancel) && SignedInApp.shownIn(cancel, R.id.borderless_button_text));
		assertEquals(AppGlobals.getNetworkFactory().getString("button_cancel"), ((TextView) cancel.findViewById(R.id.borderless_button_text)).getText().toString());
		// The server away for 20 s, then back on its port: a later try of the countdown signs the session in again.
		long away = SystemClock.elapsedRealtime() + 20000;
		SignedInApp.idleUntil(() -> SystemClock.elapsedRealtime() > away);
		assertFalse(signedIn.client.isOnline());
		Server again = SignedInApp.server();
		again.start(signedIn.port);
		try {
			assertTrue("online again", SignedInApp.idleUntil(() -> signedIn.client.isOnline() && signedIn.client.isConnectedToServer() && !strip.isShown()));
		} finally {
			again.stop();
		}
	}

	@Test
	public void offlineDuringTheCountdownStaysOffline() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The screen's service check (10 s on, no service runs here) passes while signed in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		signedIn.server.stop();
		assertTrue("countdown", SignedInApp.idleUntil(signedIn.client::isReconnecting));
		// Offline picked in the status menu during the reconnect's countdown: the server back, its end signs nothing in.
		ListView statuses = StatusSignOutTest.statusMenu(screen);
		statuses.performItemClick(statuses.getAdapter().getView(3, null, statuses), 3, 3);
		assertTrue("offline", SignedInApp.idleUntil(() -> !signedIn.client.isSignedIn()));
		Server again = SignedInApp.server();
		again.start(signedIn.port);
		try {
			long end = SystemClock.elapsedRealtime() + 10000;
			SignedInApp.idleUntil(() -> signedIn.client.isSignedIn() || SystemClock.elapsedRealtime() > end);
			assertFalse("signed in again", signedIn.client.isSignedIn());
			// The strip's Sign in, with its word, signs in.
			View signIn = screen.findViewById(R.id.message_signin);
			assertTrue(SignedInApp.shownIn(screen.findViewById(R.id.message), R.id.message_signin));
			assertEquals(AppGlobals.getNetworkFactory().getString("login_sign_in"), ((TextView) signIn.findViewById(R.id.borderless_button_text)).getText().toString());
			signIn.performClick();
			assertTrue("signed in", SignedInApp.idleUntil(() -> signedIn.client.isOnline() && signedIn.client.isConnectedToServer()));
		} finally {
			again.stop();
		}
	}

	@Test
	public void powerOffSavesTheAccountSettingsAtOnce() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try {
			String key = BaseAccount.settingsKey("alice", signedIn.client.getAccount().getNetworkUrl());
			AppGlobals.getCurrentAccount().putString("power_test", "kept");
			String before = ((AppStorage) AppStorage.getInstance()).getOptionalString(key);
			assertFalse(before != null && before.contains("power_test"));

			broadcast(new Intent(Intent.ACTION_SHUTDOWN));
			String after = ((AppStorage) AppStorage.getInstance()).getOptionalString(key);
			assertNotNull(after);
			assertTrue(after, after.contains("\"power_test\":\"kept\""));
		} finally {
			signedIn.server.stop();
		}
	}
}
