package com.seldezo.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.roster.User;
import com.seldezo.ui.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pttserver.PeerClient;

/** A location (job J25) that bob sends to alice reaches her session and is stored as a received location. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedLocationTest {
	@Test
	public void locationIsReceivedAndStored() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			ClientCore client = app.client;
			assertTrue(SignedInApp.idleUntil(client::isConnectedToServer));
			client.getContacts().addContact(new User("bob"));

			assertEquals(1L, bob.ask("{\"command\":\"send_location\",\"to\":\"alice\",\"latitude\":52.5,\"longitude\":13.4,\"acc\":10,\"uid\":\"l9\",\"id\":7,\"sts\":1}").get("recipients"));
			assertTrue(SignedInApp.idleUntil(() -> client.getHistory().findUserLocation("bob", "l9", true) != null));
		} finally {
			app.stop();
		}
	}
}
