package com.seldezo.core;

/**
 * The app's log. Implementations write the four levels and keep the lines for reports; the
 * other names forward to those levels.
 */
public interface LogWriter {
	void logInfo(String entry);

	void logDebug(String entry);

	void logWarning(String entry);

	void logError(String entry, Throwable error);

	int getLevel();

	void setLevel(int level);

	/**
	 * The kept lines with a time at or after date.
	 */
	LogBundle getEntries(long date);

	default void logError(String entry) {
		logError(entry, null);
	}

	default void logException(String entry, Throwable error) {
		logError(entry, error);
	}

	default void error(String entry) {
		logError(entry, null);
	}

	default void error(String entry, Throwable error) {
		logError(entry, error);
	}

	default void e(String entry) {
		logError(entry, null);
	}

	default void e(String entry, Throwable error) {
		logError(entry, error);
	}

	default void warning(String entry) {
		logWarning(entry);
	}

	default void warn(String entry) {
		logWarning(entry);
	}

	default void info(String entry) {
		logInfo(entry);
	}

	default void log(String entry) {
		logInfo(entry);
	}

	default void write(String entry) {
		logInfo(entry);
	}

	default void debug(String entry) {
		logDebug(entry);
	}

	default void d(String entry) {
		logDebug(entry);
	}

	default void verbose(String entry) {
		logDebug(entry);
	}

	default LogBundle dumpLogs(long date) {
		return getEntries(date);
	}
}
