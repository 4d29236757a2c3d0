package com.seldezo.core;

/**
 * Where the app reports to the outside: info and warnings go to the server, errors to the crash
 * reporter, and a fatal error is kept so the screens can tell the user.
 */
public interface LogSink {
	void info(String body);

	void warn(String body);

	/**
	 * The last fatal error passed to debug, or null when there was none.
	 */
	String getTag();

	void debug(String message);

	void error(Throwable t);

	default String getSystemError() {
		return getTag();
	}

	default void reportError(String message) {
		debug(message);
	}
}
