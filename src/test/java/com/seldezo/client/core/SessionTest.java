package com.seldezo.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.roster.ChannelWithSettings;

import com.seldezo.ui.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server session after sign-in: supernode subscribe, the relay's pipe and the statuses it carries. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * Signed in as alice, the session subscribes and the client is connected; a channel she adds gets its
	 * status from the server over the session's pipe (StatusUpdateTask), and a text to it is taken by the server.
	 */
	@Test
	public void sessionConnectsAndBringsStatuses() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			ClientCore client = app.client;
			assertTrue("connected", SignedInApp.idleUntil(client::isConnectedToServer));
			ChannelWithSettings ops = client.addChannel("ops", "", false, true, null);
			assertTrue("ops online from the server", SignedInApp.idleUntil(() -> ops.getStatus() == 2));

			// A text with emoji to the channel goes out over the session and the server takes it.
			final Boolean[] failed = new Boolean[1];
			final boolean[] done = new boolean[1];
			client.sendTextToContact(ops, "hi \uD83D\uDC4B", new Callback() {
				@Override public void onResult(boolean f) { failed[0] = f; }
				@Override public void onDone() { done[0] = true; }
			});
			assertTrue("text sent", SignedInApp.idleUntil(() -> done[0]));
			assertNull("no failure", failed[0]);
		} finally {
			app.stop();
		}
	}
}
