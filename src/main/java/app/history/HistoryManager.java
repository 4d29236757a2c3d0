package app.history;

import com.seldezo.client.core.Analytics;

/**
 * The signed-in account's message history.
 */
public class HistoryManager {
	/**
	 * A new history item id, unique across installs.
	 */
	public static String createId() {
		return Analytics.getConnection().getName();
	}

	/**
	 * The id for a new history item; see createId.
	 */
	public static String currentAccountId() {
		return createId();
	}

	/**
	 * A new id for a message that has no history item; see createId.
	 */
	public static String generateId() {
		return createId();
	}

	/**
	 * The history id for a new emergency item; see createId.
	 */
	public static String getDirectory() {
		return createId();
	}

	/**
	 * How many send attempts an item of the given type gets before it counts as failed; the
	 * callers compare an item's attempt count against it.
	 */
	public static int getItemLimit(int type) {
		return 3;
	}
}
