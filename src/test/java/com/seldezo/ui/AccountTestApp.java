package com.seldezo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pttserver.Accounts;
import pttserver.Server;

/**
 * Test support of the account jobs (not a test): the stub server, started in-process, and the app's own start,
 * driven the way the host drives it (main looper time), until SeldezoBaseApplication is ready.
 */
final class AccountTestApp {
	static final String ACCOUNTS = "{\"network\":\"local\",\"users\":["
			+ "{\"username\":\"alice\",\"password\":\"alice-pw\",\"full_name\":\"Alice\",\"email\":\"alice@example.com\",\"contacts\":[\"bob\"]},"
			+ "{\"username\":\"bob\",\"password\":\"bob-pw\",\"contacts\":[\"alice\"]}],"
			+ "\"channels\":[{\"name\":\"ops\",\"users\":[\"alice\",\"bob\"]}]}";

	private AccountTestApp() {
	}

	static Server server() throws Exception {
		return new Server(Accounts.parse(ACCOUNTS));
	}

	/** Runs the main looper, one second of its time a step, until done holds (at most about 15 s of real time). */
	static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return done.getAsBoolean();
	}

	/** Signs user in to the stub server's network the way a QR code or sign-in link does (ClientCore.signIn, 10 arguments). */
	static ClientCore signedIn(int port, String user) throws InterruptedException {
		ClientCore client = started();
		client.signIn("127.0.0.1:" + port, user, user + "-pw", false, false, false, AppGlobals.getUiRunner(), null, null,
				new com.seldezo.core.signin.SignInContext(com.seldezo.core.signin.SignInMethod.QR, null, null));
		if (!idleUntil(() -> client.isSignedIn() && user.equals(client.getAccount().getUsername()))) {
			throw new AssertionError("not signed in");
		}
		return client;
	}

	static ClientCore started() throws InterruptedException {
		if (!idleUntil(() -> SeldezoBaseApplication.getInstance().isReady())) {
			throw new AssertionError("the app did not start");
		}
		return AppGlobals.getClient();
	}
}
