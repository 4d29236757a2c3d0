package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import app.dispatch.call.ui.DispatchQueueViewModel;
import chat.messages.ContactMessage;
import com.lanrinex.pocid.R;
import com.seldezo.core.cache.IconNode;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.audio.ToneAudio;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pttserver.PeerClient;

/**
 * The dispatch call queue on a channel's talk page, against the server replacement: on desk alice is the
 * dispatcher and bob and carol call; on line bob is the dispatcher and alice calls.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // dispatcherAndCaller first: the key router keeps the client of the first app of the JVM
public class DispatchQueueTest {
	private static final String ACCOUNTS = "{\"network\":\"local\",\"users\":["
			+ "{\"username\":\"alice\",\"password\":\"alice-pw\",\"full_name\":\"Alice\"},"
			+ "{\"username\":\"bob\",\"password\":\"bob-pw\",\"full_name\":\"Bob\"},"
			+ "{\"username\":\"carol\",\"password\":\"carol-pw\",\"full_name\":\"Carol\"}],"
			+ "\"channels\":[{\"name\":\"desk\",\"users\":[\"alice\",\"bob\",\"carol\"],\"dispatchers\":[\"alice\"]},"
			+ "{\"name\":\"line\",\"users\":[\"alice\",\"bob\"],\"dispatchers\":[\"bob\"]}]}";

	private SignedInApp app;
	private ActivityController<MainActivity> main;
	private MainActivity screen;
	private final List<PeerClient> peers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		ToneAudio.microphone(true);
		app = SignedInApp.signIn("alice", ACCOUNTS);
		screen = (main = Robolectric.buildActivity(MainActivity.class).setup()).get();
	}

	@After
	public void tearDown() throws Exception {
		if (main != null) main.destroy();
		for (PeerClient peer : peers) peer.close();
		if (app != null) app.stop();
	}

	/**
	 * bob talks and carol writes on desk: its row on Recents counts the 2 pending calls (and carol's unread text) and
	 * its notification lists both calls; its talk page shows the queue, bob's call first (his picture, name and how long ago) and
	 * carol's next; bob's call's level meter shows while he talks again; Accept takes his call (the server's call is
	 * active with alice as its dispatcher) and shows the active call (his picture) with End call; alice's talk carries the call's id to
	 * bob; End call ends it (bob is told) and carol's call shows. The page shows one queue, and none once carol ends her
	 * call. Then alice talks on line, where bob dispatches: the talk page's banner shows her call waiting (line's picture), then
	 * bob's picture and name once he takes it, then that the call has ended once he ends it. (It talks through the key router, which keeps the client of the first app of the JVM, see TalkTest.)
	 */
	@Test
	public void dispatcherAndCaller() throws Exception {
		app.connectedChannel("desk");
		app.connectedChannel("line");
		PeerClient bob = peer("bob", "desk", "line");
		PeerClient carol = peer("carol", "desk");
		talk(bob, 7);
		((ViewPager) screen.findViewById(R.id.Pager)).setCurrentItem(0); // Recents, where bob's voice call alone puts desk, with its count
		assertTrue("voice call counted", SignedInApp.idleUntil(() -> "1".equals(badge(screen.getWindow().getDecorView(), app.client.getContacts().findChannel("desk")))));
		carol.ask("{\"command\":\"channel_text_message\",\"to\":\"desk\",\"message\":\"flat tyre at gate 3\"}");
		app.roster.ChannelWithSettings desk = app.client.getContacts().findChannel("desk");
		assertTrue("both came", SignedInApp.idleUntil(() -> app.client.getAudio().isIdle()
				&& app.client.getHistory().loadPage(desk, 0, 10, -1, null).getSource().size() == 2));
		((ViewPager) screen.findViewById(R.id.Pager)).setCurrentItem(0); // Recents, where carol's text puts desk
		assertTrue("pending 2", SignedInApp.idleUntil(() -> desk.getState().getPendingCount() == 2
				&& "3".equals(badge(screen.getWindow().getDecorView(), desk))));
		assertTrue("notified: " + notified("desk"), SignedInApp.idleUntil(() ->
				notified("desk").contains("[Call with Bob: Voice message, Call with Carol: flat tyre at gate 3]")));
		assertNull(app.client.getDispatch().getActiveCall());
		tapRow("desk");
		assertTrue("bob's call", SignedInApp.idleUntil(() -> queue() != null && queue().isShown() && "Bob".equals(text(page(queue()), R.id.call_queue_name))));
		assertEquals("one queue", 1, queues(screen.getWindow().getDecorView()));
		ViewPager2 pager = queue();
		assertTrue("bob's picture: " + picture(page(pager), R.id.call_queue_profile), SignedInApp.idleUntil(() -> pictured("B", page(pager), R.id.call_queue_profile)));
		assertFalse("its time", text(page(pager), R.id.call_queue_time).isEmpty());
		screen.findViewById(R.id.dispatch_queue_next).performClick();
		assertTrue("carol's call", SignedInApp.idleUntil(() -> "Carol".equals(text(page(pager), R.id.call_queue_name))));
		assertFalse("its time", text(page(pager), R.id.call_queue_time).isEmpty());
		screen.findViewById(R.id.dispatch_queue_prev).performClick();
		assertTrue(SignedInApp.idleUntil(() -> "Bob".equals(text(page(pager), R.id.call_queue_name))));
		talk(bob, 9);
		assertTrue("playing", SignedInApp.idleUntil(() -> app.client.getAudio().getHistory() != null));
		ContactMessage played = app.client.getAudio().getHistory().getMessage();
		assertTrue("level", SignedInApp.idleUntil(() -> page(pager).findViewById(R.id.call_queue_level).getVisibility() == View.VISIBLE));
		assertTrue("level off", SignedInApp.idleUntil(() -> page(pager).findViewById(R.id.call_queue_level).getVisibility() != View.VISIBLE));
		assertTrue("played", SignedInApp.idleUntil(() -> app.client.getAudio().getHistory() == null));
		assertTrue("his message is his call's", new ViewModelProvider(screen).get(DispatchQueueViewModel.class).containsMessage(played));

		page(pager).findViewById(R.id.call_queue_accept_btn).performClick();
		assertEquals("alice", SignedInApp.pushed(bob, "call_taken").get("dispatcher"));
		Map<?, ?> call = (Map<?, ?>) ((List<?>) bob.ask("{\"command\":\"get_calls\",\"to\":\"desk\"}").get("calls")).get(0);
		assertEquals("active", call.get("status"));
		assertEquals("alice", call.get("dispatcher"));
		assertTrue("the active call", SignedInApp.idleUntil(() -> activeCall() != null && activeCall().isShown() && !pager.isShown()
				&& "Bob".equals(text(activeCall(), R.id.active_call_name))));
		assertTrue("bob's picture: " + picture(activeCall(), R.id.active_call_profile), SignedInApp.idleUntil(() -> pictured("B", activeCall(), R.id.active_call_profile)));
		assertSame(desk, app.client.getDispatch().getActiveCall());
		TextView endCall = activeCall().findViewById(R.id.call_end_button);
		assertTrue(endCall.isShown());
		assertEquals(AppGlobals.getNetworkFactory().getString("dispatch_end_call"), endCall.getText().toString());
		talk();
		assertEquals(String.valueOf(call.get("id")), String.valueOf(SignedInApp.pushed(bob, "message").get("call_id")));
		assertEquals("desk", bob.from);
		endCall.performClick();
		assertEquals(call.get("id"), SignedInApp.pushed(bob, "call_ended").get("id"));
		assertTrue("carol's call alone", SignedInApp.idleUntil(() -> pager.isShown() && pager.getAdapter().getItemCount() == 1
				&& "Carol".equals(text(page(pager), R.id.call_queue_name))));
		assertNull(app.client.getDispatch().getActiveCall());
		Object carols = ((Map<?, ?>) ((List<?>) carol.ask("{\"command\":\"get_calls\",\"to\":\"desk\"}").get("calls")).get(0)).get("id");
		carol.ask("{\"command\":\"end_call\",\"to\":\"desk\",\"id\":" + carols + "}");
		assertTrue("no queue", SignedInApp.idleUntil(() -> queues(screen.getWindow().getDecorView()) == 0));

		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tapRow("line");
		talk();
		Object id = ((Map<?, ?>) SignedInApp.pushed(bob, "call_update").get("call")).get("id");
		assertTrue("waiting", SignedInApp.idleUntil(() -> banner() != null && banner().isShown()));
		assertTrue("line's picture: " + picture(banner(), R.id.driver_call_profile), SignedInApp.idleUntil(() -> pictured("profile_channel", banner(), R.id.driver_call_profile)));
		bob.ask("{\"command\":\"take_call\",\"to\":\"line\",\"id\":" + id + "}");
		assertTrue("bob's name", SignedInApp.idleUntil(() -> banner().isShown() && "bob".equals(text(banner(), R.id.primary_text))));
		assertTrue("bob's picture: " + picture(banner(), R.id.driver_call_profile), SignedInApp.idleUntil(() -> pictured("B", banner(), R.id.driver_call_profile)));
		bob.ask("{\"command\":\"end_call\",\"to\":\"line\",\"id\":" + id + ",\"reason\":\"\"}");
		String ended = AppGlobals.getNetworkFactory().getString("dispatch_call_ended");
		assertTrue("ended", SignedInApp.idleUntil(() -> banner().isShown() && ended.equals(text(banner(), R.id.secondary_text))));
	}

	/**
	 * bob's call on desk holds 11 voice messages whose audio is at a URL, sent while alice was away from desk; when she
	 * connects to desk, its status's calls bring them and all 11 audios are fetched (more than the 10 downloads that run at once).
	 */
	@Test
	public void queuedCallAudioIsAllFetched() throws Exception {
		Set<String> fetched = ConcurrentHashMap.newKeySet();
		HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		media.createContext("/", exchange -> {
			fetched.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write(new byte[4]);
			exchange.close();
		});
		media.start();
		try {
			PeerClient bob = peer("bob", "desk");
			long sts = System.currentTimeMillis() / 1000 - 100;
			for (int i = 1; i <= 11; i++) {
				talk(bob, i, ",\"sts\":" + (sts + i) + ",\"media_data\":\"http://127.0.0.1:" + media.getAddress().getPort() + "/" + i + "\"");
			}
			app.connectedChannel("desk");
			assertTrue("fetched " + fetched, SignedInApp.idleUntil(() -> fetched.size() == 11));
		} finally {
			media.stop(0);
		}
	}

	/** alice talks for a second with the talk page's talk button. */
	private void talk() throws InterruptedException {
		View talk = screen.findViewById(R.id.details_button);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() != null));
		Thread.sleep(1000);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() == null));
	}

	private ViewPager2 queue() {
		return screen.findViewById(R.id.dispatch_queue_pager);
	}

	private View activeCall() {
		return screen.findViewById(R.id.dispatch_active_call_root);
	}

	private View banner() {
		return screen.findViewById(R.id.dispatch_banner_root);
	}

	/** The queue's page in view. */
	private static View page(ViewPager2 pager) {
		return ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(pager.getCurrentItem());
	}

	/** The shown dispatch queues under the view. */
	private static int queues(View view) {
		int shown = view.getId() == R.id.dispatch_queue_root && view.isShown() ? 1 : 0;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			shown += queues(((ViewGroup) view).getChildAt(i));
		}
		return shown;
	}

	/** The text of the pending-calls badge on the channel's row in the main screen's lists ("" for none). */
	private static String badge(View view, app.roster.ChannelWithSettings channel) {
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

	/** Whether the profile picture id under view shows, at the dispatch picture's size, the picture named name (a user's initials, a channel's placeholder). */
	private static boolean pictured(String name, View view, int id) {
		int size = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.dispatch_queue_profile_image_size);
		return picture(view, id).equals(size + "x" + size + " " + size + "x" + size + " " + name);
	}

	/** The profile picture id under view: the view's shown size, its bitmap's size and the picture's name ("" for none). */
	private static String picture(View view, int id) {
		ProfileImageView image = view != null ? view.findViewById(id) : null;
		IconNode tile = image != null && image.isShown() ? image.findTile(null) : null;
		if (tile == null) {
			return "";
		}
		Drawable drawable = tile.getDescriptor() != null ? tile.getDescriptor().get() : null;
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		tile.release();
		return image.getWidth() + "x" + image.getHeight() + " " + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "none") + " " + tile.getName();
	}

	private static String text(View view, int id) {
		TextView text = view != null ? view.findViewById(id) : null;
		return text != null ? String.valueOf(text.getText()) : "";
	}

	/** The user signed in on the server replacement, online with the codecs that the app plays, on these channels. */
	private PeerClient peer(String name, String... channels) throws Exception {
		PeerClient peer = new PeerClient(app.server.getPort(), name, name + "-pw");
		peers.add(peer);
		peer.subscribe();
		peer.ask("{\"command\":\"status_update\",\"status\":\"online\",\"codec\":[\"amr\",\"opus\"]}");
		for (String channel : channels) {
			peer.ask("{\"command\":\"channel_connect\",\"name\":\"" + channel + "\"}");
		}
		return peer;
	}

	/** The peer talks on desk for a second (Opus packets of the app's own encoder) as voice message id. */
	private static void talk(PeerClient peer, int id) throws Exception {
		talk(peer, id, "");
	}

	/** The same with more fields of the message's start (",name:value..."). */
	private static void talk(PeerClient peer, int id, String fields) throws Exception {
		List<byte[]> packets = new ArrayList<>();
		int ms = ToneAudio.opusSecond(packets);
		peer.ask("{\"command\":\"message\",\"message_id\":\"" + id + "\",\"to\":\"desk\",\"codec\":\"opus\",\"duration\":" + ms
				+ ",\"codec_header\":\"\"" + fields + "}");
		for (int i = 0; i < packets.size(); i++) {
			peer.audio(id, i, ms, packets.get(i));
		}
		peer.ask("{\"command\":\"end_message\",\"message_id\":\"" + id + "\",\"to\":\"desk\",\"size\":" + packets.size() + "}");
	}

	/** Taps the row of the contact named name in the main screen's lists, once it shows, and waits for its talk page. */
	private void tapRow(String name) throws InterruptedException {
		SignedInApp.tapRow(screen, name);
		assertTrue(name + "'s talk page", SignedInApp.idleUntil(() -> screen.findViewById(R.id.details_button).isShown()
				&& name.equals(String.valueOf(screen.getTitle()))));
	}
}
