package com.seldezo.client.core;

import app.roster.Contact;
import app.transport.api.Authenticator;
import com.seldezo.core.ServerAddress;

/**
 * The server the client is signed in to, with the key that signs its packets. An empty key means
 * the session talks to the server in plain text.
 */
public class ServerSession {
	private ServerAddress server;
	private Authenticator key;
	private boolean anonymous;

	public synchronized void set(ServerAddress server, Authenticator key) {
		this.server = server;
		this.key = key;
	}

	public synchronized void setAnonymous(boolean value) {
		anonymous = value;
	}

	public synchronized ServerAddress getServer() {
		return server;
	}

	public ServerAddress getServerAddress() {
		return getServer();
	}

	public ServerAddress getCurrentServer() {
		return getServer();
	}

	public ServerAddress getDefaultAddress() {
		return getServer();
	}

	public synchronized String getHost() {
		return server != null ? server.getHost() : null;
	}

	public synchronized Authenticator getAuthenticator() {
		return key;
	}

	public Authenticator getKey() {
		return getAuthenticator();
	}

	public Authenticator getPublicKey() {
		return getAuthenticator();
	}

	public Authenticator getServerKey() {
		return getAuthenticator();
	}

	public Authenticator getServerKey(ServerAddress address) {
		return getAuthenticator();
	}

	public Authenticator findAuthenticator(ServerAddress address) {
		return getAuthenticator();
	}

	public Authenticator getSignerFor(Object target) {
		return getAuthenticator();
	}

	public synchronized boolean isAnonymous() {
		return anonymous;
	}

	public synchronized boolean isEnabled() {
		return server != null;
	}

	public synchronized boolean isEncrypted() {
		return key != null;
	}

	public boolean isUnencrypted() {
		return !isEncrypted();
	}

	public boolean isPlaintext() {
		return !isEncrypted();
	}

	public boolean isPlainText() {
		return !isEncrypted();
	}

	public boolean isNone() {
		return !isEncrypted();
	}

	public synchronized boolean isPrimaryServer() {
		return server != null && server.isPrimary();
	}
}
