package com.seldezo.ui.lcd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SublcdManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.roster.User;

import com.seldezo.platform.audio.ToneAudio;
import com.seldezo.ui.AddPttButtonActivity;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import pttserver.PeerClient;

/**
 * A PTT key talks to the user that the LCD's keys stepped to. The key router keeps the client of the first app
 * started in the test JVM, so this class holds one test (LcdTest holds the other).
 */
@RunWith(RobolectricTestRunner.class)
public class LcdKeyTalkTest {
	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Past the debounce of the device's keys
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static Intent kyoceraKey(int action) {
		long now = SystemClock.uptimeMillis();
		return new Intent("com.kyocera.intent.action.PTT_BUTTON")
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, 1000, 0));
	}

	@Test
	public void kyoceraKeyTalksToTheUserSteppedTo() throws Exception {
		ShadowBuild.setModel("TELO_M5");
		Context context = RuntimeEnvironment.getApplication();
		// The LCD's service, as on a TELO with the LCD
		shadowOf(RuntimeEnvironment.getApplication()).setSystemService("sublcd", new SublcdManager());
		ToneAudio.microphone(true);
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			app.connectedChannel("ops");
			// bob on ops before his status names his codecs, as a client's sign-in connects its channels first
			bob.subscribe();
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"ops\"}");
			app.online(bob, "bob");
			// An offline user before bob in the roster
			app.client.getContacts().addContact(new User("amy"));
			ActivityController<AddPttButtonActivity> adding = Robolectric.buildActivity(AddPttButtonActivity.class).setup();
			send(kyoceraKey(KeyEvent.ACTION_DOWN));
			send(kyoceraKey(KeyEvent.ACTION_UP));
			assertTrue("added", SignedInApp.idleUntil(() -> adding.get().isFinishing()));
			adding.pause().stop().destroy();
			Robolectric.buildActivity(MainActivity.class).setup().visible();

			// SURE turns the mode to channels, P3 steps to ops, whose key talks on it (bob's codecs); SURE again, users,
			// and P3 steps to the next user.
			Intent sure = new Intent("com.android.action.KEYCODE_SURE").putExtra("pkgname", context.getPackageName());
			Intent p3 = new Intent("android.intent.action.P3.down");
			send(sure);
			send(p3);
			send(kyoceraKey(KeyEvent.ACTION_DOWN));
			assertTrue("talking on ops", SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() != null
					&& app.client.getAudio().getOutgoingMessage().getContact() == app.client.getContacts().findChannel("ops")));
			send(kyoceraKey(KeyEvent.ACTION_UP));
			assertTrue(SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() == null));
			send(sure);
			send(p3);
			send(kyoceraKey(KeyEvent.ACTION_DOWN));
			assertTrue("talking to bob", SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() != null
					&& app.client.getAudio().getOutgoingMessage().getContact() == app.client.getContacts().findUser("bob")));
			Thread.sleep(1000);
			send(kyoceraKey(KeyEvent.ACTION_UP));
			assertTrue("ended", SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() == null));
		} finally {
			app.stop();
		}
	}
}
