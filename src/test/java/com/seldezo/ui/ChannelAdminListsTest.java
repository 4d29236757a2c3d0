package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;

import app.history.SystemMessage;
import app.roster.ChannelWithSettings;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PeerClient;

/**
 * Channel admin lists, as alice, the owner of channel news on the stub server (its status gives her the owner's
 * role): a user she blocks (channel_block) is listed on the channel's blocked-users screen (get_blocked_ex), and the
 * row's Unblock menu (channel_unblock) takes him off the server's list; a member who takes the channel's alerts
 * (set_channel_alert) is listed on the alert-subscribers screen, whose Block menu blocks him. The trusted, gagged,
 * moderator and administrator screens list and remove the same way; a moderator opens the user lists only. A
 * command the server took is the owner's own event in the channel's history, which its history page tells.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelAdminListsTest {
	private SignedInApp app;

	@After
	public void tearDown() {
		if (app != null) {
			app.stop();
		}
	}

	/** Signed in as alice, news added to her roster with the owner's role. */
	private void signInAsOwner() throws Exception {
		app = SignedInApp.signIn("alice");
		assertTrue(SignedInApp.idleUntil(app.client::isConnectedToServer));
		ChannelWithSettings news = app.client.addChannel("news", "", false, true, null);
		assertTrue("owner's role from the channel's status", SignedInApp.idleUntil(news::canManageUsers));
	}

	/** The admin list of news of the type, as the program opens it, once it shows a row. */
	private static ChannelAdminUserListActivity listWithRows(int type) throws InterruptedException {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MainActivity.openChannelAdminUsers(host, "news", type);
		return withRows(shadowOf(host).getNextStartedActivity());
	}

	/** The main screen showing the talk page of the channel, once its menu (the toolbar's) is built. */
	private static MainActivity talkPage(ChannelWithSettings channel) throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openContact(channel, null, null, DetailsView.ContactMenuMode.NORMAL);
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		assertTrue("talk page menu", SignedInApp.idleUntil(() -> menu.findItem(R.id.details_menu_blocked) != null));
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the screens the start opened
		}
		return main;
	}

	/** The admin list screen that the intent opens, once it shows a row. */
	private static ChannelAdminUserListActivity withRows(Intent intent) throws InterruptedException {
		ChannelAdminUserListActivity screen = Robolectric.buildActivity(ChannelAdminUserListActivity.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.list);
		assertTrue(searchedUntil(screen, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		return screen;
	}

	/** Long-clicks the only row, the user's, and picks the one item of its menu, whose text is given. */
	private static void pickRowMenu(ChannelAdminUserListActivity screen, String user, String item) {
		ListView list = screen.findViewById(R.id.list);
		ListAdapter rows = list.getAdapter();
		assertEquals(1, rows.getCount());
		assertEquals(user, ((ContactRow) rows.getItem(0)).contact.getName());
		list.getOnItemLongClickListener().onItemLongClick(list, rows.getView(0, null, list), 0, 0);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(AppGlobals.getNetworkFactory().getString(item),
				((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.name_text)).getText().toString());
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
	}

	/** Runs the screen's search again, with no text, until it shows what is expected (the server has taken a change). */
	private static boolean searchedUntil(ChannelAdminUserListActivity screen, BooleanSupplier shown) throws InterruptedException {
		TextView search = screen.findViewById(R.id.name_text);
		return SignedInApp.idleUntil(() -> {
			if (shown.getAsBoolean()) {
				return true;
			}
			search.setText("");
			screen.findViewById(R.id.search).performClick();
			return false;
		});
	}

	/** The screen's search shows the list's text for no rows (empty, error) once the server has taken the change. */
	private static void assertNoRows(ChannelAdminUserListActivity screen, String emptyText) throws InterruptedException {
		TextView empty = screen.findViewById(R.id.empty);
		String none = AppGlobals.getNetworkFactory().getString(emptyText);
		assertFalse(none.isEmpty());
		assertTrue(searchedUntil(screen, () -> none.equals(empty.getText().toString())));
	}

	/** The peer's answer to a command (in a condition). */
	private static Map<String, Object> ask(PeerClient peer, String json) {
		try {
			return peer.ask(json);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The owner opens the blocked users from the talk page's menu of news. */
	@Test
	public void blockedUserIsListedAndUnblocked() throws Exception {
		signInAsOwner();
		app.client.blockUser("news", "bob", 0); // the channel user's Block menu, for ever
		MainActivity main = talkPage(app.client.getContacts().findChannel("news"));
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.details_menu_blocked, 0);
		ChannelAdminUserListActivity screen = withRows(shadowOf(main).getNextStartedActivity());
		ListView list = screen.findViewById(R.id.list);
		// The row shows his name once, then the blocker and the time apart.
		assertTrue(SignedInApp.idleUntil(() -> list.getChildCount() > 0));
		TextView blocker = list.getChildAt(0).findViewById(R.id.info_text);
		assertEquals("alice", blocker.getText().toString());
		assertTrue(list.getChildAt(0).findViewById(R.id.info_more).getLeft() > blocker.getRight());
		StringBuilder texts = new StringBuilder();
		AddressBookImportTest.texts(list.getChildAt(0), texts);
		assertEquals(texts.toString(), texts.indexOf("bob"), texts.lastIndexOf("bob"));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals("the row opens his profile", ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("bob", profile.getStringExtra("contact_name"));
		// a search by the start of a name: "car" finds no blocked user; the empty search lists bob again
		TextView search = screen.findViewById(R.id.name_text);
		TextView empty = screen.findViewById(R.id.empty);
		String noMatch = AppGlobals.getNetworkFactory().getString("blocked_channel_users_search_none");
		assertFalse(noMatch.isEmpty());
		search.setText("car");
		screen.findViewById(R.id.search).performClick();
		assertTrue(SignedInApp.idleUntil(() -> noMatch.equals(empty.getText().toString())));
		assertTrue(searchedUntil(screen, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		pickRowMenu(screen, "bob", "unblock");

		assertNoRows(screen, "blocked_channel_users_empty");
	}

	@Test
	public void trustedAndGaggedUsersAreListedAndRemoved() throws Exception {
		signInAsOwner();
		app.client.trustUser("news", "bob"); // the channel user's menus: Trust, Gag for ever
		app.client.muteUser("news", "bob", 0);
		ChannelAdminUserListActivity trusted = listWithRows(2);
		pickRowMenu(trusted, "bob", "menu_remove_trusted");
		assertNoRows(trusted, "trusted_channel_users_empty");

		ChannelAdminUserListActivity gagged = listWithRows(5);
		pickRowMenu(gagged, "bob", "menu_remove_gagged");
		assertNoRows(gagged, "gagged_channel_users_empty");
	}

	/**
	 * The moderator and administrator lists come from the channel's admin details (channel_admin_details), which the
	 * first opening of either screen asks for; the screens opened after list bob, a moderator, and carol, an
	 * administrator, and their menus take them off the server's lists and, as the server takes the change, off the
	 * screens.
	 */
	@Test
	public void moderatorsAndAdministratorsAreListedAndRemoved() throws Exception {
		signInAsOwner();
		app.client.addModerator("news", "bob"); // the channel user's menus: Add moderator, Add administrator
		app.client.addAdmin("news", "carol");
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			String details = "{\"command\":\"channel_admin_details\",\"name\":\"news\"}";
			assertTrue(SignedInApp.idleUntil(() -> !((List<?>) ask(bob, details).get("admin")).isEmpty()));
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			MainActivity.openChannelAdminUsers(host, "news", 3);
			Robolectric.buildActivity(ChannelAdminUserListActivity.class, shadowOf(host).getNextStartedActivity()).setup();
			ChannelWithSettings news = app.client.getContacts().findChannel("news");
			assertTrue("admin details received", SignedInApp.idleUntil(news::hasExtraFlagTwo));

			ChannelAdminUserListActivity moderators = listWithRows(3);
			pickRowMenu(moderators, "bob", "menu_remove_moderator");
			assertNoRows(moderators, "channel_moderators_empty");
			assertTrue(((List<?>) ask(bob, details).get("moderator")).isEmpty());
			ChannelAdminUserListActivity admins = listWithRows(4);
			pickRowMenu(admins, "carol", "menu_remove_admin");
			assertNoRows(admins, "channel_administrators_empty");
			assertTrue(((List<?>) ask(bob, details).get("admin")).isEmpty());
		}
	}

	/**
	 * bob, made a moderator of news by its owner, may open its user lists (blocked) but not its administrators, and
	 * the talk page's menu offers him those lists alone; once the owner takes the role back, the server refuses him
	 * the list and the screen says so.
	 */
	@Test
	public void moderatorOpensUserListsOnly() throws Exception {
		app = SignedInApp.signIn("bob");
		assertTrue(SignedInApp.idleUntil(app.client::isConnectedToServer));
		try (PeerClient alice = new PeerClient(app.port, "alice", "alice-pw")) {
			alice.ask("{\"command\":\"add_moderator\",\"to\":\"news\",\"username\":\"bob\"}");
			ChannelWithSettings news = app.client.addChannel("news", "", false, true, null);
			assertTrue("moderator's role from the channel's status", SignedInApp.idleUntil(news::canManageUsers));
			Menu menu = ((Toolbar) talkPage(news).findViewById(R.id.toolbar)).getMenu();
			assertEquals("the entry names the channel", AppGlobals.getNetworkFactory().getString("gagged_channel_users")
					.replace("%channel%", "news"), menu.findItem(R.id.details_menu_gagged).getTitle().toString());
			assertNull(menu.findItem(R.id.details_menu_moders));
			assertNull(menu.findItem(R.id.details_menu_admins));
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			MainActivity.openChannelAdminUsers(host, "news", 4);
			assertTrue(Robolectric.buildActivity(ChannelAdminUserListActivity.class, shadowOf(host).getNextStartedActivity())
					.setup().get().isFinishing());
			MainActivity.openChannelAdminUsers(host, "news", 1);
			ChannelAdminUserListActivity blocked = Robolectric.buildActivity(ChannelAdminUserListActivity.class,
					shadowOf(host).getNextStartedActivity()).setup().get();
			assertNoRows(blocked, "blocked_channel_users_empty");

			alice.ask("{\"command\":\"remove_moderator\",\"to\":\"news\",\"username\":\"bob\"}");
			assertNoRows(blocked, "blocked_channel_users_error");
		}
	}

	/**
	 * bob, put out of news by its owner (channel_kick), is told so, and the row's LINK connects him again; blocked in it,
	 * he is put out of it and told so: the channel's status to him says so (offline, blocked), which his history of news
	 * tells; the channel menu's Connect is refused him (the same status), so he stays out, and the row's LINK tells him why.
	 */
	@Test
	public void blockedUserIsKeptOut() throws Exception {
		app = SignedInApp.signIn("bob");
		ChannelWithSettings news = app.connectedChannel("news");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		try (PeerClient alice = new PeerClient(app.port, "alice", "alice-pw")) {
			alice.ask("{\"command\":\"channel_kick\",\"to\":\"news\",\"username\":\"bob\"}");
			assertTrue(SignedInApp.idleUntil(() -> toasted(null, "toast_channel_kicked")));
			assertTrue(SignedInApp.idleUntil(() -> ContactListsTest.link(main, "news") != null));
			ContactListsTest.link(main, "news").performClick();
			assertTrue(SignedInApp.idleUntil(() -> news.getStatus() == 2 && news.isConnected()));
			alice.ask("{\"command\":\"channel_block\",\"to\":\"news\",\"username\":\"bob\"}");
			assertTrue(SignedInApp.idleUntil(() -> news.getStatus() == 0 && !news.isConnected()));
			assertTrue(SignedInApp.idleUntil(() -> toasted(null, "toast_channel_blocked")));
			assertTrue("the kick and the block in his history", SignedInApp.idleUntil(() -> app.client.getHistory().loadPage(news, 0, 10, -1, null).getSource().size() == 2));
			app.client.signIn("news", null, false); // the channel menu's Connect
			assertTrue(news.isConnected());
			assertTrue(SignedInApp.idleUntil(() -> !news.isConnected()));
			assertEquals(0, news.getStatus());
			assertEquals(List.of("bob"), ask(alice, "{\"command\":\"get_subscribers_ex\",\"channel\":\"news\"}").get("subscribers_offline"));
			PopupWindow told = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			ContactListsTest.link(main, "news").performClick();
			assertTrue(SignedInApp.idleUntil(() -> toasted(told, "toast_channel_blocked")));
			assertEquals(0, news.getStatus());
		}
	}

	/** Whether the screen shows a toast other than the one given, in the words of the key for news. */
	private static boolean toasted(PopupWindow before, String key) {
		String text = AppGlobals.getNetworkFactory().getString(key);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before && text.contains("%channel%")
				&& text.replace("%channel%", "news").equals(ContactProfileTest.popupText().trim());
	}

	@Test
	public void alertSubscriberIsBlocked() throws Exception {
		signInAsOwner();
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			bob.ask("{\"command\":\"set_channel_alert\",\"name\":\"news\",\"level\":3}");
		}
		pickRowMenu(listWithRows(6), "bob", "block");

		ListAdapter blocked = ((ListView) listWithRows(1).findViewById(R.id.list)).getAdapter();
		assertEquals(1, blocked.getCount());
		assertEquals("bob", ((ContactRow) blocked.getItem(0)).contact.getName());
		// the block the server took is her own event in the channel's history, and its page tells it
		ChannelWithSettings news = app.client.getContacts().findChannel("news");
		List<?> items = app.client.getHistory().loadPage(news, 0, 10, -1, null).getSource();
		assertEquals(1, items.size());
		SystemMessage event = (SystemMessage) items.get(0);
		assertTrue(event.isFlagged());
		assertFalse("her own action", event.isOutgoing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openContact(news, null, null, DetailsView.ContactMenuMode.HISTORY);
		ListView page = main.findViewById(R.id.details_history_list);
		assertTrue(SignedInApp.idleUntil(() -> page.getAdapter() != null && page.getAdapter().getCount() > 0));
		TextView desc = page.getAdapter().getView(page.getAdapter().getCount() - 1, null, page).findViewById(R.id.desc);
		String text = AppGlobals.getNetworkFactory().getString("history_user_blocked_by_you");
		assertTrue(text.contains("%user%"));
		assertEquals(text.replace("%user%", "bob"), desc.getText().toString());
	}
}
