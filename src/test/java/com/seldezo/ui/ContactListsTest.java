package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.chat.item.ChatItem;
import app.chat.item.RecentsManager;
import app.device.Clock;
import app.history.ImageCallback;
import app.history.MessageItem;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.ContactList;
import app.roster.User;

import com.lanrinex.pocid.R;
import com.seldezo.core.cache.IconNode;
import com.seldezo.platform.App;
import com.seldezo.platform.audio.ToneAudio;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pttserver.PeerClient;

/**
 * Adding a channel and the main screen's lists: the add-channel button opens the add-channel screen;
 * the channel's profile, reached from there, adds it; the main screen adds it to the roster, the server's session
 * reports it online and the channels list shows it. The recents keep a received image's picture. Finding a
 * channel: the add-channel screen's Find button opens the channel search, which shows trending channels and
 * finds channels by name.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListsTest {
	private SignedInApp app;

	@After
	public void tearDown() {
		if (app != null) {
			app.stop();
		}
	}

	static void lists(View view, List<ListViewEx> out) {
		if (view instanceof ListViewEx && view.getId() == R.id.contacts_list) {
			out.add((ListViewEx) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				lists(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static String rows(MainActivity main) {
		List<ListViewEx> found = new ArrayList<>();
		lists(main.getWindow().getDecorView(), found);
		StringBuilder shown = new StringBuilder();
		for (ListViewEx list : found) {
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				AddressBookImportTest.texts(adapter.getView(i, null, list), shown);
			}
		}
		return shown.toString();
	}

	/**
	 * On a fresh install, the signed-in app downloads the server's list; its user (online) and channel are listed,
	 * the connected channel with its online count (alice alone), under the pager's tab titles.
	 */
	@Test
	public void signInListsTheServersContacts() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			bob.subscribe();
			assertTrue(SignedInApp.idleUntil(() -> app.client.getContacts().findUser("bob") != null
					&& app.client.getContacts().findChannel("ops") != null));
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			String available = App.getNetworkFactory().getString("status_available");
			assertTrue(SignedInApp.idleUntil(() -> rows(main).replaceAll("\n+", "\n").contains("bob\n" + available)
					&& rows(main).matches("(?s).*ops\n+1\n.*")));
			assertFalse(rows(main).contains(App.getNetworkFactory().getString("status_not_in_contacts")));
			assertEquals("alice", String.valueOf(main.getTitle())); // the user's name titles the contacts page
			StringBuilder tabs = new StringBuilder();
			AddressBookImportTest.texts(main.findViewById(R.id.Tabs), tabs);
			assertEquals(App.getNetworkFactory().getString("recents") + "\n" + App.getNetworkFactory().getString("contacts_users") + "\n"
					+ App.getNetworkFactory().getString("contacts_channels") + "\n", tabs.toString());
			// The current tab stands out (its checked background); each row shows its picture, then its name.
			ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.Tabs)).getChildAt(0);
			int current = ((ViewPager) main.findViewById(R.id.Pager)).getCurrentItem();
			for (int i = 0; i < strip.getChildCount(); i++) {
				assertEquals(i == current, ((ColorDrawable) strip.getChildAt(i).getBackground().getCurrent()).getAlpha() > 0);
			}
			List<ListViewEx> found = new ArrayList<>();
			lists(main.getWindow().getDecorView(), found);
			StringBuilder controls = new StringBuilder();
			for (ListViewEx list : found) {
				for (int i = 0; i < list.getChildCount(); i++) {
					ImageButton control = list.getChildAt(i).findViewById(R.id.details); // ops' connect control bears its word (a pill, not the bare dot)
					controls.append(control != null && control.isShown() ? control.getContentDescription() + (control.getDrawable().getIntrinsicWidth() > control.getDrawable().getIntrinsicHeight() ? " word" : " dot") : "");
					View thumbnail = list.getChildAt(i).findViewById(R.id.thumbnail);
					if (thumbnail != null) {
						int[] picture = new int[2];
						int[] name = new int[2];
						thumbnail.getLocationInWindow(picture);
						list.getChildAt(i).findViewById(R.id.name_text).getLocationInWindow(name);
						assertTrue(thumbnail.getWidth() > 0 && name[0] >= picture[0] + thumbnail.getWidth());
					}
				}
			}
			assertEquals(ContactNames.getConnectDisconnectText(null, false) + " word", controls.toString());
		}
	}

	/** The LINK control of the channel's row in the main screen's lists. */
	static View link(MainActivity main, String channel) {
		List<ListViewEx> found = new ArrayList<>();
		lists(main.getWindow().getDecorView(), found);
		for (ListViewEx list : found) {
			for (int i = 0; i < list.getChildCount(); i++) {
				View control = list.getChildAt(i).findViewById(R.id.details);
				if (control != null && control.isShown() && control.getTag() instanceof ChannelWithSettings && ((ChannelWithSettings) control.getTag()).getName().equals(channel)) {
					return control;
				}
			}
		}
		return null;
	}

	/** Ops' LINK disconnects the connected channel and, tapped again, connects it (bob sees alice leave and come back). */
	@Test
	public void linkDisconnectsAndConnects() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(SignedInApp.idleUntil(() -> link(main, "ops") != null && ContactActionsTest.call(() -> ContactActionsTest.connected(bob, "alice"))));
			link(main, "ops").performClick();
			assertTrue("disconnected", SignedInApp.idleUntil(() -> !ContactActionsTest.call(() -> ContactActionsTest.connected(bob, "alice"))));
			assertTrue(SignedInApp.idleUntil(() -> link(main, "ops") != null && ContactNames.getConnectDisconnectText(null, true).equals(link(main, "ops").getContentDescription())));
			link(main, "ops").performClick();
			assertTrue("connected", SignedInApp.idleUntil(() -> ContactActionsTest.call(() -> ContactActionsTest.connected(bob, "alice"))));
		}
	}

	/** The recents list: the one whose rows show the unread badges of a user and of a channel. */
	private static ListViewEx recents(MainActivity main) {
		List<ListViewEx> found = new ArrayList<>();
		lists(main.getWindow().getDecorView(), found);
		for (ListViewEx list : found) {
			if (badge(list, User.class) != null && badge(list, ChannelWithSettings.class) != null) {
				return list;
			}
		}
		return null;
	}

	/** The unread badge shown on the list's row of a contact of the type. */
	private static View badge(ListViewEx list, Class<?> type) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View counter = list.getChildAt(i).findViewById(R.id.counter);
			if (counter != null && counter.isShown() && type.isInstance(counter.getTag())) {
				return counter;
			}
		}
		return null;
	}

	/** The text of the list's badge of a contact of the type ("" for none). */
	private static String unread(ListViewEx list, Class<?> type) {
		View badge = badge(list, type);
		return badge == null ? "" : ((TextView) badge.findViewById(R.id.counter_text)).getText().toString();
	}

	/** The Recents tab's mark of unread messages. */
	static View mark(MainActivity main) {
		return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.Tabs)).getChildAt(0)).getChildAt(0).findViewById(R.id.flag);
	}

	/**
	 * On Recents, the unread badges ("3") of ops' and bob's rows open their history, which clears them, and new texts
	 * count from there; ops stays connected (bob sees alice in it). The Recents tab shows its coloured mark while texts are
	 * unread, whether bob's or ops' are read last. Voice makes rows too.
	 */
	@Test
	public void unreadBadgeOpensHistory() throws Exception {
		app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			bob.subscribe();
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(SignedInApp.idleUntil(() -> link(main, "ops") != null && ContactActionsTest.call(() -> ContactActionsTest.connected(bob, "alice"))));
			assertFalse("no mark", mark(main).isShown());
			for (int i = 1; i <= 3; i++) {
				bob.ask("{\"command\":\"text_message\",\"to\":\"alice\",\"message\":\"gate " + i + "\",\"uid\":\"g" + i + "\"}");
				bob.ask("{\"command\":\"channel_text_message\",\"to\":\"ops\",\"message\":\"dock " + i + "\",\"uid\":\"d" + i + "\"}");
			}
			((ViewPager) main.findViewById(R.id.Pager)).setCurrentItem(0); // Recents
			assertTrue("badges", SignedInApp.idleUntil(() -> recents(main) != null && unread(recents(main), ChannelWithSettings.class).equals("3")
					&& unread(recents(main), User.class).equals("3")));
			assertTrue("mark", SignedInApp.idleUntil(() -> mark(main).isShown() && mark(main).getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) mark(main).getBackground()).getAlpha() > 0));
			ListViewEx list = recents(main);
			for (Class<?> type : new Class<?>[] {ChannelWithSettings.class, User.class}) {
				assertTrue(type.getSimpleName(), SignedInApp.idleUntil(() -> unread(list, type).equals("3")));
				read(main, list, type);
			}
			assertTrue("mark gone", SignedInApp.idleUntil(() -> !mark(main).isShown()));
			// New texts count from there.
			for (int i = 4; i <= 5; i++) {
				bob.ask("{\"command\":\"text_message\",\"to\":\"alice\",\"message\":\"gate " + i + "\",\"uid\":\"g" + i + "\"}");
				bob.ask("{\"command\":\"channel_text_message\",\"to\":\"ops\",\"message\":\"dock " + i + "\",\"uid\":\"d" + i + "\"}");
			}
			assertTrue("new badges", SignedInApp.idleUntil(() -> unread(list, ChannelWithSettings.class).equals("2") && unread(list, User.class).equals("2")));
			// Read the other way round: the mark stays while ops' texts are unread and goes once they are read last.
			read(main, list, User.class);
			assertTrue("mark for ops", SignedInApp.idleUntil(() -> mark(main).isShown()));
			read(main, list, ChannelWithSettings.class);
			assertTrue("mark gone, ops read last", SignedInApp.idleUntil(() -> !mark(main).isShown()));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertEquals(2, app.client.getContacts().findChannel("ops").getStatus());
			assertTrue(ContactActionsTest.connected(bob, "alice"));
			// bob's voice message to alice, then his one on ops, puts each at the top with its received voice row, which
			// names the message that the history keeps and, once it played, doesn't show it downloading (status 6).
			List<byte[]> packets = new ArrayList<>();
			ToneAudio.microphone(true);
			int ms = ToneAudio.opusSecond(packets);
			// The app dates a received voice message by its clock (the server's time at sign-in plus SystemClock's time since, here
			// the looper's), the server bob's texts by the wall clock; the looper's time falls behind while the test runs without
			// idling it (the more so under load), which would date the voice before the texts. Idle until the clocks agree.
			assertTrue("clock", SignedInApp.idleUntil(() -> Clock.getBaseTime() >= System.currentTimeMillis()));
			for (Contact to : new Contact[] {app.client.getContacts().findUser("bob"), app.client.getContacts().findChannel("ops")}) {
				ContactActionsTest.say(bob, to instanceof ChannelWithSettings ? "ops" : "alice", 10 + to.getType(), packets, ms);
				assertTrue(to + " played", SignedInApp.idleUntil(app.client.getAudio()::isPlaying));
				assertTrue(to + " on top", SignedInApp.idleUntil(() -> top(list) != null && to.isSameContact(top(list).getTarget())
						&& top(list).getType() == 1 && top(list).isIncoming() && top(list).getStatus() != 6 && !app.client.getAudio().isPlaying()
						&& app.client.getHistory().loadPage(to, 0, 20, -1, null).getSource().stream().anyMatch(m -> ((MessageItem) m).getId().equals(top(list).getHid()))));
			}
		}
	}

	/** Opens the history from the badge of the type's row, goes back to the lists and sees the row show no badge. */
	private static void read(MainActivity main, ListViewEx list, Class<?> type) throws InterruptedException {
		View badge = badge(list, type);
		badge.performClick();
		assertTrue(type.getSimpleName() + " history", SignedInApp.idleUntil(() -> main.isHistoryOpenFor((Contact) badge.getTag())));
		for (int back = 0; back < 2; back++) { // Back from the history to the talk page, then to the lists
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(type.getSimpleName() + " read", SignedInApp.idleUntil(() -> unread(list, type).isEmpty()));
	}

	/** The recents item of the list's first row. */
	private static ChatItem top(ListViewEx list) {
		Object row = list.getAdapter().getItem(0);
		return row instanceof RecentItemView ? ((RecentItemView) row).getChatItem() : null;
	}

	/**
	 * A contact that the roster reads back from its last save (bob, taken off the list since, as a left ad-hoc group is
	 * before a group's status reloads the roster) counts its unread texts in the list's unread counter, which the lists observe.
	 */
	@Test
	public void reloadedContactCountsUnread() throws Exception {
		app = SignedInApp.signIn("alice");
		ContactList contacts = app.client.getContacts();
		assertTrue(SignedInApp.idleUntil(() -> contacts.findUser("bob") != null));
		contacts.save();
		contacts.remove(contacts.findUser("bob"));
		contacts.load();
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			bob.ask("{\"command\":\"text_message\",\"to\":\"alice\",\"message\":\"gate 1\",\"uid\":\"g1\"}");
			assertTrue(SignedInApp.idleUntil(() -> contacts.findUser("bob").getUnreadCount() == 1));
			assertEquals(1, contacts.getUnreadChanges().getCount());
		}
	}

	/** The main screen, open at the sign-in, drops the queued network tasks as the session starts; the server's contacts still reach the roster. */
	@Test
	public void signInFromTheMainScreenListsTheServersContacts() throws Exception {
		SignedInApp.started();
		Robolectric.buildActivity(MainActivity.class).setup();
		app = SignedInApp.signIn("alice");
		assertTrue(SignedInApp.idleUntil(() -> app.client.getContacts().findUser("bob") != null
				&& app.client.getContacts().findChannel("ops") != null));
	}

	@Test
	public void addedChannelIsListedOnline() throws Exception {
		app = SignedInApp.signIn("alice");
		assertTrue(SignedInApp.idleUntil(app.client::isConnectedToServer));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the screens the start opened
		}
		main.startAddChannel(); // the channels page's add button
		Intent addChannel = shadowOf(main).getNextStartedActivity();
		assertEquals(AddChannelActivity.class.getName(), addChannel.getComponent().getClassName());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		intent.putExtra("type", ProfileActivity.ProfileType.ADD.toString());
		intent.putExtra("contact_name", "news");
		intent.putExtra("contact_type", 1);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		ContactProfileTest.button(profile.getWindow().getDecorView(), App.getNetworkFactory().getString("menu_add_to_contacts")).performClick();
		assertEquals(14, shadowOf(profile).getResultCode());
		// The add-channel and find screens hand result 14 back to the main screen as it is.
		shadowOf(main).receiveResult(addChannel, 14, shadowOf(profile).getResultIntent());

		assertTrue(SignedInApp.idleUntil(() -> app.client.getContacts().findChannel("news") != null
				&& app.client.getContacts().findChannel("news").getStatus() == 2));
		assertTrue(SignedInApp.idleUntil(() -> rows(main).contains("news")));
	}

	/** Recents: an image from bob is bob's last recents item, whose row gets the small picture the recents kept. */
	@Test
	public void recentsKeepReceivedImage() throws Exception {
		app = SignedInApp.signIn("alice");
		User bob = (User) app.client.getContacts().addContact(new User("bob"));
		GalleryTest.sendImage(app, "alice");
		RecentsManager recents = app.client.getMessages();
		ChatItem last = recents.getLastItem(bob);

		final byte[][] picture = new byte[1][];
		recents.requestImage(last, new ImageCallback() {
			@Override public void onLoaded(String hash, IconNode image, boolean retry) { }
			@Override public void onSaved(String hash, byte[] data, boolean retry, String path) { picture[0] = data; }
			@Override public void onCancelled(String hash, boolean sync) { }
			@Override public boolean shouldLoad(String hash, boolean sync) { return true; }
		}, null, false);
		assertTrue("kept", SignedInApp.idleUntil(() -> picture[0] != null));
	}

	/** The texts of a list's rows. */
	static String shown(ListView list) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			AddressBookImportTest.texts(list.getAdapter().getView(i, null, list), shown);
		}
		return shown.toString();
	}

	/**
	 * The add-channel screen's Find opens the channel search on its suggestions page, with the search service's
	 * trending channels (its fixed host, through ServiceProxy); a name searched for lists the channels found.
	 */
	@Test
	public void findSearchesChannels() throws Exception {
		app = SignedInApp.signIn("alice");
		try (ServiceProxy proxy = new ServiceProxy(app.port)) {
			AddChannelActivity screen = Robolectric.buildActivity(AddChannelActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), AddChannelActivity.class)).setup().get();
			screen.findViewById(R.id.add_channel_find).performClick();
			Intent find = shadowOf(screen).getNextStartedActivity();
			assertEquals(FindChannelActivity.class.getName(), find.getComponent().getClassName());

			FindChannelActivity search = Robolectric.buildActivity(FindChannelActivity.class, find).setup().get();
			ListView suggestions = search.findViewById(R.id.find_channel_suggestions_list);
			assertEquals(suggestions, ((ViewFlipper) search.findViewById(R.id.find_channel_flipper)).getCurrentView());
			assertTrue("trending", SignedInApp.idleUntil(() -> shown(suggestions).contains("ops") && shown(suggestions).contains("news")));

			((EditText) search.findViewById(R.id.find_channel_name)).setText("op");
			search.findViewById(R.id.find_channel_search).performClick();
			ListView found = search.findViewById(R.id.find_channel_list);
			assertTrue("found", SignedInApp.idleUntil(() -> shown(found).contains("ops")));
			assertFalse(shown(found).contains("news"));
		}
	}
}
