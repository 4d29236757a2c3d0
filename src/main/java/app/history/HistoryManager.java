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
}
