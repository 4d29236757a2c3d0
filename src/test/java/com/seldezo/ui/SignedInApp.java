package com.seldezo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanrinex.pocid.R;

import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConnectCallback;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.platform.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import app.roster.ChannelWithSettings;
import app.roster.User;

import pttserver.Accounts;
import pttserver.PeerClient;
import pttserver.Server;

/**
 * Test support (not a test): starts the stub server in-process, drives the app's start the way the host does
 * (main looper time), and signs in as alice through the custom-network sign-in (ClientCore.signIn with the
 * server's address 127.0.0.1:PORT, whose downloaded config names the stub server).
 */
public final class SignedInApp {
	static final String ACCOUNTS = "{\"network\":\"local\",\"users\":["
			+ "{\"username\":\"alice\",\"password\":\"alice-pw\",\"full_name\":\"Alice\",\"email\":\"alice@example.com\",\"contacts\":[\"bob\"],\"sign_in_key\":\"alice-key\"},"
			+ "{\"username\":\"bob\",\"password\":\"bob-pw\",\"contacts\":[\"alice\"],\"allow_locations\":true},"
			+ "{\"username\":\"carol\",\"password\":\"carol-pw\"}],"
			+ "\"channels\":[{\"name\":\"ops\",\"users\":[\"alice\",\"bob\"],\"allow_locations\":true},{\"name\":\"news\",\"users\":[\"bob\"],\"owner\":\"alice\"}]}";

	public final Server server;
	final int port;
	public final ClientCore client;

	private SignedInApp(Server server, int port, ClientCore client) {
		this.server = server;
		this.port = port;
		this.client = client;
	}

	/** Runs the main looper (1 s of its time a step) until the condition holds, at most about 15 s of real time. */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return done.getAsBoolean();
	}

	/** Taps the row of the contact named name in the main screen's lists, once it shows. */
	public static void tapRow(MainActivity screen, String name) throws InterruptedException {
		ViewGroup pager = screen.findViewById(R.id.Pager);
		int[] row = {-1};
		ListView[] list = {null};
		if (!idleUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				// The pager's children are its pages and its tab strip.
				list[0] = pager.getChildAt(i).findViewById(R.id.contacts_list);
				for (row[0] = 0; list[0] != null && list[0].getAdapter() != null && row[0] < list[0].getAdapter().getCount(); row[0]++) {
					app.roster.Contact contact = ListViews.getContactAt(list[0], row[0]);
					if (contact != null && name.equals(contact.getName())) {
						return true;
					}
				}
			}
			return false;
		})) {
			throw new AssertionError("row of " + name);
		}
		list[0].performItemClick(list[0].getAdapter().getView(row[0], null, list[0]), row[0], list[0].getAdapter().getItemId(row[0]));
	}

	/** Whether the view of the id shows in the row: it and its parents up to the row are visible. */
	public static boolean shownIn(View row, int id) {
		for (View view = row.findViewById(id); view != row; view = (View) view.getParent()) {
			if (view.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/** What the peer gets pushed under the command, read while the main looper runs (as idleUntil). */
	public static Map<String, Object> pushed(PeerClient peer, String command) throws Exception {
		CompletableFuture<Map<String, Object>> received = CompletableFuture.supplyAsync(() -> {
			try {
				return peer.pushed(command, new ArrayList<>());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		if (!idleUntil(received::isDone)) {
			throw new AssertionError("the peer got no " + command);
		}
		return received.get();
	}

	/** The stub server with the test accounts, not yet started. */
	static Server server() throws Exception {
		return new Server(Accounts.parse(ACCOUNTS));
	}

	/** Signs user in to the server on port the way a QR code or sign-in link does (ClientCore.signIn, 10 arguments). */
	static ClientCore signedIn(int port, String user) throws InterruptedException {
		ClientCore client = started();
		client.signIn("127.0.0.1:" + port, user, user + "-pw", false, false, false, App.getUiRunner(), null, null,
				new SignInContext(com.seldezo.core.signin.SignInMethod.QR, null, null));
		if (!idleUntil(() -> client.isSignedIn() && user.equals(client.getAccount().getUsername()))) {
			throw new AssertionError("not signed in");
		}
		return client;
	}

	/** The app's start, as StartTest drives it. */
	public static ClientCore started() throws InterruptedException {
		if (!idleUntil(() -> SeldezoBaseApplication.getInstance().isReady())) {
			throw new AssertionError("the app did not start");
		}
		return com.seldezo.platform.AppGlobals.getClient();
	}

	public static SignedInApp signIn(String user) throws Exception {
		return signIn(user, ACCOUNTS);
	}

	/** Signs user in to a server replacement that holds these accounts instead of the test accounts. */
	public static SignedInApp signIn(String user, String accounts) throws Exception {
		Server server = new Server(Accounts.parse(accounts));
		int port = server.start(0);
		ClientCore client = started();
		final String[] error = new String[1];
		client.signIn("127.0.0.1:" + port, user, user + "-pw", false, false, false, App.getUiRunner(), new ConnectCallback() {
			@Override public String getName() { return null; }
			@Override public void onCancel() { }
			@Override public void onError(ErrorReason reason) { error[0] = String.valueOf(reason); }
		}, null, new SignInContext(null, null, null));
		if (!idleUntil(() -> error[0] != null
				|| client.isSignedIn() && client.getContacts().isLoaded() && client.getConnectionState() == 2)) {
			throw new AssertionError("not signed in");
		}
		if (error[0] != null) {
			throw new AssertionError("sign-in failed: " + error[0]);
		}
		return new SignedInApp(server, port, client);
	}

	/** peer, a second user on the server, in the roster and online with the codecs that the app plays (a talk start needs them). */
	public User online(PeerClient peer, String name) throws Exception {
		User contact = (User) client.getContacts().addContact(new User(name));
		peer.subscribe();
		peer.ask("{\"command\":\"status_update\",\"status\":\"online\",\"codec\":[\"amr\",\"opus\"]}");
		if (!idleUntil(contact::isAvailable)) {
			throw new AssertionError(name + " is not online");
		}
		return contact;
	}

	/** The user that the server's contact list brought (ClientCore.syncContacts watches his status), once he is online. */
	public app.roster.User onlineUser(String name) throws InterruptedException {
		if (!idleUntil(() -> client.getContacts().findUser(name) != null && client.getContacts().findUser(name).isAvailable())) {
			throw new AssertionError(name + " is not online");
		}
		return client.getContacts().findUser(name);
	}

	/** Channel name, added to the contacts and connected (online). */
	public ChannelWithSettings connectedChannel(String name) throws InterruptedException {
		ChannelWithSettings channel = client.addChannel(name, "", true, true, null);
		if (!idleUntil(() -> channel.getStatus() == 2 && channel.isConnected())) {
			throw new AssertionError(name + " is not connected");
		}
		return channel;
	}

	/** Stops the server; the app's last events (its peers' statuses, the lost server) are handled here, not by the next test's app. */
	public void stop() {
		server.stop();
		try {
			idleUntil(() -> !client.isOnline());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
