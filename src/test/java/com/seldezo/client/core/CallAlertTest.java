package com.seldezo.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.roster.User;
import com.seldezo.ui.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pttserver.PeerClient;

/** A call alert (job J26) that bob sends to alice reaches her session and is stored as a received alert. */
@RunWith(RobolectricTestRunner.class)
public class CallAlertTest {
	@Test
	public void alertIsReceivedAndStored() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			ClientCore client = app.client;
			assertTrue(SignedInApp.idleUntil(client::isConnectedToServer));
			client.getContacts().addContact(new User("bob"));

			assertEquals(1L, bob.ask("{\"command\":\"alert\",\"to\":\"alice\",\"message\":\"call me\",\"uid\":\"a9\",\"id\":5,\"sts\":1}").get("recipients"));
			assertTrue(SignedInApp.idleUntil(() -> client.getHistory().findUserAlert("bob", "a9", true) != null));
		} finally {
			app.stop();
		}
	}
}
