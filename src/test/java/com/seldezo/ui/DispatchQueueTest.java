package com.seldezo.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.dispatch.CallList;
import app.dispatch.CallStatus;
import app.dispatch.DispatchCall;
import app.roster.Channel2;

import com.lanrinex.pocid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The dispatch call queue (J30) on a channel's talk page.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchQueueTest {
	private SignedInApp app;
	private ActivityController<MainActivity> main;
	private MainActivity screen;

	@After
	public void tearDown() {
		if (main != null) main.destroy();
		if (app != null) app.stop();
	}

	@Test
	public void dispatcherSeesTheQueue() throws Exception {
		app = SignedInApp.signIn("alice");
		Channel2 ops = app.connectedChannel("ops");
		screen = (main = Robolectric.buildActivity(MainActivity.class).setup()).get();
		CallList calls = new CallList();
		calls.setActive(true);
		((app.roster.ChannelContact) ops).setState(calls);
		calls.updateCall(new DispatchCall(1, CallStatus.PENDING, "bob", "", "Bob", java.util.Collections.emptyList()));
		calls.updateCall(new DispatchCall(2, CallStatus.PENDING, "carol", "", "Carol", java.util.Collections.emptyList()));
		app.client.notifyContactChanged(ops);
		tapRow("ops");
		assertTrue("the queue with bob", SignedInApp.idleUntil(() -> shows(screen.findViewById(R.id.dispatch_queue_root), "Bob")));
		try (pttserver.PeerClient bob = new pttserver.PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.ask("{\"command\":\"status_update\",\"status\":\"online\",\"codec\":[\"amr\",\"opus\"]}");
			java.util.List<byte[]> sent = new java.util.ArrayList<>();
			int packetMs = com.seldezo.platform.audio.ToneAudio.opusSecond(sent);
			bob.ask("{\"command\":\"message\",\"message_id\":\"5\",\"to\":\"ops\",\"call_id\":1,\"codec\":\"opus\",\"duration\":" + packetMs + ",\"codec_header\":\"\"}");
			for (int i = 0; i < sent.size(); i++) {
				bob.audio(5, i, packetMs, sent.get(i));
			}
			bob.ask("{\"command\":\"end_message\",\"message_id\":\"5\",\"to\":\"ops\",\"size\":" + sent.size() + "}");
			assertTrue("level", SignedInApp.idleUntil(() -> { View l = screen.findViewById(R.id.call_queue_level); return l != null && l.getVisibility() == View.VISIBLE; }));
			assertTrue("level off", SignedInApp.idleUntil(() -> { View l = screen.findViewById(R.id.call_queue_level); return l != null && l.getVisibility() != View.VISIBLE; }));
		}
	}

	/** Whether the view shows, and it or one inside it shows the text. */
	static boolean shows(View view, String text) {
		if (view == null || !view.isShown()) return false;
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/** Taps the row of the contact named name in the main screen's lists, once it shows. */
	private void tapRow(String name) throws InterruptedException {
		ViewGroup pager = screen.findViewById(R.id.Pager);
		int[] row = {-1};
		ListView[] list = {null};
		assertTrue("row of " + name, SignedInApp.idleUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				list[0] = pager.getChildAt(i).findViewById(R.id.contacts_list);
				for (row[0] = 0; list[0] != null && list[0].getAdapter() != null && row[0] < list[0].getAdapter().getCount(); row[0]++) {
					app.roster.Contact contact = ListViews.getContactAt(list[0], row[0]);
					if (contact != null && name.equals(contact.getName())) {
						return true;
					}
				}
			}
			return false;
		}));
		list[0].performItemClick(list[0].getAdapter().getView(row[0], null, list[0]), row[0], list[0].getAdapter().getItemId(row[0]));
		assertTrue(name + "'s talk page", SignedInApp.idleUntil(() -> screen.findViewById(R.id.details_button).isShown()
				&& name.equals(String.valueOf(screen.getTitle()))));
	}
}
