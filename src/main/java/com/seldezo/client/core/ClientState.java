package com.seldezo.client.core;

import app.audio.stream.AudioStreamManager;
import app.transport.api.Authenticator;
import app.transport.api.Connection;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide client state: the services held by Analytics under the names these callers use,
 * and the counters and keys that don't belong to one account.
 */
public final class ClientState {

	private static final ClientState instance = new ClientState();

	private final AtomicInteger requestCode = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();

	private ClientState() {
	}

	public static ClientState getInstance() {
		return instance;
	}

	public static com.seldezo.client.core.analytics.Analytics getAnalytics() {
		return Analytics.getAnalytics();
	}

	public static Connection getCrypto() {
		return Analytics.getConnection();
	}

	/** The push session, whose names and values go into the subscribe command. */
	public static app.core.session.Session getSession() {
		return Analytics.getSession();
	}

	public static AudioStreamManager getAudioStreamManager() {
		return Analytics.getAudioStreams();
	}

	public static AudioStreamManager getCodecs() {
		return Analytics.getAudioStreams();
	}

	/** A new request code for each pending intent, so intents that differ only in extras stay apart. */
	public int nextRequestCode() {
		return requestCode.incrementAndGet();
	}

	/** A non-negative random number. */
	public int randomInt() {
		return random.nextInt(Integer.MAX_VALUE);
	}

	/** An empty key that a public key is loaded into. */
	public Authenticator getAuthenticator() {
		return getCrypto().getAuthenticator();
	}

	public Authenticator createAuthenticator() {
		return getCrypto().getAuthenticator();
	}

	public byte[] decodeKey(String text) {
		return getCrypto().toBytes(text);
	}
}
