package com.seldezo.client.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.roster.ChannelWithSettings;
import app.roster.User;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientSession;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.FindChannelActivity;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.ServiceProxy;
import com.seldezo.ui.SignedInApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account's stored lists that lose an entry by its position: muted contacts, muted channel users and recent channel searches. */
@RunWith(RobolectricTestRunner.class)
public class AccountListsTest {
	private SignedInApp app;

	@After
	public void tearDown() {
		if (app != null) {
			app.stop();
		}
	}

	private static String muted() {
		return String.valueOf(AppGlobals.getCurrentAccount().toJson().optJSONArray("muted"));
	}

	/** Unmute on a muted channel drops it from the account's muted contacts; a muted user stays. */
	@Test
	public void unmuteForgetsTheMute() throws Exception {
		app = SignedInApp.signIn("alice");
		User bob = app.client.createContact("bob", false, null, true, false, null);
		ChannelWithSettings ops = app.client.addChannel("ops", "", false, true, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onContactMenuItem(bob, R.id.menu_mute, null, null);
		assertTrue(SignedInApp.idleUntil(() -> muted().contains("\"bob\"")));
		// The screen drops the same menu action twice within half a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.onContactMenuItem(ops, R.id.menu_mute, null, null);
		assertTrue(SignedInApp.idleUntil(() -> muted().contains("\"ops\"")));

		main.onContactMenuItem(ops, R.id.menu_unmute, null, null);
		assertTrue("unmuted", SignedInApp.idleUntil(() -> !ops.isMuted() && !muted().contains("\"ops\"")));
		assertTrue(bob.isMuted() && muted().contains("\"bob\""));
	}

	/** The account keeps the latest 1000 muted channel users: a 1001st drops the oldest. */
	@Test
	public void mutedChannelUsersKeepTheLatest1000() throws Exception {
		app = SignedInApp.signIn("alice");
		ClientSession account = AppGlobals.getCurrentAccount();
		for (int i = 0; i <= 1000; i++) {
			account.hasContact(String.format("u%04d", i));
		}
		String saved = account.toJson().optJSONArray("mutedUsers").toString();
		assertEquals(1000, account.toJson().optJSONArray("mutedUsers").length());
		assertFalse("oldest dropped", saved.contains("\"u0000\""));
		assertTrue(saved.contains("\"u1000\""));
	}

	private static List<Object> recent() {
		return new ArrayList<>(AppGlobals.getCurrentAccount().getContacts());
	}

	/** Types the query and clicks Search; a click while the last search still runs is ignored, so it clicks until the query heads the recent searches. */
	private static void search(FindChannelActivity find, String query) throws InterruptedException {
		((EditText) find.findViewById(R.id.find_channel_name)).setText(query);
		assertTrue(query, SignedInApp.idleUntil(() -> {
			find.findViewById(R.id.find_channel_search).performClick();
			return !recent().isEmpty() && query.equals(recent().get(0));
		}));
	}

	/** Searches one after another on the Find channel screen; a repeated one moves to the front of the recent searches, which keep the latest 25. */
	@Test
	public void recentSearchesMoveToFrontAndKeep25() throws Exception {
		app = SignedInApp.signIn("alice");
		try (ServiceProxy proxy = new ServiceProxy(app.server.getPort())) {
			FindChannelActivity find = Robolectric.buildActivity(FindChannelActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), FindChannelActivity.class)).setup().get();
			for (int i = 0; i < 25; i++) {
				search(find, "q" + i);
			}
			search(find, "q5");
			search(find, "ops");
			List<Object> recent = recent();
			assertEquals(25, recent.size());
			assertEquals(List.of("ops", "q5", "q24"), recent.subList(0, 3));
			assertEquals("once", recent.indexOf("q5"), recent.lastIndexOf("q5"));
			assertFalse("oldest dropped", recent.contains("q0"));
		}
	}
}
