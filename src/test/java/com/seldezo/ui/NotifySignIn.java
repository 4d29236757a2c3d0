package com.seldezo.ui;

import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConnectCallback;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.platform.App;
import com.seldezo.platform.AppGlobals;

import pttserver.Accounts;
import pttserver.Server;

/**
 * Test support (not a test): the stub server in-process and a sign-in as alice through the custom-network
 * sign-in (server address 127.0.0.1:PORT), after the app's own start.
 */
public final class NotifySignIn {
	static final String ACCOUNTS = "{\"network\":\"local\",\"users\":["
			+ "{\"username\":\"alice\",\"password\":\"alice-pw\",\"contacts\":[\"bob\"]},"
			+ "{\"username\":\"bob\",\"password\":\"bob-pw\",\"contacts\":[\"alice\"]}],"
			+ "\"channels\":[{\"name\":\"ops\",\"users\":[\"alice\",\"bob\"]}]}";

	public final Server server;
	public final ClientCore client;

	private NotifySignIn(Server server, ClientCore client) {
		this.server = server;
		this.client = client;
	}

	public static NotifySignIn alice() throws Exception {
		Server server = new Server(Accounts.parse(ACCOUNTS));
		int port = server.start(0);
		if (!NotifyAppStart.awaitReady()) {
			throw new AssertionError("the app did not start");
		}
		ClientCore client = AppGlobals.getClient();
		final String[] error = new String[1];
		client.signIn("127.0.0.1:" + port, "alice", "alice-pw", false, false, false, App.getUiRunner(), new ConnectCallback() {
			@Override public String getName() { return null; }
			@Override public void onCancel() { }
			@Override public void onError(ErrorReason reason) { error[0] = String.valueOf(reason); }
		}, null, new SignInContext(null, null, null));
		if (!NotifyAppStart.idleUntil(() -> error[0] != null || client.isSignedIn() && client.getConnectionState() == 2)) {
			throw new AssertionError("not signed in");
		}
		if (error[0] != null) {
			throw new AssertionError("sign-in failed: " + error[0]);
		}
		return new NotifySignIn(server, client);
	}
}
