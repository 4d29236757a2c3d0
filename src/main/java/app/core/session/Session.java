package app.core.session;

import app.session.ChangeObserver;

/**
 * The push session whose server name, status and credentials go into the subscribe command.
 */
public interface Session {
	boolean isConnected();

	void addObserver(ChangeObserver observer);

	void removeObserver(ChangeObserver observer);

	void connect();

	void disconnect();

	String getServerName();

	String getUsername();

	String getPassword();

	String getStatus();
}
