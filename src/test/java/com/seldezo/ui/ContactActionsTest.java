package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.roster.Channel;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.User;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.IncomingMessage;
import com.seldezo.client.core.ListEditRequest;
import com.seldezo.client.core.MessageManager;
import com.seldezo.platform.App;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.audio.ToneAudio;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PeerClient;

/**
 * Finding and adding a user, inviting by email with its invite link, and the per-contact actions of the main screen's
 * contact menu: connect, disconnect, mute, make default and delete, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactActionsTest {
	private SignedInApp app;

	@After
	public void tearDown() {
		if (app != null) {
			app.stop();
		}
	}

	private static AddUserActivity search(String query) throws InterruptedException {
		AddUserActivity screen = Robolectric.buildActivity(AddUserActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AddUserActivity.class)).setup().get();
		((EditText) screen.findViewById(R.id.add_contact_name)).setText(query);
		screen.findViewById(R.id.add_contact_search).performClick();
		return screen;
	}

	/** The search finds carol; her row opens her profile, whose Add puts her in the roster and asks the server, which tells carol. */
	@Test
	public void findAndAddUser() throws Exception {
		app = SignedInApp.signIn("alice");
		AddUserActivity screen = search("carol");
		ListViewEx list = screen.findViewById(R.id.add_contact_search_list);
		assertTrue("found", SignedInApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("carol", open.getStringExtra("contact_name"));

		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
		ContactProfileTest.button(profile.getWindow().getDecorView(), App.getNetworkFactory().getString("menu_add_to_contacts")).performClick();
		assertTrue(SignedInApp.idleUntil(() -> app.client.getContacts().findUser("carol") != null));
		try (PeerClient carol = new PeerClient(app.server.getPort(), "carol", "carol-pw")) {
			// alice's authorization request waits for carol among her offline messages.
			assertTrue(SignedInApp.idleUntil(() -> call(() -> carol.ask("{\"command\":\"offline_get\"}").get("count")).equals(1L)));
		}
	}

	/** A call to the server replacement from inside a wait's condition. */
	static <T> T call(Callable<T> request) {
		try {
			return request.call();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** An email address nobody has is named on the empty result and offers the invitation, which ends in the mail app's chooser. */
	@Test
	public void inviteByEmail() throws Exception {
		app = SignedInApp.signIn("alice");
		AddUserActivity screen = search("dave@example.com");
		View invite = screen.findViewById(R.id.add_contact_search_invite);
		// The empty result's page, with the invitation to that address.
		assertTrue("nobody found", SignedInApp.idleUntil(() -> screen.flipper.getDisplayedChild() == 2));
		String none = ((TextView) screen.findViewById(R.id.add_contact_search_not_found)).getText().toString();
		assertTrue(none, none.contains("dave@example.com"));
		assertEquals(View.VISIBLE, invite.getVisibility());
		invite.performClick();
		assertTrue("mail chooser", SignedInApp.idleUntil(() -> {
			Intent next = shadowOf(screen).getNextStartedActivity();
			return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
		}));
	}

	/**
	 * With the invitation service and the link shortener reachable (their fixed hosts, through ServiceProxy), the
	 * invitation to an address carries the invite link: the service's code for the invitation in a dynamic link,
	 * shortened.
	 */
	@Test
	public void invitationCarriesTheShortInviteLink() throws Exception {
		app = SignedInApp.signIn("alice");
		try (ServiceProxy proxy = new ServiceProxy(app.port)) {
			AddUserActivity screen = search("dave@example.com");
			assertTrue("nobody found", SignedInApp.idleUntil(() -> screen.flipper.getDisplayedChild() == 2));
			screen.findViewById(R.id.add_contact_search_invite).performClick();
			Intent[] chooser = new Intent[1];
			assertTrue("mail chooser", SignedInApp.idleUntil(() -> (chooser[0] = shadowOf(screen).getNextStartedActivity()) != null));
			Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
			String text = mail.getStringExtra(Intent.EXTRA_TEXT);
			String link = text.substring(text.lastIndexOf(' ') + 1);
			assertEquals(App.getLocalizer().getString("email_invite").replace("%username%", "alice").replace("%download%", link), text);
			assertTrue(link, link.startsWith("https://links.example/"));
			// The service's invitation of dave by alice, whose code the short link's long link carries.
			Map.Entry<String, Map<String, Object>> invitation = app.server.invitations.entrySet().iterator().next();
			assertEquals(List.of("alice", List.of("dave@example.com")), List.of(invitation.getValue().get("from"), invitation.getValue().get("to")));
			HttpURLConnection open = (HttpURLConnection) new URL(link).openConnection();
			open.setInstanceFollowRedirects(false);
			assertEquals(302, open.getResponseCode());
			assertTrue(open.getHeaderField("Location"), open.getHeaderField("Location").contains("data?user-invite=" + invitation.getKey() + "&"));
		}
	}

	@SuppressWarnings("unchecked")
	static boolean connected(PeerClient peer, String user) throws Exception {
		List<Object> online = (List<Object>) peer.ask("{\"command\":\"get_subscribers_ex\",\"channel\":\"ops\"}").get("subscribers");
		return online.stream().anyMatch(o -> user.equals(((Map<String, Object>) o).get("n")));
	}

	/**
	 * The channel menu's Disconnect and Connect act on the server (bob sees alice leave and come back); the
	 * channel's talk page shows Connect once disconnected, in another look than Disconnect; Mute in its actions menu mutes.
	 */
	@Test
	public void connectDisconnectMute() throws Exception {
		app = SignedInApp.signIn("alice");
		ChannelWithSettings ops = app.client.addChannel("ops", "", true, true, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			assertTrue(SignedInApp.idleUntil(() -> ops.getStatus() == 2 && call(() -> connected(bob, "alice"))));

			main.openContact(ops, null, null, DetailsView.ContactMenuMode.NORMAL);
			assertTrue("ops' talk page", SignedInApp.idleUntil(() -> main.findViewById(R.id.details_button_disconnect).isShown()));
			main.onContactMenuItem(ops, R.id.menu_disconnect_channel, null, null);
			assertTrue("disconnected", SignedInApp.idleUntil(() -> !call(() -> connected(bob, "alice"))));
			assertTrue(SignedInApp.idleUntil(() -> ops.getStatus() == 0 && !ops.isConnected()));
			assertTrue("connect shows", SignedInApp.idleUntil(() -> main.findViewById(R.id.details_button_connect).isShown()));
			assertNotEquals(shapeColor(main.findViewById(R.id.details_button_connect)), shapeColor(main.findViewById(R.id.details_button_disconnect)));

			main.onContactMenuItem(ops, R.id.menu_connect_channel, null, null);
			assertTrue("connected", SignedInApp.idleUntil(() -> call(() -> connected(bob, "alice"))));
			assertTrue(SignedInApp.idleUntil(() -> ops.getStatus() == 2 && ops.isConnected()));
		}
		main.findViewById(R.id.details_button_actions).performClick();
		PopupWindow actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Its rows stand on the menu's own solid colour, not over the talk page, with no empty radio ring.
		assertEquals(PixelFormat.OPAQUE, actions.getBackground().getOpacity());
		assertFalse(actions.getContentView().findViewById(R.id.details_menu_mute).findViewById(R.id.radio).isShown());
		actions.getContentView().findViewById(R.id.details_menu_mute).performClick();
		// Muted, and the account keeps it among its muted contacts.
		assertTrue(SignedInApp.idleUntil(() -> ops.isMuted() && String.valueOf(AppGlobals.getCurrentAccount().toJson().optJSONArray("muted")).contains("\"ops\"")));
	}

	/** The colour of the solid shape that a talk page control's background shows. */
	private static int shapeColor(View control) {
		return ((GradientDrawable) ((LayerDrawable) control.getBackground().getCurrent()).getDrawable(0)).getColor().getDefaultColor();
	}

	/**
	 * Bob's row in the users list, long-pressed, offers "Make default contact" (no network default here), which
	 * makes him, online, the default contact; a channel made the default later takes the mark from him.
	 */
	@Test
	public void userMenuMakesDefaultContact() throws Exception {
		app = SignedInApp.signIn("alice");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		try (PeerClient peer = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			peer.subscribe();
			User bob = app.onlineUser("bob");
			ViewGroup pager = main.findViewById(R.id.Pager);
			ListView[] list = {null};
			int[] row = {-1};
			assertTrue("bob's row", SignedInApp.idleUntil(() -> {
				for (int i = 0; i < pager.getChildCount(); i++) {
					list[0] = pager.getChildAt(i).findViewById(R.id.contacts_list);
					for (row[0] = 0; list[0] != null && list[0].getAdapter() != null && row[0] < list[0].getAdapter().getCount(); row[0]++) {
						if (bob.equals(ListViews.getContactAt(list[0], row[0]))) {
							return true;
						}
					}
				}
				return false;
			}));
			list[0].getOnItemLongClickListener().onItemLongClick(list[0], null, row[0], list[0].getAdapter().getItemId(row[0]));
			ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			String title = App.getNetworkFactory().getString("menu_set_default_contact");
			int item = 0;
			while (item < menu.getAdapter().getCount()
					&& !title.equals(((TextView) menu.getAdapter().getView(item, null, menu).findViewById(R.id.name_text)).getText().toString())) {
				item++;
			}
			assertTrue("no " + title + " in the menu", item < menu.getAdapter().getCount());
			menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, menu.getAdapter().getItemId(item));
			assertEquals(bob, app.client.getRecentChannel());
			assertTrue("bob is marked as the default (the menu offers to clear it)", bob.isSelectedFlag());

			// bob gone offline, the channel made the default takes the mark from him
			peer.close();
			assertTrue(SignedInApp.idleUntil(() -> !bob.isConnected()));
			ChannelWithSettings ops = app.connectedChannel("ops");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen drops the same menu action again within half a second
			main.onContactMenuItem(ops, R.id.menu_set_default_contact, null, null);
			assertTrue(ops.isSelectedFlag());
			assertFalse("one default contact at a time", bob.isSelectedFlag());
		}
	}

	/**
	 * Rename in the actions menu of bob's and of ops' talk page: the name given titles the page and, back on the
	 * lists, the contact's row.
	 */
	@Test
	public void renameUserAndChannel() throws Exception {
		app = SignedInApp.signIn("alice");
		ChannelWithSettings ops = app.connectedChannel("ops");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		try (PeerClient peer = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			peer.subscribe();
			rename(main, app.onlineUser("bob"), "Bobby", 1);
			rename(main, ops, "Operations", 2);
		}
	}

	/** Renames contact to name in its talk page's actions menu, then shows the lists on the tab that lists it. */
	private static void rename(MainActivity main, Contact contact, String name, int tab) throws Exception {
		main.openContact(contact, null, null, DetailsView.ContactMenuMode.NORMAL);
		assertTrue(SignedInApp.idleUntil(() -> contact.getName().equals(String.valueOf(main.getTitle()))));
		main.findViewById(R.id.details_button_actions).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.details_menu_rename).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("the talk page's title", SignedInApp.idleUntil(() -> name.equals(String.valueOf(main.getTitle()))));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((ViewPager) main.findViewById(R.id.Pager)).setCurrentItem(tab);
		assertTrue("the row", SignedInApp.idleUntil(() -> name.equals(rowName(main, contact))));
	}

	/** The name that the contact's row in the main screen's lists shows (null without a row). */
	private static String rowName(MainActivity main, Contact contact) {
		ViewGroup pager = main.findViewById(R.id.Pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = pager.getChildAt(i).findViewById(R.id.contacts_list);
			for (int row = 0; list != null && list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
				if (contact.equals(ListViews.getContactAt(list, row))) {
					return String.valueOf(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.name_text)).getText());
				}
			}
		}
		return null;
	}

	/**
	 * Bob's voice message on ops offers "Rate bob" in the actions menu of the channel's talk page; its vote up goes
	 * to the channel, whose server keeps alice's like of the message. Its "Mute bob" mutes him here: his next message plays
	 * silenced (its muted flag mutes its decoder) and the menu offers "Unmute bob" then, which takes it back. (The app enables the vote buttons only with the
	 * votes that a channel's status gives on the public network, which no session reaches here: the button is pressed
	 * as it is.)
	 */
	@Test
	public void rateTheLastTalker() throws Exception {
		app = SignedInApp.signIn("alice");
		ChannelWithSettings ops = app.connectedChannel("ops");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openContact(ops, null, null, DetailsView.ContactMenuMode.NORMAL);
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			bob.subscribe();
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"ops\"}");
			// A second of a tone in Opus packets of the app's own encoder, as the app's sender announces them (no uid to a channel).
			List<byte[]> packets = new ArrayList<>();
			ToneAudio.microphone(true);
			int ms = ToneAudio.opusSecond(packets);
			say(bob, "ops", 7, packets, ms);
			assertTrue("bob's message", SignedInApp.idleUntil(() -> ops.getActiveStream() != null && "ops".equals(String.valueOf(main.getTitle()))));
			actionsRow(main, "details_menu_rate_last", "%username%").findViewById(R.id.menu_vote_up).performClick();
			assertTrue("alice's like", SignedInApp.idleUntil(() -> app.server.votes.values().contains(Map.of("alice", 1))));
			MessageManager talk = app.client.getAudio();
			actionsRow(main, "details_menu_mute_user", "%name%").performClick();
			say(bob, "ops", 8, packets, ms);
			assertTrue("muted", SignedInApp.idleUntil(() -> talk.getActiveMessage() != null && talk.getActiveMessage().isPreview()));
			IncomingMessage muted = talk.getActiveMessage();
			actionsRow(main, "details_menu_unmute_user", "%name%").performClick();
			actionsRow(main, "details_menu_mute_user", "%name%");
			// after his muted message, his next one plays, heard (sent while that one still plays, it could reach its idle time queued)
			assertTrue("muted message over", SignedInApp.idleUntil(() -> talk.getActiveMessage() != muted));
			say(bob, "ops", 9, packets, ms);
			assertTrue("unmuted", SignedInApp.idleUntil(() -> talk.getActiveMessage() != null && talk.getActiveMessage() != muted && !talk.getActiveMessage().isPreview()));
		}
	}

	/** bob says the packets (ms each) to the user or channel named to as message id, as the app's sender announces them (no uid to a channel). */
	static void say(PeerClient bob, String to, int id, List<byte[]> packets, int ms) throws Exception {
		bob.ask("{\"command\":\"message\",\"message_id\":\"" + id + "\",\"to\":\"" + to + "\",\"codec\":\"opus\",\"duration\":" + ms + ",\"codec_header\":\"\"}");
		for (int i = 0; i < packets.size(); i++) {
			bob.audio(id, i + 1, ms, packets.get(i));
		}
		bob.ask("{\"command\":\"end_message\",\"message_id\":\"" + id + "\",\"to\":\"" + to + "\",\"size\":" + packets.size() + "}");
	}

	/** The row of the talk page's actions menu, opened, whose text is the string named key, its placeholder naming bob. */
	private static View actionsRow(MainActivity main, String key, String placeholder) {
		main.findViewById(R.id.details_button_actions).performClick();
		ViewGroup menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu);
		String text = App.getNetworkFactory().getString(key).replace(placeholder, "bob");
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (text.equals(((TextView) menu.getChildAt(i).findViewById(R.id.menu_text)).getText().toString())) {
				return menu.getChildAt(i);
			}
		}
		throw new AssertionError("no " + text + " in the actions menu");
	}

	/** Delete on a user and on a channel, confirmed, takes them off the roster; the channel is left on the server. */
	@Test
	public void deleteUserAndChannel() throws Exception {
		app = SignedInApp.signIn("alice");
		User bob = app.client.createContact("bob", false, null, true, false, null);
		ChannelWithSettings ops = app.client.addChannel("ops", "", false, true, null);
		assertTrue(SignedInApp.idleUntil(() -> ops.getStatus() == 2));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.onContactMenuItem(bob, R.id.menu_delete_contact, null, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("user deleted", SignedInApp.idleUntil(() -> app.client.getContacts().findUser("bob") == null));

		main.onContactMenuItem(ops, R.id.menu_delete_contact, null, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("channel left", SignedInApp.idleUntil(() -> app.client.getContacts().findChannel("ops") == null));
		try (PeerClient peer = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			Map<String, Object> subscribers = peer.ask("{\"command\":\"get_subscribers_ex\",\"channel\":\"ops\"}");
			assertFalse(String.valueOf(subscribers).contains("alice"));
		}
	}

	/**
	 * A channel still connecting (status 6, as a tap on its row's link leaves it till the server answers) offers
	 * Disconnect in its row's menu, and the item works: the channel is left.
	 */
	@Test
	public void connectingChannelMenuDisconnects() throws Exception {
		app = SignedInApp.signIn("alice");
		ChannelWithSettings ops = app.connectedChannel("ops");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup pager = main.findViewById(R.id.Pager);
		ListView[] list = {null};
		int[] row = {-1};
		assertTrue("ops' row", SignedInApp.idleUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				list[0] = pager.getChildAt(i).findViewById(R.id.contacts_list);
				for (row[0] = 0; list[0] != null && list[0].getAdapter() != null && row[0] < list[0].getAdapter().getCount(); row[0]++) {
					if (ops.equals(ListViews.getContactAt(list[0], row[0]))) {
						return true;
					}
				}
			}
			return false;
		}));
		app.client.postSetChannelFlag("ops", true);
		assertEquals(6, ops.getStatus());
		list[0].getOnItemLongClickListener().onItemLongClick(list[0], null, row[0], list[0].getAdapter().getItemId(row[0]));
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String title = App.getNetworkFactory().getString("menu_disconnect_channel");
		int item = 0;
		while (item < menu.getAdapter().getCount()
				&& !title.equals(((TextView) menu.getAdapter().getView(item, null, menu).findViewById(R.id.name_text)).getText().toString())) {
			item++;
		}
		assertTrue("no " + title + " in the menu", item < menu.getAdapter().getCount());
		View disconnect = menu.getAdapter().getView(item, null, menu);
		assertTrue("disconnect enabled while connecting", disconnect.isEnabled());
		menu.performItemClick(disconnect, item, menu.getAdapter().getItemId(item));
		assertFalse(ops.isConnected());
	}

	/** Blocking a channel (ListEditRequest.blockedChannelsList) asks the server to add it to the blocked channels list. */
	@Test
	public void blockChannelAddsItToTheBlockedList() throws Exception {
		app = SignedInApp.signIn("alice");
		ListEditRequest.blockedChannelsList(app.client, new Channel("news", 0)).execute(null, null);
		assertTrue(SignedInApp.idleUntil(() -> app.server.listEdits.stream().anyMatch(e -> "blocked_channels_list".equals(e.get("name")))));
		Map<String, Object> edit = app.server.listEdits.stream().filter(e -> "blocked_channels_list".equals(e.get("name"))).findFirst().get();
		assertEquals(List.of(Map.of("name", "news")), edit.get("add"));
		assertFalse(edit.containsKey("rem"));
	}
}
