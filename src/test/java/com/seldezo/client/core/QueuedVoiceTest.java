package com.seldezo.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.history.QueuedMessage;
import app.roster.User;

import com.lanrinex.pocid.R;
import com.seldezo.platform.audio.ToneAudio;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pttserver.PeerClient;

/**
 * The queued voice message resend: a voice message alice sent to bob is put on bob's queue, as a send the server
 * refused is; the queue pump reads it back from the history (PacketListener, DiskReadTask) and sends it again under
 * its own id. A class of its own: the key router keeps the client of the first app started in the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class QueuedVoiceTest {
	@Test
	public void queuedVoiceMessageIsResentFromHistory() throws Exception {
		ToneAudio.microphone(true);
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			ClientCore client = app.client;
			assertTrue(SignedInApp.idleUntil(client::isConnectedToServer));
			client.getContacts().addContact(new User("bob"));
			MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
			bob.subscribe();
			bob.ask("{\"command\":\"status_update\",\"status\":\"online\",\"codec\":[\"amr\",\"opus\"]}");
			// His subscribe makes him online before his status_update names his codecs; a talk start needs those.
			assertTrue(SignedInApp.idleUntil(() -> client.getContacts().getByName("bob").isAvailable()
					&& client.getContacts().getByName("bob").supportsEncoder(Analytics.getAudioStreams().getCount())));
			assertTrue(screen.onContactMenuItem(client.getContacts().getByName("bob"), R.id.menu_set_default_contact, null, null));
			TalkTest.talkForASecond(client);
			bob.pushed("end_message", new ArrayList<>());
			// Queued for a resend, as a send the server refused for bob's full inbox is (OutgoingVoiceMessage.failSend).
			List<?> sent = client.getHistory().loadPage(client.getContacts().getByName("bob"), 0, 10, -1, null).getSource();
			client.getContacts().getByName("bob").addItem((QueuedMessage) sent.get(0));

			// The queue pump DiskReadTask runs after each resend (no first-commit line starts the first one).
			client.processQueue();
			assertTrue(SignedInApp.idleUntil(() -> !client.getContacts().getByName("bob").hasQueuedMessages()));
			List<byte[]> audio = new ArrayList<>();
			FutureTask<List<Map<String, Object>>> resent = new FutureTask<>(() -> List.of(bob.pushed("message", audio), bob.pushed("end_message", audio)));
			new Thread(resent).start();
			assertTrue(SignedInApp.idleUntil(resent::isDone));
			Map<String, Object> start = resent.get().get(0);
			assertEquals("alice", bob.from);
			assertEquals(((QueuedMessage) sent.get(0)).getId(), start.get("uid"));
			assertTrue("audio frames: " + audio.size(), audio.size() >= 5);
			assertEquals((long) audio.size(), resent.get().get(1).get("size"));
		} finally {
			app.stop();
		}
	}
}
