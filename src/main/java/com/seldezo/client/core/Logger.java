package com.seldezo.client.core;

/**
 * Static logging entry points under the names callers use; all go to the functions of Log.kt.
 */
public final class Logger {

	private Logger() {
	}

	public static void log(String entry) {
		LogKt.logInfo(entry);
	}

	public static void logInfo(String entry) {
		LogKt.logInfo(entry);
	}

	public static void info(String entry) {
		LogKt.logInfo(entry);
	}

	public static void v(String entry) {
		LogKt.logVerbose(entry);
	}

	public static void logVerbose(String entry) {
		LogKt.logVerbose(entry);
	}

	public static void w(String entry) {
		LogKt.logWarning(entry);
	}

	public static void warn(String entry) {
		LogKt.logWarning(entry);
	}

	public static void warning(String entry) {
		LogKt.logWarning(entry);
	}

	public static void logWarning(String entry) {
		LogKt.logWarning(entry);
	}

	public static void e(String entry, Throwable t) {
		LogKt.logError(entry, t);
	}

	public static void error(String entry) {
		LogKt.logError(entry, null);
	}

	public static void error(String entry, Throwable t) {
		LogKt.logError(entry, t);
	}

	public static void logError(String entry) {
		LogKt.logError(entry, null);
	}

	public static void logError(String entry, Throwable t) {
		LogKt.logError(entry, t);
	}

	public static void logException(String entry, Throwable t) {
		LogKt.logError(entry, t);
	}
}
