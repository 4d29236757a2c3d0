package com.seldezo.client.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.device.Clock;
import app.expiry.RelayServer;
import app.history.AbstractItem;
import app.history.HistoryManager;
import app.history.HistoryPlayer;
import app.history.MessageItem;
import app.history.SendListener;
import app.roster.User;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.audio.ToneAudio;
import com.seldezo.platform.input.SimulatedPttButton;
import com.seldezo.pttbuttons.ButtonEvent;
import com.lanrinex.pocid.R;
import com.seldezo.ui.AdvancedSettingsActivity;
import com.seldezo.ui.HistoryMessageItem;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.ShareActivity;
import com.seldezo.ui.SignedInApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PeerClient;

/**
 * Talk and the voice history as alice signed in to the server replacement, with the main screen shown;
 * bob is a second user on the server, online with the codecs the app plays. The microphone gives a 440 Hz tone in
 * real time.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
	private SignedInApp app;
	private PeerClient bob;
	private ActivityController<MainActivity> main;
	private MainActivity screen;
	private final List<byte[]> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
	private int packetMs;

	@Before
	public void setUp() throws Exception {
		ToneAudio.microphone(true);
		app = SignedInApp.signIn("alice");
		bob = new PeerClient(app.server.getPort(), "bob", "bob-pw");
		assertTrue(SignedInApp.idleUntil(app.client::isConnectedToServer));
		app.client.getContacts().addContact(new User("bob"));
		screen = (main = Robolectric.buildActivity(MainActivity.class).setup()).get();
		bob.subscribe();
		bob.ask("{\"command\":\"status_update\",\"status\":\"online\",\"codec\":[\"amr\",\"opus\"]}");
		// His subscribe makes him online before his status_update names his codecs; a talk start needs those.
		assertTrue(SignedInApp.idleUntil(() -> app.client.getContacts().getByName("bob").isAvailable()
				&& app.client.getContacts().getByName("bob").supportsEncoder(Analytics.getAudioStreams().getCount())));
	}

	@After
	public void tearDown() throws Exception {
		// A main screen left busy (its permission request unanswered) would stay counted in the app's activity tracker,
		// which outlives the test.
		if (main != null) main.destroy();
		if (bob != null) bob.close();
		if (app != null) app.stop();
	}

	/**
	 * bob's row tapped in the users list opens his talk page, whose options button opens its options popup; its talk
	 * button held for a second (it looks activated meanwhile) presses the screen PTT key through the key router: the recorded tone goes to bob as a
	 * voice message ('message', audio frames, 'end_message'), alice's history keeps it under the id the message named
	 * and the page's history tab lists it; alice, busy before, is available again ("auto available on send", on by
	 * default); all this after TCP-only was ticked and unticked on the Advanced screen. The key router keeps the client of the first app started in the test JVM (it reads App.client once),
	 * so this stays the class's first test in JUnit's order.
	 */
	@Test
	public void pttSendsVoiceMessageToPeer() throws Exception {
		ClientCore client = app.client;
		// TCP-only is off for the host's network (the default): the session's relay sends its keep-alive (rlka) by UDP
		// to the server, which echoes it.
		assertTrue("rlka by UDP", SignedInApp.idleUntil(() -> app.server.relayKeepAlives.getOrDefault("alice", 0) > 0));
		// The relay takes the echo (which ends its switching to UDP): its next rlka comes after its 30 s interval, not 5 s
		// later as the resend of one unanswered (times on the looper's clock, which the relay's timers keep).
		int[] rlka = {app.server.relayKeepAlives.get("alice")};
		assertTrue(SignedInApp.idleUntil(() -> app.server.relayKeepAlives.get("alice") > rlka[0]));
		long rlkaAt = SystemClock.elapsedRealtime();
		rlka[0] = app.server.relayKeepAlives.get("alice");
		assertTrue(SignedInApp.idleUntil(() -> app.server.relayKeepAlives.get("alice") > rlka[0]));
		assertTrue("rlka echo taken", SystemClock.elapsedRealtime() - rlkaAt > 15000);
		// TCP-only (of the host's network, mobile) ticked, then unticked, on the Advanced screen: the relay leaves UDP,
		// then sends its rlka by UDP again (none came while ticked), so the voice message below reaches bob whole.
		for (boolean tcpOnly : new boolean[] {true, false}) {
			rlka[0] = app.server.relayKeepAlives.get("alice");
			ActivityController<AdvancedSettingsActivity> advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup();
			advanced.get().findViewById(R.id.advanced_tcp_only_mobile).performClick();
			advanced.get().finish();
			advanced.pause();
			assertTrue(SignedInApp.idleUntil(() -> RelayServer.getInstance().isTcpOnly() == tcpOnly));
		}
		assertTrue("rlka after TCP-only", SignedInApp.idleUntil(() -> app.server.relayKeepAlives.get("alice") > rlka[0]));
		SignedInApp.tapRow(screen, "bob");
		View talk = screen.findViewById(R.id.details_button);
		assertTrue("talk page", SignedInApp.idleUntil(() -> talk.isShown() && "bob".equals(String.valueOf(screen.getTitle()))));
		screen.findViewById(R.id.details_button_options).performClick();
		PopupWindow options = shadowOf(screen.getApplication()).getLatestPopupWindow();
		assertTrue(options.isShowing() && options.getContentView().findViewById(R.id.volume).isShown());
		options.dismiss();
		client.scheduleUpdate(3, false);
		Drawable idle = talk.getBackground().getCurrent();
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(SignedInApp.idleUntil(() -> client.getAudio().getOutgoingMessage() != null));
		// While it talks, the talk button is activated, which its look shows.
		assertTrue("talking look", SignedInApp.idleUntil(() -> talk.isActivated() && talk.getBackground().getCurrent() != idle));
		Thread.sleep(1000);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(SignedInApp.idleUntil(() -> client.getAudio().getOutgoingMessage() == null));
		assertTrue("idle look", SignedInApp.idleUntil(() -> !talk.isActivated() && talk.getBackground().getCurrent() == idle));
		assertEquals(2, client.getStatus());

		List<byte[]> audio = new ArrayList<>();
		Map<String, Object> start = bob.pushed("message", audio);
		assertEquals("alice", bob.from);
		Map<String, Object> end = bob.pushed("end_message", audio);
		assertTrue("audio frames: " + audio.size(), audio.size() >= 5);
		assertEquals((long) audio.size(), end.get("size"));
		bob.publishKey();
		assertTrue("bob's key", SignedInApp.idleUntil(((User) client.getContacts().getByName("bob"))::isTunnelCapable));
		List<?> sent = client.getHistory().loadPage(client.getContacts().getByName("bob"), 0, 10, -1, null).getSource();
		assertEquals(1, sent.size());
		assertEquals(start.get("uid"), ((MessageItem) sent.get(0)).getId());
		// The open talk page's history tab (the contact menu's item) lists it.
		assertTrue(screen.onContactMenuItem(client.getContacts().getByName("bob"), R.id.menu_open_history, null, null));
		ListView page = screen.findViewById(R.id.details_history_list);
		assertTrue(SignedInApp.idleUntil(() -> page.isShown() && page.getCount() > 0
				&& page.getAdapter().getItem(page.getCount() - 1) instanceof HistoryMessageItem));
		// Still online once the message ended: a text typed there reaches bob.
		((EditText) screen.findViewById(R.id.details_history_edit)).setText("over");
		screen.findViewById(R.id.menu_send).performClick();
		assertEquals("over", SignedInApp.pushed(bob, "text_message").get("message"));
	}

	/**
	 * bob sends a voice message (a second of a tone, Opus packets from the app's own encoder, announced as the app's
	 * sender announces them): alice's app decodes and plays it, then keeps it in the history as a received voice
	 * message of that length.
	 */
	@Test
	public void peerVoiceMessageIsPlayedAndKept() throws Exception {
		int ms = receiveFromBob(7);
		MessageManager talk = app.client.getAudio();
		assertTrue(SignedInApp.idleUntil(talk::isPlaying));
		assertTrue(SignedInApp.idleUntil(() -> !talk.isPlaying()));
		List<?> kept = app.client.getHistory().loadPage(app.client.getContacts().getByName("bob"), 0, 10, -1, null).getSource();
		assertEquals(1, kept.size());
		MessageItem received = (MessageItem) kept.get(0);
		// The history's direction flag means received (the SQLite 'incoming' column).
		assertTrue(received.isOutgoing());
		// In whole seconds, to the nearest (a loaded machine's second of tone may give a packet or two less).
		assertEquals(Math.round(ms / 1000f), received.getDurationSeconds());
	}

	/**
	 * History of bob's voice message on the talk screen's history page (the contact menu's item): it is listed
	 * with its length, a click plays it (the list keeps most of the page beside the playback bar), the play button plays it again once it ended, and the message menu's delete
	 * removes it from the list and from the account's history.
	 */
	@Test
	public void voiceHistoryListPlayReplayDelete() throws Exception {
		int ms = receiveFromBob(7);
		// Played out live first.
		ListView list = historyPageAfterPlaying(1);
		TextView length = list.getAdapter().getView(0, null, list).findViewById(R.id.name_more);
		assertEquals(Clock.formatDuration(ms, true), length.getText().toString());

		// Playing asks for the audio focus, each time.
		ShadowAudioManager audio = shadowOf(screen.getSystemService(AudioManager.class));
		Object before = audio.getLastAudioFocusRequest();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		assertTrue(SignedInApp.idleUntil(() -> audio.getLastAudioFocusRequest() != before));
		// The playback bar shows above the list, which still fills most of the page.
		View page = screen.findViewById(R.id.details_history);
		assertTrue(SignedInApp.idleUntil(() -> screen.findViewById(R.id.details_history_toolbar).isShown()
				&& list.getHeight() > page.getHeight() / 2));
		Object played = audio.getLastAudioFocusRequest();
		Thread.sleep(2000);
		screen.findViewById(R.id.details_history_play).performClick();
		assertTrue(SignedInApp.idleUntil(() -> audio.getLastAudioFocusRequest() != played));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int delete = menuItem(menu, "menu_delete_message");
		menu.performItemClick(menu.getAdapter().getView(delete, null, menu), delete, menu.getAdapter().getItemId(delete));
		assertTrue(SignedInApp.idleUntil(() -> list.getCount() == 0));
		assertTrue(app.client.getHistory().loadPage(app.client.getContacts().getByName("bob"), 0, 10, -1, null).getSource().isEmpty());
	}

	/**
	 * bob's voice message is kept in the history with every packet he sent, the first one too (the history's
	 * stored audio, as the history player and the share read it), and the history player replays all of it.
	 */
	@Test
	public void receivedVoiceKeepsEveryPacketAndReplays() throws Exception {
		int ms = receiveFromBob(7);
		HistoryManager history = app.client.getHistory();
		assertTrue(SignedInApp.idleUntil(() -> history.loadPage(new User("bob"), 0, 10, -1, null).getSource().size() == 1));
		AbstractItem voice = (AbstractItem) history.loadPage(new User("bob"), 0, 10, -1, null).getSource().get(0);
		List<List<byte[]>> stored = new CopyOnWriteArrayList<>();
		history.enqueueItemRequest(voice, new SendListener() {
			@Override public void deliver(AbstractItem item, byte[] data, int size, List<byte[]> chunks) { stored.add(chunks); }
			@Override public boolean accept(AbstractItem item) { return true; }
		});
		assertTrue(SignedInApp.idleUntil(() -> !stored.isEmpty()));
		assertEquals(sent.size(), stored.get(0).size());
		for (int i = 0; i < sent.size(); i++) {
			assertArrayEquals("packet " + i, sent.get(i), stored.get(0).get(i));
		}
		assertEquals(ms, voice.getDuration());

		// Replayed as the history page replays it: the decoded audio's position reaches the message's end.
		int[] position = {0};
		boolean[] ended = {false};
		HistoryPlayer player = new HistoryPlayer(app.client, new HistoryPlayer.PlayerListener() {
			@Override public void onStarted(AbstractItem current) {}
			@Override public void onBuffered(AbstractItem current) {}
			@Override public void onProgress(AbstractItem current) { ended[0] = true; }
			@Override public void onSeek(AbstractItem current, int at) { position[0] = Math.max(position[0], at); }
			@Override public void onStopped(AbstractItem current) {}
			@Override public void onFailed(AbstractItem current) {}
			@Override public void onFinished(AbstractItem current) {}
		});
		player.load(voice, true);
		// The replay runs in real time on the player's own thread: a loaded machine may need more than one wait.
		assertTrue(SignedInApp.idleUntil(() -> ended[0]) || SignedInApp.idleUntil(() -> ended[0]));
		assertTrue("played " + position[0] + " of " + ms + " ms", position[0] >= ms - ms / sent.size());
	}

	/**
	 * The history page's message menu offers Share for bob's received voice messages; it selects the first and
	 * shows the share bar, a tap on the second row chooses it too (both rows show their ticks), and the share bar's
	 * button opens the share screen with both.
	 */
	@Test
	public void historyMenuSharesVoiceMessages() throws Exception {
		receiveFromBob(7);
		receiveFromBob(8);
		ListView list = historyPageAfterPlaying(2);
		Set<String> ids = new HashSet<>();
		for (Object voice : app.client.getHistory().loadPage(new User("bob"), 0, 10, -1, null).getSource()) {
			ids.add(((MessageItem) voice).getId());
		}

		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int share = menuItem(menu, "menu_share_message");
		menu.performItemClick(menu.getAdapter().getView(share, null, menu), share, menu.getAdapter().getItemId(share));
		View shareButton = screen.findViewById(R.id.details_history_button_share);
		assertTrue("share bar", SignedInApp.idleUntil(() -> shareButton.isShown()
				&& screen.findViewById(R.id.details_history_button_share_cancel).isShown()));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		for (int row = 0; row < 2; row++) {
			assertTrue("row " + row + " ticked", ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.check)).isChecked());
		}
		shareButton.performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("bob", next.getStringExtra("contactName"));
		assertEquals(ids, new HashSet<>(Arrays.asList(next.getStringArrayExtra("messageId"))));
	}

	/**
	 * bob's talk page: Back returns to the lists, from which the channel ops' row opens its talk page; its up arrow
	 * returns to the lists too.
	 */
	@Test
	public void backAndUpReturnToTheLists() throws Exception {
		app.connectedChannel("ops");
		View talk = screen.findViewById(R.id.details_button);
		View lists = screen.findViewById(R.id.Pager);
		SignedInApp.tapRow(screen, "bob");
		assertTrue("bob's talk page", SignedInApp.idleUntil(() -> talk.isShown() && "bob".equals(String.valueOf(screen.getTitle()))));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue("lists after Back", SignedInApp.idleUntil(() -> lists.isShown() && !talk.isShown()));

		SignedInApp.tapRow(screen, "ops");
		assertTrue("ops' talk page", SignedInApp.idleUntil(() -> talk.isShown() && "ops".equals(String.valueOf(screen.getTitle()))));
		assertTrue("up arrow", ((Toolbar) screen.findViewById(R.id.toolbar)).getNavigationIcon() != null);
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertTrue("lists after up", SignedInApp.idleUntil(() -> lists.isShown() && !talk.isShown()));
	}

	/**
	 * With "show on incoming" on, bob's voice message while the main screen is stopped (left on the lists)
	 * switches it to his talk page and, with "only when the screen is on" too, starts nothing while the screen is off;
	 * with the screen on his next message starts it to the front, and so does one after the user returned and left again.
	 */
	@Test
	public void incomingMessageBringsStoppedAppForward() throws Exception {
		AppGlobals.getConfig().getShowOnIncoming().setValue(true);
		// The user grants what the main screen asked for at its start (it waits, busy, until then).
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		// The tracker forgets the screens that earlier tests of this JVM left started, as a new process would.
		AppGlobals.getActivityTracker().reset();
		main.pause().stop();
		while (shadowOf(screen.getApplication()).getNextStartedActivity() != null) {
			// the screens started before
		}
		AppGlobals.getConfig().getShowOnIncomingDisplayOn().setValue(true);
		screen.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		receiveFromBob(6);
		assertTrue(SignedInApp.idleUntil(app.client.getAudio()::isPlaying));
		assertTrue(SignedInApp.idleUntil(() -> !app.client.getAudio().isPlaying()));
		assertEquals("nothing started with the screen off", null, shadowOf(screen.getApplication()).getNextStartedActivity());
		assertEquals("bob's talk page", 2, ((android.widget.ViewFlipper) screen.findViewById(R.id.flipper)).getDisplayedChild());
		screen.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		receiveFromBob(7);
		assertMainScreenStarted();
		assertTrue(SignedInApp.idleUntil(() -> !app.client.getAudio().isPlaying()));
		main.restart().resume().pause().stop();
		while (shadowOf(screen.getApplication()).getNextStartedActivity() != null) {
			// what the return started
		}
		receiveFromBob(8);
		assertMainScreenStarted();
	}

	private void assertMainScreenStarted() throws InterruptedException {
		assertTrue("main screen started", SignedInApp.idleUntil(() -> {
			Intent next = shadowOf(screen.getApplication()).getNextStartedActivity();
			return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
		}));
	}

	/** The position of the message menu's item titled with the string named key (asserted to be there). */
	private static int menuItem(ListView menu, String key) {
		String title = AppGlobals.getNetworkFactory().getString(key);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (title.equals(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.name_text)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no " + title + " in the message menu");
	}

	/** The default PTT key held for a second: the client's outgoing message starts and ends. */
	static void talkForASecond(ClientCore client) throws InterruptedException {
		Contact button = AppGlobals.getPttButtons().getDefaultKey();
		Analytics.getKeyInputHandler().dispatchButtonEvent(new SimulatedPttButton(button, ButtonEvent.State.PRESSED, 0), null);
		assertTrue(SignedInApp.idleUntil(() -> client.getAudio().getOutgoingMessage() != null));
		Thread.sleep(1000);
		Analytics.getKeyInputHandler().dispatchButtonEvent(new SimulatedPttButton(button, ButtonEvent.State.RELEASED, 0), null);
		assertTrue(SignedInApp.idleUntil(() -> client.getAudio().getOutgoingMessage() == null));
	}

	/** bob's last message played out live, then his history page (the contact menu's item) showing his messages. */
	private ListView historyPageAfterPlaying(int messages) throws InterruptedException {
		MessageManager talk = app.client.getAudio();
		assertTrue(SignedInApp.idleUntil(talk::isPlaying));
		assertTrue(SignedInApp.idleUntil(() -> !talk.isPlaying()));
		assertTrue(screen.onContactMenuItem(app.client.getContacts().getByName("bob"), R.id.menu_open_history, null, null));
		ListView list = screen.findViewById(R.id.details_history_list);
		assertTrue(SignedInApp.idleUntil(() -> list.getCount() == messages && list.isShown()));
		return list;
	}

	/**
	 * bob sends a second of a tone as voice message id (Opus packets of the app's own encoder, made once and kept in
	 * sent, announced and numbered from 0 as the app's sender announces and numbers them); returns its length in ms.
	 */
	private int receiveFromBob(int id) throws Exception {
		if (sent.isEmpty()) {
			packetMs = ToneAudio.opusSecond(sent);
			assertTrue(sent.size() >= 5);
		}
		bob.ask("{\"command\":\"message\",\"message_id\":\"" + id + "\",\"to\":\"alice\",\"codec\":\"opus\",\"duration\":"
				+ packetMs + ",\"codec_header\":\"\"}");
		for (int i = 0; i < sent.size(); i++) {
			bob.audio(id, i, packetMs, sent.get(i));
		}
		bob.ask("{\"command\":\"end_message\",\"message_id\":\"" + id + "\",\"to\":\"alice\",\"size\":" + sent.size() + "}");
		return sent.size() * packetMs;
	}
}
