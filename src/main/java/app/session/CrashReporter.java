/*
 * Installs a process-wide uncaught exception handler once and forwards log lines, exceptions,
 * custom keys and user ids to Firebase Crashlytics; each forwarding method returns without effect
 * until install has run. On a crash, the handler exits with status 1 when the innermost stack
 * frame belongs to ChainNode. Otherwise it calls logConfigEntries on the client core, if one
 * exists, and passes the throwable to the default handler that was in place before install.
 */
package app.session;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.ChainNode;

public class CrashReporter {
	private static final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			StackTraceElement[] elements = ex.getStackTrace();
			// Only the innermost frame's class name is checked; a throwable with an empty stack
			// trace skips this branch.
			if ((elements.length > 0) && elements[0].getClassName().equals(ChainNode.class.getName())) {
				System.exit(1);
				return;
			}

			clearSession();
			previousHandler.uncaughtException(thread, ex);
		}
	};

	static void clearSession() {
		clearCurrentUser();
	}

	private static void clearCurrentUser() {
		ClientCore core = AppGlobals.getClient();
		if (core != null) {
			core.logConfigEntries();
		}
	}

	private static boolean initialized;
	private static Thread.UncaughtExceptionHandler previousHandler;

	public static void install() {
		// A second call returns here, so previousHandler is never overwritten with crashHandler
		// itself, which would make the crash handler call itself.
		if (initialized) {
			return;
		}

		initialized = true;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	public static void recordException2(Throwable e) {
		if (!initialized) {
			return;
		}

		clearCurrentUser();
		FirebaseCrashlytics.getInstance().recordException(e);
	}

	public static void log2(String logMessage) {
		if (!initialized) {
			return;
		}

		clearCurrentUser();
		FirebaseCrashlytics.getInstance().log(logMessage);
	}

	public static void setCustomKey2(String key, String value) {
		if (!initialized) {
			return;
		}

		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public static void setUserId2(String identifier) {
		if (!initialized) {
			return;
		}

		FirebaseCrashlytics.getInstance().setUserId(identifier);
	}

	public static void logObject(Object value) {
		if (!initialized) {
			return;
		}

		// value must be non-null, because toString is called on it directly; an empty result is
		// not logged.
		String s = value.toString();
		if (s.length() > 0) {
			FirebaseCrashlytics.getInstance().log(s);
		}
	}
}
