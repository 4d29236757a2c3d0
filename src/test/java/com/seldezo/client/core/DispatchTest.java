package com.seldezo.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.dispatch.CallList;
import app.dispatch.CallStatus;
import app.dispatch.CallTakeResult;
import app.dispatch.DispatchCall;
import app.dispatch.DispatchCallActions;
import app.roster.Channel2;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.audio.ToneAudio;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pttserver.PeerClient;

/**
 * The dispatch call queue (J30) on the server replacement: desk, whose dispatcher is alice, where bob and carol call;
 * help, whose dispatcher is bob, where alice calls. The PTT key router keeps the client of the first app started in
 * the test JVM (TalkTest), so the test that talks through it runs first (by name).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DispatchTest {
	static final String ACCOUNTS = "{\"network\":\"local\",\"users\":["
			+ "{\"username\":\"alice\",\"password\":\"alice-pw\",\"full_name\":\"Alice\"},"
			+ "{\"username\":\"bob\",\"password\":\"bob-pw\",\"full_name\":\"Bob\"},"
			+ "{\"username\":\"carol\",\"password\":\"carol-pw\",\"full_name\":\"Carol\"}],"
			+ "\"channels\":[{\"name\":\"desk\",\"users\":[\"alice\",\"bob\",\"carol\"],\"dispatchers\":[\"alice\"]},"
			+ "{\"name\":\"help\",\"users\":[\"alice\",\"bob\"],\"dispatchers\":[\"bob\"]}]}";

	/** The channel from the server's contact list, online: a dispatch channel, with its call list. */
	static Channel2 dispatchChannel(SignedInApp app, String name) throws InterruptedException {
		assertTrue(name, SignedInApp.idleUntil(() -> app.client.getContacts().findChannel(name) != null
				&& app.client.getContacts().findChannel(name).getStatus() == 2 && app.client.getContacts().findChannel(name).getState() != null));
		return app.client.getContacts().findChannel(name);
	}

	/** The text of the pending-calls badge on the channel's row in the main screen's lists ("" for none). */
	private static String badge(View view, Channel2 channel) {
		View counter = view.findViewById(R.id.counter);
		if (counter != null && counter.isShown() && counter.getTag() == channel) {
			return ((TextView) counter.findViewById(R.id.counter_text)).getText().toString();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String found = badge(((ViewGroup) view).getChildAt(i), channel);
			if (!found.isEmpty()) {
				return found;
			}
		}
		return "";
	}

	/** The lines of the channel's notifications. */
	private static String notified(String channel) {
		StringBuilder lines = new StringBuilder();
		for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
			if (channel.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				lines.append(Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
			}
		}
		return lines.toString();
	}

	/**
	 * alice talks on help, whose dispatcher is bob: her talk opens a call, PENDING in her channel's state; bob takes it
	 * (ACTIVE, bob its dispatcher), then ends it.
	 */
	@Test
	public void callerTalkOpensCall() throws Exception {
		ToneAudio.microphone(true);
		SignedInApp app = SignedInApp.signIn("alice", ACCOUNTS);
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.ask("{\"command\":\"status_update\",\"status\":\"online\",\"codec\":[\"amr\",\"opus\"]}");
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"help\"}");
			Channel2 help = dispatchChannel(app, "help");
			CallList calls = help.getState();
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(main.onContactMenuItem(help, R.id.menu_set_default_contact, null, null));
			TalkTest.talkForASecond(app.client);
			assertTrue("call opened", SignedInApp.idleUntil(() -> calls.findActiveCall() != null && calls.findActiveCall().getStatus() == CallStatus.PENDING));
			DispatchCall call = calls.findActiveCall();

			bob.ask("{\"command\":\"take_call\",\"to\":\"help\",\"id\":" + call.getId() + "}");
			assertTrue("taken", SignedInApp.idleUntil(() -> call.getStatus() == CallStatus.ACTIVE && "bob".equals(call.getDispatcher())));
			bob.ask("{\"command\":\"end_call\",\"to\":\"help\",\"id\":" + call.getId() + ",\"reason\":\"\"}");
			assertTrue("ended", SignedInApp.idleUntil(() -> call.getStatus() == CallStatus.ENDED));
			assertTrue("gone", SignedInApp.idleUntil(calls::isEmpty));
		} finally {
			app.stop();
		}
	}

	/**
	 * bob and carol talk on desk, whose dispatcher is alice: its row shows 2 pending calls and its notification lists
	 * both; alice takes bob's call as the queue's Accept does (ACTIVE on the server, alice its dispatcher; bob hears of
	 * it), her reply carries its call_id to bob, and ending it tells bob and takes it off the list.
	 */
	@Test
	public void dispatcherTakesAndEndsCalls() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice", ACCOUNTS);
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw");
				PeerClient carol = new PeerClient(app.server.getPort(), "carol", "carol-pw")) {
			Channel2 desk = dispatchChannel(app, "desk");
			CallList calls = desk.getState();
			assertTrue("alice dispatches", calls.isActive());
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			((ViewPager) main.findViewById(R.id.Pager)).setCurrentItem(0); // Recents
			// bob talks, carol writes (her text puts desk among the recents, whose rows show the badge).
			List<byte[]> voice = new ArrayList<>();
			int ms = ToneAudio.opusSecond(voice);
			bob.subscribe();
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"desk\"}");
			bob.ask("{\"command\":\"message\",\"message_id\":\"1\",\"to\":\"desk\",\"codec\":\"opus\",\"duration\":" + ms + ",\"codec_header\":\"\"}");
			for (int i = 0; i < voice.size(); i++) {
				bob.audio(1, i, ms, voice.get(i));
			}
			bob.ask("{\"command\":\"end_message\",\"message_id\":\"1\",\"to\":\"desk\",\"size\":" + voice.size() + "}");
			carol.subscribe();
			carol.ask("{\"command\":\"channel_text_message\",\"to\":\"desk\",\"message\":\"flat tyre at gate 3\"}");
			// The row's badge counts the 2 pending calls and carol's unread text.
			assertTrue("pending 2", SignedInApp.idleUntil(() -> calls.getPendingCount() == 2 && "3".equals(badge(main.getWindow().getDecorView(), desk))));
			assertTrue("notified: " + notified("desk"), SignedInApp.idleUntil(() -> notified("desk").contains("[Call with Bob: Voice message, Call with Carol: flat tyre at gate 3]")));

			DispatchCall call = calls.get(0);
			assertNull(app.client.getDispatch().getActiveCall());
			DispatchCallActions dispatcher = AppGlobals.getStatsLazy().getValue().getDispatcher();
			CompletableFuture<CallTakeResult> result = new CompletableFuture<>();
			dispatcher.takeCall(desk, call, error -> {
				result.complete(error);
				return kotlin.Unit.INSTANCE;
			});
			assertTrue("take answered", SignedInApp.idleUntil(result::isDone));
			assertNull(result.get());
			Map<String, Object> taken = SignedInApp.pushed(bob, "call_taken");
			assertEquals("alice", taken.get("dispatcher"));
			Map<?, ?> onServer = (Map<?, ?>) ((List<?>) bob.ask("{\"command\":\"get_calls\",\"to\":\"desk\"}").get("calls")).get(0);
			assertEquals("active", onServer.get("status"));
			assertEquals("alice", onServer.get("dispatcher"));
			assertTrue("pending 1", SignedInApp.idleUntil(() -> "2".equals(badge(main.getWindow().getDecorView(), desk))));
			assertSame(desk, app.client.getDispatch().getActiveCall());

			app.client.sendTextToContact(desk, "on my way", null);
			Map<String, Object> reply = SignedInApp.pushed(bob, "channel_text_message");
			assertEquals("on my way", reply.get("message"));
			assertEquals(String.valueOf(call.getId()), String.valueOf(reply.get("call_id")));

			dispatcher.endCall(desk, call, "");
			assertEquals(call.getId(), ((Number) SignedInApp.pushed(bob, "call_ended").get("id")).longValue());
			assertTrue("off the list", SignedInApp.idleUntil(() -> calls.size() == 1 && "carol".equals(calls.get(0).getUser())));
			assertNull(app.client.getDispatch().getActiveCall());
		} finally {
			app.stop();
		}
	}
}
