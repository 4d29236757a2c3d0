package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.history.HistoryManager;
import app.roster.ChannelWithSettings;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.MessageManager;
import com.seldezo.client.core.emergency.ButtonSource;
import com.seldezo.client.core.emergency.EmergencyManager;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.audio.ToneAudio;
import com.seldezo.platform.history.SqliteHistoryIndex;
import com.seldezo.pttbuttons.ButtonSourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PeerClient;

/** Emergency mode on the channel "ops" (the emergency channel setting), started and ended by alice or by bob, its voice message ended at its limit, reset at sign-out or when the channel disconnects. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {
	private ActivityController<MainActivity> screen;

	/** The main screen; it is closed after the test, so that a later test's start reaches none of its pages. */
	private MainActivity mainScreen() {
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		return screen.get();
	}

	@After
	public void closeMainScreen() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
	}

	/** The emergency button's press (EmergencyTouchListener) with the main screen shown: the send-alert screen counting down. */
	private static SendEmergencyAlertActivity countdown(EmergencyManager emergency) throws InterruptedException {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		emergency.onHardwarePress(ButtonSource.SCREEN);
		Intent[] countdown = new Intent[1];
		assertTrue("countdown screen", SignedInApp.idleUntil(() -> (countdown[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
		assertEquals(SendEmergencyAlertActivity.class.getName(), countdown[0].getComponent().getClassName());
		return Robolectric.buildActivity(SendEmergencyAlertActivity.class, countdown[0]).setup().get();
	}

	/** Signed in and connected, alice has the channel ops online and set as the emergency channel. */
	static void emergencyChannel(ClientCore client) throws Exception {
		assertTrue(SignedInApp.idleUntil(client::isConnectedToServer));
		AppGlobals.getConfig().getEmergencyButtonChannelName().setValue("ops");
		ChannelWithSettings ops = client.addChannel("ops", "", false, true, null);
		assertTrue(SignedInApp.idleUntil(() -> ops.getStatus() == 2));
	}

	/** The emergency's row as the account's SQLite history gives it back when opened again. */
	private static boolean stored(ClientCore client, String id) {
		HistoryManager reopened = new HistoryManager(client.getAccount().getUsername(), client.getAccount().getServerName(), new SqliteHistoryIndex());
		reopened.load();
		try {
			return reopened.findEmergencyItem(-1, id) != null;
		} finally {
			reopened.stop();
		}
	}

	private static List<?> emergencies(PeerClient peer) {
		try {
			return (List<?>) peer.ask("{\"command\":\"get_emergencies\",\"channel\":\"ops\"}").get("emergencies");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A press counts down on the send-alert screen; "send" starts the emergency on the server, in history and for bob,
	 * and the talk page of ops shows it; its exit button opens the exit screen, which ends it.
	 */
	@Test
	public void ownEmergencyStartsAndEnds() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			emergencyChannel(app.client);
			EmergencyManager emergency = app.client.getEmergency();
			MainActivity main = mainScreen();
			// "send" starts the emergency.
			countdown(emergency);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue("active", SignedInApp.idleUntil(emergency::isActive));
			assertTrue("talk screen of ops", SignedInApp.idleUntil(() -> emergency.getConnectedContact().isSameContact(app.client.getSelectedContact())));
			assertTrue("on the server", SignedInApp.idleUntil(() -> !emergencies(bob).isEmpty()));
			String id = (String) ((Map<?, ?>) emergencies(bob).get(0)).get("emergency_id");
			assertEquals("alice", ((Map<?, ?>) emergencies(bob).get(0)).get("author"));
			// bob, a member online, hears of it (after listing it on the server).
			assertEquals(id, bob.pushed("emergency_start", new ArrayList<>()).get("emergency_id"));
			assertTrue("history", SignedInApp.idleUntil(() -> stored(app.client, id)));

			// The talk page's exit button asks to confirm the exit; confirming ends the emergency.
			View exitButton = main.findViewById(R.id.details_exit_emergency_button);
			assertTrue("exit button", SignedInApp.idleUntil(() -> exitButton.isShown() && main.findViewById(R.id.details_sending_emergency_text).isShown()));
			exitButton.performClick();
			Intent exit = shadowOf(main).getNextStartedActivity();
			Robolectric.buildActivity(ConfirmEmergencyExitActivity.class, exit).setup();
			ShadowDialog.getLatestDialog().findViewById(R.id.exitButton).performClick();
			assertFalse("ended", emergency.isActive());
			assertTrue("ended on the server", SignedInApp.idleUntil(() -> emergencies(bob).isEmpty()));
		} finally {
			app.stop();
		}
	}

	/** An emergency on ops disconnected connects it first (bob sees alice come back), and starts on the server. */
	@Test
	public void emergencyConnectsItsChannel() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			emergencyChannel(app.client);
			EmergencyManager emergency = app.client.getEmergency();
			mainScreen().onContactMenuItem(emergency.getConnectedContact(), R.id.menu_disconnect_channel, null, null);
			assertTrue(SignedInApp.idleUntil(() -> emergency.getConnectedContact().getStatus() == 0 && !ContactActionsTest.call(() -> ContactActionsTest.connected(bob, "alice"))));
			countdown(emergency);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue("connected", SignedInApp.idleUntil(() -> ContactActionsTest.call(() -> ContactActionsTest.connected(bob, "alice"))));
			assertTrue("on the server", SignedInApp.idleUntil(() -> !emergencies(bob).isEmpty()));
		} finally {
			app.stop();
		}
	}

	/** Cancel on the countdown screen cancels the countdown: no emergency starts when it would have run out. */
	@Test
	public void countdownCancelled() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			emergencyChannel(app.client);
			EmergencyManager emergency = app.client.getEmergency();
			mainScreen();
			SendEmergencyAlertActivity alert = countdown(emergency);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertTrue("countdown over", SignedInApp.idleUntil(() -> !emergency.isCountdownActive()));
			assertFalse("no emergency", emergency.isActive());
			assertTrue(alert.isFinishing());
		} finally {
			app.stop();
		}
	}

	/** bob's emergency on ops reaches alice's emergency list and history; his end removes it for good. */
	@Test
	public void peerEmergencyIsReceivedAndEnded() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			emergencyChannel(app.client);
			EmergencyManager emergency = app.client.getEmergency();
			bob.ask("{\"command\":\"emergency_start\",\"channel\":\"ops\",\"emergency_id\":\"e7\"}");
			assertTrue("received", SignedInApp.idleUntil(() -> emergency.getReceivedEmergencies().size() == 1));
			assertEquals("bob", emergency.getReceivedEmergencies().get(0).getChannelUser().getName());
			assertTrue("history", SignedInApp.idleUntil(() -> stored(app.client, "e7")));

			bob.ask("{\"command\":\"emergency_end\",\"channel\":\"ops\",\"emergency_id\":\"e7\"}");
			assertTrue("ended", SignedInApp.idleUntil(() -> emergency.getReceivedEmergencies().isEmpty()));
			// An ended emergency's late start is ignored; a new one is taken.
			bob.ask("{\"command\":\"emergency_start\",\"channel\":\"ops\",\"emergency_id\":\"e7\"}");
			bob.ask("{\"command\":\"emergency_start\",\"channel\":\"ops\",\"emergency_id\":\"e8\"}");
			assertTrue(SignedInApp.idleUntil(() -> !emergency.getReceivedEmergencies().isEmpty()));
			assertEquals("e8", emergency.getReceivedEmergencies().get(0).getEmergencyId());
		} finally {
			app.stop();
		}
	}

	/** The emergency's voice message on ops (bob, whose client plays amr and opus, is on it) ends by itself at its 10 s limit; the emergency stays on. */
	@Test
	public void emergencyVoiceMessageEndsAtItsLimit() throws Exception {
		ToneAudio.microphone(true);
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.ask("{\"command\":\"status_update\",\"status\":\"online\",\"codec\":[\"amr\",\"opus\"]}");
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"ops\"}");
			emergencyChannel(app.client);
			EmergencyManager emergency = app.client.getEmergency();
			MessageManager talk = app.client.getAudio();
			emergency.onHardwarePress(ButtonSource.SCREEN);
			assertTrue("emergency voice", SignedInApp.idleUntil(() -> talk.getOutgoingMessage() != null
					&& talk.getOutgoingMessage().getMode() == ButtonSourceType.Emergency));
			long started = SystemClock.uptimeMillis();
			assertTrue("ended", SignedInApp.idleUntil(() -> talk.getOutgoingMessage() == null));
			long ms = SystemClock.uptimeMillis() - started;
			assertTrue("after " + ms + " ms", ms >= 9000 && ms <= 13000);
			assertTrue("emergency still on", emergency.isActive());
		} finally {
			app.stop();
		}
	}

	/** alice's own emergency active on ops, and bob's emergency there received. */
	private static EmergencyManager bothEmergencies(SignedInApp app, PeerClient bob) throws Exception {
		emergencyChannel(app.client);
		EmergencyManager emergency = app.client.getEmergency();
		bob.ask("{\"command\":\"emergency_start\",\"channel\":\"ops\",\"emergency_id\":\"e7\"}");
		assertTrue("received", SignedInApp.idleUntil(() -> emergency.getReceivedEmergencies().size() == 1));
		emergency.onHardwarePress(ButtonSource.SCREEN);
		assertTrue("active", SignedInApp.idleUntil(emergency::isActive));
		return emergency;
	}

	/** Signing out ends the own emergency and drops the received ones (the client's sign-out event reaches the emergency manager). */
	@Test
	public void signOutResetsEmergencies() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			EmergencyManager emergency = bothEmergencies(app, bob);
			app.client.signOut();
			assertTrue(SignedInApp.idleUntil(() -> !app.client.isSignedIn()));
			assertTrue("ended", SignedInApp.idleUntil(() -> !emergency.isActive()));
			assertTrue("received dropped", emergency.getReceivedEmergencies().isEmpty());
			assertFalse(emergency.isBusy());
		} finally {
			app.stop();
		}
	}

	/** Disconnecting the emergency channel (its status change) ends the emergencies on it. */
	@Test
	public void channelDisconnectResetsEmergencies() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			EmergencyManager emergency = bothEmergencies(app, bob);
			mainScreen().onContactMenuItem(emergency.getConnectedContact(), R.id.menu_disconnect_channel, null, null);
			assertTrue("ended", SignedInApp.idleUntil(() -> !emergency.isActive()));
			assertTrue("received dropped", emergency.getReceivedEmergencies().isEmpty());
		} finally {
			app.stop();
		}
	}
}
