package com.seldezo.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.history.MessageItem;
import app.roster.Contact;
import app.roster.User;
import app.session.ObjectArrayList;
import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pttserver.PeerClient;

/** What alice sends to bob over the server reaches bob's own client. */
@RunWith(RobolectricTestRunner.class)
public class SentMessagesTest {
	/** The main screen that the last text was typed on. */
	private static MainActivity main;

	/**
	 * A direct text to bob is sealed with bob's public key (the key his status_update published), goes through
	 * the server unopened, and bob opens it with his private key. alice's own key went with the status that her
	 * session's start sent. Two such texts within a minute, sealed for alice, are
	 * both kept and notified at hers (each carries its message_id, by which her incoming filter tells them apart).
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
			boolean[] done = new boolean[1];
			client.sendTextToUser(contact, "see you at 5", new Callback() {
				@Override public void onResult(boolean f) { failed[0] = f; }
				@Override public void onDone() { done[0] = true; }
			});
			assertTrue("text sent", SignedInApp.idleUntil(() -> done[0]));
			assertNull("no failure", failed[0]);
			Map<String, Object> text = bob.pushed("text_message", new ArrayList<>());
			assertEquals("see you at 5", text.get("message"));
			assertEquals("alice", bob.from);
			// bob's app writes his texts as hers does: he seals both for alice (her key went with her status at her
			// session's start, no status picked).
			client.sendTextToUser(contact, "or at 6", new Callback() {
				@Override public void onResult(boolean f) { }
				@Override public void onDone() { }
			});
			Map<String, Object> second = bob.pushed("text_message", new ArrayList<>());
			assertNotNull("alice's key", bob.ask("{\"command\":\"get_public_key\",\"username\":\"alice\"}").get("public_key"));
			bob.sealed("alice", text);
			bob.sealed("alice", second);
			assertTrue(SignedInApp.idleUntil(() -> client.getHistory().findUserText("bob", (String) text.get("uid"), true) != null
					&& client.getHistory().findUserText("bob", (String) second.get("uid"), true) != null));
			NotificationManager notes = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
			assertTrue(SignedInApp.idleUntil(() -> shadowOf(notes).getAllNotifications().stream()
					.anyMatch(n -> "[see you at 5, or at 6]".equals(Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))))));
		} finally {
			app.stop();
		}
	}

	/** Texts with emoji go both ways with bob, typed on his history page, and both stay in alice's history. */
	@Test
	public void textsWithEmojiGoBothWaysWithAUser() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.publishKey();
			User contact = app.onlineUser("bob");
			assertTrue("bob's key", SignedInApp.idleUntil(contact::isTunnelCapable));
			assertTextsGoBothWays(app, contact, bob, "text_message", "alice");
		} finally {
			app.stop();
		}
	}

	/** The same with channel ops, which bob is connected to. */
	@Test
	public void textsWithEmojiGoBothWaysWithAChannel() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"ops\"}");
			Contact ops = app.connectedChannel("ops");
			assertTextsGoBothWays(app, ops, bob, "channel_text_message", "ops");
		} finally {
			app.stop();
		}
	}

	/** A user whose client published no key takes no texts; what alice types goes as a call alert with the upgrade note. */
	@Test
	public void textToAUserWithoutKeyGoesAsAnAlert() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.ask("{\"command\":\"status_update\",\"status\":\"online\"}");
			assertEquals("call me " + AppGlobals.getNetworkFactory().getString("text_message_upgrade"), send(app.onlineUser("bob"), "call me", bob, "alert").get("message"));
		} finally {
			app.stop();
		}
	}

	/** alice's text reaches bob as command, bob's text to "to" reaches alice; her history with the contact keeps both, and its page reads hers as her own. */
	private static void assertTextsGoBothWays(SignedInApp app, Contact contact, PeerClient bob, String command, String to) throws Exception {
		assertEquals("hi \uD83D\uDC4B", send(contact, "hi \uD83D\uDC4B", bob, command).get("message"));
		bob.ask("{\"command\":\"" + command + "\",\"to\":\"" + to + "\",\"message\":\"yo \uD83D\uDE00\",\"uid\":\"t1\"}");
		assertTrue(SignedInApp.idleUntil(() -> texts(app.client, contact).size() == 2));
		assertEquals(List.of("< yo \uD83D\uDE00", "> hi \uD83D\uDC4B"), texts(app.client, contact));
		// The history page that sent hers lists both, hers as her own, and no note that messages aren't kept.
		ListView page = main.findViewById(R.id.details_history_list);
		List<String> rows = new ArrayList<>();
		assertTrue(SignedInApp.idleUntil(() -> {
			rows.clear();
			for (int i = 0; i < page.getAdapter().getCount(); i++) {
				TextView name = page.getAdapter().getView(i, null, page).findViewById(R.id.name_text);
				rows.add(name == null ? "note" : name.getText().toString());
			}
			Collections.sort(rows);
			return rows.size() >= 2;
		}));
		assertEquals(List.of(AppGlobals.getNetworkFactory().getString("contacts_you") + " > hi \uD83D\uDC4B", "bob > yo \uD83D\uDE00"), rows);
	}

	/** Types the text on the contact's history page of the main screen and taps Send; returns what the peer gets. */
	private static Map<String, Object> send(Contact to, String text, PeerClient peer, String command) throws Exception {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
		screen.newIntent(MainActivity.createHistoryIntent(to.getId()));
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) main.findViewById(R.id.details_history_edit)).setText(text);
		main.findViewById(R.id.menu_send).performClick();
		Map<String, Object> pushed = SignedInApp.pushed(peer, command);
		// Delivered: the page pops no failure.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idle();
		}
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(popup == null || !(popup.getContentView().findViewById(R.id.text) instanceof TextView failure)
				|| !failure.getText().toString().startsWith("Couldn't"));
		return pushed;
	}

	/** The texts of the contact's history, "> " sent, "< " received, sorted (a received one's time is in whole seconds). */
	private static List<String> texts(ClientCore client, Contact contact) {
		List<String> texts = new ArrayList<>();
		ObjectArrayList page = client.getHistory().loadPage(contact, 0, 20, -1, null).getSource();
		for (int i = 0; i < page.size(); i++) {
			MessageItem item = (MessageItem) page.get(i);
			if (item.isText()) {
				texts.add((item.isIncoming() ? "< " : "> ") + item.getText());
			}
		}
		Collections.sort(texts);
		return texts;
	}
}
