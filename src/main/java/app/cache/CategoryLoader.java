/*
 * Fetches a channel's category list from a server, parses the JSON reply into ChannelCategory
 * entries and keeps them for later lookups. loadCategories starts an HTTP request. Its callbacks
 * take the same lock as the caller. They drop replies for a channel that is no longer current, and
 * otherwise refill the list and record which channel it belongs to. The completion runnable goes
 * through the executor on every path, including a skipped request. isStale, getCategories and
 * isLoadedFor let callers decide whether another load is needed.
 */
package app.cache;

import android.os.SystemClock;
import android.text.TextUtils;

import app.device.TaskExecutor;
import app.device.TaskRunner;
import app.device.StringHelpers;
import app.expiry.Callback;
import app.expiry.HttpRequestClient;
import app.expiry.Link;
import app.session.ObjectArrayList;
import app.session.StringUtils;

import com.seldezo.client.core.LogKt;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.DefaultServers;
import com.seldezo.platform.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryLoader {
	/**
	 * The list is also the monitor that guards every mutable field below. The callbacks reset and
	 * refill it in place, so callers of getCategories see the same object.
	 */
	private final ObjectArrayList categories = new ButtonList();
	/**
	 * Channel of the most recent request; replies for any other channel are ignored.
	 */
	private String currentChannel;
	/**
	 * Channel whose reply, successful or failed, was last applied.
	 */
	private String loadedChannel;
	/**
	 * elapsedRealtime in milliseconds when the last request started, not when it finished; zero
	 * until the first request.
	 */
	private long loadedAt;
	/**
	 * Set when a request targets a different channel than the previous one, and cleared once its
	 * reply is applied.
	 */
	private boolean refreshNeeded;

	public void loadCategories(String channel, TaskExecutor executor, Runnable completion) {
		// Load categories from server if needed
		synchronized (categories) {
			final String currentChannel = this.currentChannel;
			String a = currentChannel == null ? "" : currentChannel;
			// A null current channel compares as empty, and equalsIgnoreCase is false for a null
			// argument, so a null channel always counts as a change. A request is skipped only
			// when the channel is unchanged, the list is empty and the last request began under 60
			// seconds ago. For example, loadedAt 100000 and now 130000 gives 160000 > 130000, so
			// only the completion runs.
			if (!a.equalsIgnoreCase(channel)) {
				refreshNeeded = true;
			}
			else if (categories.empty() && (loadedAt > 0) && (loadedAt + 60*1000 > SystemClock.elapsedRealtime())) {
				// loaded recently, don't ask again yet
				TaskRunner.runWith(completion, executor);
				return;
			}
			// Recorded before sending, so a reply that arrives after a later call for another
			// channel fails the callbacks' channel check.
			this.currentChannel = channel;
			loadedAt = SystemClock.elapsedRealtime();
			HttpRequestClient http = new HttpRequestClient();
			Callback callback2 = new Callback() {
				@Override
				public void onSuccess(Link link, byte[][] chunks) {
					synchronized (categories) {
						// Case-sensitive check against the latest requested channel. A stale reply
						// leaves the list untouched but still signals completion.
						if (!TextUtils.equals(channel, CategoryLoader.this.currentChannel)) {
							TaskRunner.runWith(completion, executor);
							return;
						}
						// Emptied before parsing, so a failure part way through keeps only the
						// entries added before it.
						categories.reset();
						loadedChannel = channel;
						try {
							String categoriesJson = StringHelpers.joinBytesToString(chunks);
							JSONObject json = new JSONObject(categoriesJson);
							JSONArray array = json.getJSONArray("categories");
							for (int i = 0; i < array.length(); i++) {
								JSONObject category = array.optJSONObject(i);
								if (category == null) {
									continue;
								}
								// Entries that are not objects, lack a code, have an empty code,
								// or whose code is none in any letter case are skipped.
								String name = category.optString("code", null);
								if ((name == null) || (name.length() <= 0)) {
									continue;
								}
								if (StringUtils.compareIgnoreCase(name, "none") == 0) {
									continue;
								}
								ChannelCategory value = null;
								String code = category.optString("code", null);
								if (!Utils.isEmpty(code)) {
									value = new ChannelCategory(code, category.optString("displayName", ""));
								}
								if (value != null) {
									synchronized (categories) {
										categories.add(value);
									}
								}
							}
						}
						catch (Throwable ex) {
							LogKt.logWarning("Failed to parse channel categories (" + ex.getClass().getName() + "; " + ex.getMessage() + ")");
						}
						// Cleared even after a parse failure, so isLoadedFor then depends only on
						// whether any entries were added.
						refreshNeeded = false;
					}
					// Completion runs after the lock is released.
					TaskRunner.runWith(completion, executor);
				}
				@Override
				public void onError(Link link, int status, String message) {
					synchronized (categories) {
						if (!TextUtils.equals(channel, CategoryLoader.this.currentChannel)) {
							TaskRunner.runWith(completion, executor);
							return;
						}
						// A failed request also empties the list and marks the channel as loaded,
						// leaving the same state as an empty reply.
						categories.reset();
						loadedChannel = channel;
						refreshNeeded = false;
					}
					TaskRunner.runWith(completion, executor);
					LogKt.logWarning("Failed to get channel categories (" + status + "; " + message + ")");
				}
			};
			http.setListener(callback2);
			http.sendControl(DefaultServers.categoriesUrl(channel), (String)null, true, true, null);
		}
	}

	public boolean isStale() {
		// Stale before the first request, or 15 minutes after the last one began. For example,
		// loadedAt 1000 becomes stale when elapsedRealtime reaches 901000.
		return (loadedAt < 1) || (loadedAt + 15*60*1000 <= SystemClock.elapsedRealtime());
	}

	public ObjectArrayList getCategories() {
		// Returns null instead of an empty list, and reads without taking the lock.
		return categories.empty() ? null : categories;
	}

	public String getLoadedChannel() {
		return loadedChannel;
	}

	public boolean isLoadedFor(final String channel) {
		synchronized (categories) {
			String a = channel == null ? "" : channel;
			String b = currentChannel == null ? "" : currentChannel;
			// Exact, case-sensitive match, with null treated as empty. True while a channel-change
			// request is pending or once the list has entries.
			return a.equals(b) && (refreshNeeded || !categories.empty());
		}
	}

	public static class ChannelCategory {
		private String code;
		private String displayName;
		public ChannelCategory(final String code, final String displayName) {
			this.code = code;
			this.displayName = displayName;
		}
		public String getCode() {
			return code;
		}
		public String getDisplayName() {
			return displayName;
		}
		/**
		 * Case-insensitive comparison with null treated as empty, so two null codes match.
		 */
		public boolean matchesCode(final String code) {
			String actual = code == null ? "" : code;
			String expected = this.code == null ? "" : this.code;
			return StringUtils.compareIgnoreCase(actual, expected) == 0;
		}
	}
}
