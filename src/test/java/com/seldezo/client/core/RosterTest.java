package com.seldezo.client.core;

import static org.junit.Assert.assertTrue;

import app.roster.User;

import com.seldezo.ui.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pttserver.PeerClient;

/** The roster on a new session: the stored contacts are subscribed (BulkSubscribeRequest) and their statuses come back. */
@RunWith(RobolectricTestRunner.class)
public class RosterTest {

	@Test
	public void newSessionSubscribesTheStoredRoster() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient peer = new PeerClient(app.server.getPort(), "carol", "carol-pw")) {
			peer.ask("{\"command\":\"status_update\",\"status\":\"online\",\"status_message\":\"on shift\"}");
			// carol is in alice's roster only (the server's list of alice's contacts lacks her).
			User carol = app.client.createContact("carol", true, null, false, true, null);
			com.seldezo.client.accounts.BaseAccount alice = app.client.getAccount();
			app.client.signOut();
			assertTrue(SignedInApp.idleUntil(() -> !app.client.hasAccount()));
			app.client.login(alice); // as a tap on her row of the accounts page
			assertTrue(SignedInApp.idleUntil(() -> app.client.isConnectedToServer() && "on shift".equals(carol.getAuthToken())));
		} finally {
			app.stop();
		}
	}
}
