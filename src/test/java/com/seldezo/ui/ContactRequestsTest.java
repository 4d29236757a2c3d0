package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.seldezo.client.core.packet.ContactRequest;
import com.seldezo.platform.App;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PeerClient;

/**
 * Contact requests: carol asks to add alice; her request is listed on the notifications screen, and alice accepts
 * or declines it in its profile, through the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactRequestsTest {
	private SignedInApp app;

	@After
	public void tearDown() {
		if (app != null) {
			app.stop();
		}
	}

	/** carol's request (add_contact on the server) as the notifications screen lists it. */
	private ListView listedRequest(PeerClient carol) throws Exception {
		assertEquals("alice", carol.ask("{\"command\":\"add_contact\",\"name\":\"alice\"}").get("name"));
		// What StatusUpdateTask does with the status of a user not in the list (an authorization request) on the public
		// network; the custom-network account, the only one that signs in here, takes no such requests.
		app.client.sendIfAccepted(new ContactRequest("carol", System.currentTimeMillis()));
		NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class).putExtra("type", 1)).setup().get();
		ListView list = findList(screen.getWindow().getDecorView());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("carol", list.getAdapter().getItem(0));
		return list;
	}

	/** A tap on the listed request opens its profile, whose button is pressed. */
	private void answerInProfile(ListView list, String button) {
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf((NotificationsActivity) list.getContext()).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
		ContactProfileTest.button(profile.getWindow().getDecorView(), App.getNetworkFactory().getString(button)).performClick();
		assertEquals(0, app.client.getPendingItems().getItems().size());
	}

	/** Accept asks the server to add carol, which then sends her status: she is online in alice's roster. */
	@Test
	public void acceptContactRequest() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient carol = new PeerClient(app.server.getPort(), "carol", "carol-pw")) {
			carol.subscribe();
			answerInProfile(listedRequest(carol), "accept");
			app.onlineUser("carol");
		}
	}

	/** Decline takes carol's request back on the server: her next session's contact list holds bob but not alice. */
	@Test
	public void declineContactRequest() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient carol = new PeerClient(app.server.getPort(), "carol", "carol-pw")) {
			answerInProfile(listedRequest(carol), "decline");
			assertEquals("bob", carol.ask("{\"command\":\"add_contact\",\"name\":\"bob\"}").get("name"));
			assertTrue("declined on the server", SignedInApp.idleUntil(() -> firstStatusFrom(carol).equals("bob")));
		}
	}

	/** The list's long press asks to decline; its confirmation empties the list and takes the request back on the server. */
	@Test
	public void declineFromList() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient carol = new PeerClient(app.server.getPort(), "carol", "carol-pw")) {
			ListView list = listedRequest(carol);
			list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue("list emptied", SignedInApp.idleUntil(() -> list.getAdapter().getCount() == 0));
			assertEquals("bob", carol.ask("{\"command\":\"add_contact\",\"name\":\"bob\"}").get("name"));
			assertTrue("declined on the server", SignedInApp.idleUntil(() -> firstStatusFrom(carol).equals("bob")));
		}
	}

	/** A new session of carol: the sender of the first status of her contact list. */
	private static String firstStatusFrom(PeerClient carol) {
		try {
			carol.subscribe();
			carol.pushed("status_update", new ArrayList<>());
			return carol.from;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView l = findList(((ViewGroup) view).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}
}
