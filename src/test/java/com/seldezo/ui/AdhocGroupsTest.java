package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.AdhocController;
import com.seldezo.client.core.Callback;

import app.history.AudioMessage;
import app.history.TextLinesMessage;
import app.roster.AdhocConversation;
import app.roster.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PeerClient;

/**
 * Ad-hoc groups, as alice signed in to the stub server, with bob online as a second user: the new-group screen,
 * started for her contact bob, creates the group (create_conversation), which joins the roster and comes online, a
 * text to it reaches bob and his answer in it is kept in alice's history; when bob leaves, the server's update
 * (conversation_update) is noted in her history, and the group's Leave menu on the main screen takes it off her roster
 * and her off the server's group (leave_conversation); its Invite menu opens the add-users screen, which adds bob
 * (add_to_conversation; the screen asks for the members with get_subscribers_ex) and then no longer offers him. A group
 * another user makes with bob reaches bob's client as an invitation and is listed in his roster.
 */
@RunWith(RobolectricTestRunner.class)
public class AdhocGroupsTest {
	private SignedInApp app;

	@After
	public void tearDown() {
		if (app != null) {
			app.stop();
		}
	}

	/** The ad-hoc group in alice's roster. */
	private AdhocConversation group() {
		for (Object c : app.client.getContacts().snapshot()) {
			if (c instanceof AdhocConversation) {
				return (AdhocConversation) c;
			}
		}
		return null;
	}

	/** The row of the contact in a list of the users screens, or -1. */
	private static int row(ListView list, String name) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (name.equals(((ContactRow) list.getAdapter().getItem(i)).contact.getName())) {
				return i;
			}
		}
		return -1;
	}

	/** Ticks bob on a users screen's first page, then Next and Skip (no text). */
	private static void pickBob(android.app.Activity picker) throws InterruptedException {
		ListView contacts = (ListView) ((ViewGroup) ((ViewFlipper) picker.findViewById(R.id.flipper)).getChildAt(0)).findViewById(R.id.list);
		assertTrue(SignedInApp.idleUntil(() -> row(contacts, "bob") >= 0));
		int bobRow = row(contacts, "bob");
		contacts.performItemClick(contacts.getAdapter().getView(bobRow, null, contacts), bobRow, bobRow);
		assertTrue(shadowOf(picker).clickMenuItem(R.id.menu_next));
		assertTrue(shadowOf(picker).clickMenuItem(R.id.menu_skip));
	}

	/** bob signed in to the server on his own (online), and in alice's roster through the user profile's Add. */
	private PeerClient bobOnline() throws Exception {
		app.client.createContact("bob", false, null, true, false, null);
		PeerClient bob = new PeerClient(app.port, "bob", "bob-pw");
		bob.subscribe();
		assertTrue("bob online in the roster", SignedInApp.idleUntil(() -> {
			User contact = app.client.getContacts().findUser("bob");
			return contact != null && contact.isAvailable();
		}));
		return bob;
	}

	/** A group with the users, made by the ad-hoc controller as the new-group screen has it made, once it is online. */
	private AdhocConversation newGroup(String... users) throws Exception {
		final Boolean[] created = new Boolean[1];
		app.client.getAdhocOperations().createAdhoc(new AdhocController.AdhocEvents() {
			@Override public void onReady() { created[0] = true; }
			@Override public void onReset() { created[0] = false; }
		}, users, null);
		assertTrue(SignedInApp.idleUntil(() -> created[0] != null));
		assertEquals(Boolean.TRUE, created[0]);
		assertTrue(SignedInApp.idleUntil(() -> group() != null && group().getStatus() == 2));
		return group();
	}

	@Test
	public void groupCreatedForContactCarriesText() throws Exception {
		app = SignedInApp.signIn("alice");
		PeerClient bob = bobOnline();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdhocCreateNewActivity.class).putExtra("user", "bob");
		AdhocCreateNewActivity picker = Robolectric.buildActivity(AdhocCreateNewActivity.class, intent).setup().get();
		assertTrue(shadowOf(picker).clickMenuItem(R.id.menu_next));
		assertTrue(shadowOf(picker).clickMenuItem(R.id.menu_skip));
		assertTrue(SignedInApp.idleUntil(() -> picker.isFinishing() && group() != null));
		AdhocConversation group = group();
		assertTrue("online", SignedInApp.idleUntil(() -> group.getStatus() == 2));

		final Boolean[] failed = new Boolean[1];
		final boolean[] done = new boolean[1];
		app.client.sendTextToContact(group, "hi group", new Callback() {
			@Override public void onResult(boolean f) { failed[0] = f; }
			@Override public void onDone() { done[0] = true; }
		});
		assertTrue(SignedInApp.idleUntil(() -> done[0]));
		assertNull("no failure", failed[0]);
		Map<String, Object> text = bob.pushed("channel_text_message", new ArrayList<>());
		assertEquals("hi group", text.get("message"));
		assertEquals(group.getName(), text.get("to"));

		// bob's answer in the group is kept in alice's history of it.
		bob.ask("{\"command\":\"channel_text_message\",\"to\":\"" + group.getName() + "\",\"message\":\"hi alice\"}");
		bob.close();
		assertTrue(SignedInApp.idleUntil(() -> {
			for (Object item : app.client.getHistory().loadPage(group, 0, 10, -1, null).getSource()) {
				if (item instanceof AudioMessage && "hi alice".equals(((AudioMessage) item).getText())) {
					return true;
				}
			}
			return false;
		}));
	}

	@Test
	public void leftGroupLeavesRosterAndServer() throws Exception {
		app = SignedInApp.signIn("alice");
		AdhocConversation group = newGroup("bob");
		// bob leaves: the server's update (conversation_update) is noted in alice's history of the group.
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			bob.ask("{\"command\":\"leave_conversation\",\"id\":\"" + group.getName() + "\"}");
		}
		assertTrue(SignedInApp.idleUntil(() -> {
			for (Object item : app.client.getHistory().loadPage(group, 0, 10, -1, null).getSource()) {
				if (item instanceof TextLinesMessage && !((TextLinesMessage) item).isFlagged()
						&& Arrays.equals(new String[] {"bob"}, ((TextLinesMessage) item).getLines())) {
					return true;
				}
			}
			return false;
		}));

		// The group's menu on the main screen: Leave, then Yes in the confirmation.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onContactMenuItem(group, R.id.menu_delete_contact, null, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(SignedInApp.idleUntil(() -> group() == null));
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			Map<String, Object> members = bob.ask("{\"command\":\"get_subscribers_ex\",\"channel\":\"" + group.getName() + "\"}");
			assertEquals(List.of(), members.get("subscribers_offline"));
		}
	}

	@Test
	public void contactAddedToGroup() throws Exception {
		app = SignedInApp.signIn("alice");
		PeerClient bob = bobOnline();
		AdhocConversation group = newGroup();

		// The group's Invite menu opens the add-users screen, which leaves out the members (get_subscribers_ex).
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the screens the start opened
		}
		main.onContactMenuItem(group, R.id.menu_channel_invite, null, null);
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals(AdhocAddUsersActivity.class.getName(), add.getComponent().getClassName());
		AdhocAddUsersActivity picker = Robolectric.buildActivity(AdhocAddUsersActivity.class, add).setup().get();
		pickBob(picker);
		assertTrue(SignedInApp.idleUntil(picker::isFinishing));
		Map<String, Object> members = bob.ask("{\"command\":\"get_subscribers_ex\",\"channel\":\"" + group.getName() + "\"}");
		bob.close();
		assertEquals(List.of("alice", "bob"), members.get("subscribers_offline"));

		// Now a member, bob is left out of the screen's list.
		AdhocAddUsersActivity again = Robolectric.buildActivity(AdhocAddUsersActivity.class, add).setup().get();
		ListView none = (ListView) ((ViewGroup) ((ViewFlipper) again.findViewById(R.id.flipper)).getChildAt(0)).findViewById(R.id.list);
		assertTrue(SignedInApp.idleUntil(() -> none.getAdapter() != null));
		assertEquals(-1, row(none, "bob"));
	}

	/**
	 * A group made with bob from the Recents page's new-group button is listed on the main screen; its row's menu
	 * offers Leave, which (confirmed) takes it off the roster, and its unread text with it.
	 */
	@Test
	public void newGroupIsListedAndLeftFromItsRow() throws Exception {
		app = SignedInApp.signIn("alice");
		PeerClient bob = bobOnline();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the screens the start opened
		}
		((ViewPager) main.findViewById(R.id.Pager)).setCurrentItem(0); // the Recents tab
		main.startCreateAdhoc(null); // the Recents page's new-group button
		screen.pause().stop();
		AdhocCreateNewActivity picker = Robolectric.buildActivity(AdhocCreateNewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		pickBob(picker);
		assertTrue(SignedInApp.idleUntil(() -> picker.isFinishing() && group() != null && group().getStatus() == 2));
		screen.restart().resume();
		bob.ask("{\"command\":\"channel_text_message\",\"to\":\"" + group().getName() + "\",\"message\":\"meet at gate 2\"}");
		bob.close();

		List<ListViewEx> lists = new ArrayList<>();
		ContactListsTest.lists(main.getWindow().getDecorView(), lists);
		int[] at = {-1, -1};
		assertTrue("listed", SignedInApp.idleUntil(() -> {
			for (at[0] = 0; at[0] < lists.size(); at[0]++) {
				for (at[1] = 0; lists.get(at[0]).getAdapter() != null && at[1] < lists.get(at[0]).getAdapter().getCount(); at[1]++) {
					if (ListViews.getContactAt(lists.get(at[0]), at[1]) != null && group().isSameContact(ListViews.getContactAt(lists.get(at[0]), at[1]))) {
						return true;
					}
				}
			}
			return false;
		}));
		ListViewEx list = lists.get(at[0]);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(at[1], null, list), at[1], list.getAdapter().getItemId(at[1]));
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String leave = com.seldezo.platform.App.getNetworkFactory().getString("menu_leave_adhoc");
		int item = 0;
		while (!leave.equals(((TextView) menu.getAdapter().getView(item, null, menu).findViewById(R.id.name_text)).getText().toString())) {
			item++;
		}
		menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, menu.getAdapter().getItemId(item));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("left", SignedInApp.idleUntil(() -> group() == null));
		// bob's unread text went with the group: the Recents tab shows no mark.
		assertTrue("no mark", SignedInApp.idleUntil(() -> !ContactListsTest.mark(main).isShown()));
	}

	/** A group that carol makes with bob reaches him as an invitation (conversation_update naming him a new user): his roster lists it, online. */
	@Test
	public void invitedUserListsGroup() throws Exception {
		app = SignedInApp.signIn("bob");
		String id;
		try (PeerClient carol = new PeerClient(app.port, "carol", "carol-pw")) {
			id = (String) carol.ask("{\"command\":\"create_conversation\",\"users\":[\"bob\"],\"conversation_name\":\"trip\"}").get("id");
		}
		assertTrue("listed online", SignedInApp.idleUntil(() -> group() != null && group().getStatus() == 2));
		assertEquals(id, group().getName());
	}
}
