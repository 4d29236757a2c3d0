package com.seldezo.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.roster.User;
import com.seldezo.ui.SignedInApp;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pttserver.PeerClient;

/** What alice sends to bob over the server reaches bob's own client. */
@RunWith(RobolectricTestRunner.class)
public class SentMessagesTest {
	/**
	 * J23: a direct text to bob is sealed with bob's public key (the key his status_update published), goes through
	 * the server unopened, and bob opens it with his private key.
	 */
	@Test
	public void directTextIsSealedForBobAndReachesHim() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			ClientCore client = app.client;
			assertTrue(SignedInApp.idleUntil(client::isConnectedToServer));
			User contact = (User) client.getContacts().addContact(new User("bob"));
			bob.subscribe();
			bob.publishKey();
			assertTrue("bob online", SignedInApp.idleUntil(() -> contact.getStatus() == 2));
			Boolean[] failed = new Boolean[1];
			client.sendTextToUser(contact, "see you at 5", new Callback() {
				@Override public void onResult(boolean f) { failed[0] = f; }
				@Override public void onDone() { }
			});
			assertTrue("text sent", SignedInApp.idleUntil(() -> failed[0] != null));
			assertEquals(Boolean.FALSE, failed[0]);
			Map<String, Object> text = bob.pushed("text_message", new ArrayList<>());
			assertEquals("see you at 5", text.get("message"));
			assertEquals("alice", bob.from);
		} finally {
			app.stop();
		}
	}
}
