/*
 * Runs a channel directory search through an HTTP control request and turns the JSON reply into a
 * list of ChannelWithSettings entries. startSearch resets the failed, invalidResponse and timedOut
 * flags. The callback then sets them and calls one of the two abstract methods, onChannelsReceived
 * or onSearchFailed. Subclasses can therefore read the flags from inside those methods to learn
 * why a search failed. Each outcome also logs the milliseconds elapsed since the search started.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

import app.cache.ChannelInfo;
import app.roster.ChannelWithSettings;
import app.expiry.Callback;
import app.expiry.HttpRequestClient;
import app.device.ByteArrays;
import app.session.ObjectArrayList;
import app.text2.Strings;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ChannelSearch {
	public boolean isFailed() {
		return failed;
	}

	public boolean isInvalidResponse() {
		return invalidResponse;
	}

    public boolean isTimedOut() {
        return timedOut;
    }

    public abstract void onSearchFailed(ChannelSearch search, String query);

	public abstract void onChannelsReceived(ChannelSearch search, String query, ObjectArrayList channels);

	private boolean failed;
	private boolean invalidResponse;
	private boolean timedOut;

	/**
	 * Starts a channel search. The result is reported through onChannelsReceived or onSearchFailed.
     *
	 * @param query Search query.
	 */
	public void startSearch(String query) {
		// Cleared here because the same object may run several searches, and the getters must
		// reflect only the latest one.
		failed = false;
		invalidResponse = false;
        timedOut = false;
        final long startTime = SystemClock.elapsedRealtime();

		HttpRequestClient r = new HttpRequestClient();
		r.setListener(new Callback() {
			@Override
			public void onSuccess(app.expiry.Link request, byte[][] response) {
				// Both callback paths detach the listener before reporting a result.
				r.setListener(null);
				if (response == null) {
					failed = true;
					Logger.logWarning("(SEARCH) Received null channels response in " +
                            (SystemClock.elapsedRealtime() - startTime) + " ms");
                    onSearchFailed(ChannelSearch.this, query);
					return;
				}
				
				String s = app.device.StringHelpers.joinBytesToString(response);
				// A null joined string becomes "", which the JSONObject constructor below rejects,
				// so it is reported as an invalid response.
				if (s == null) {
					s = "";
				}
				
				JSONObject json = null;
				try {
					json = new JSONObject(s);
				}
				catch (Throwable e) {
					failed = true;
					invalidResponse = true;
					Logger.logWarning("(SEARCH) Received bad channels json " +
                            (SystemClock.elapsedRealtime() - startTime) + " ms");
                    onSearchFailed(ChannelSearch.this, query);
					return;
				}
				
				try {
					String error = json.optString("error");
					if (!error.equals("")) {
						failed = true;
						Logger.logWarning("(SEARCH) Failed to get channels in " +
                                (SystemClock.elapsedRealtime() - startTime) + " ms (" + error + ")");
                        onSearchFailed(ChannelSearch.this, query);
						return;
					}

                    ChannelWithSettings channel = null;
                    ButtonList results = new ButtonList();
				    // The first three arrays are required: getJSONArray throws when one is
				    // missing, which lands in the outer catch and fails the search without setting
				    // invalidResponse. The rest are optional and read as null when absent.
				    JSONArray list = json.getJSONArray("channel_list");
				    JSONArray subscribers = json.getJSONArray("subscribers");
				    JSONArray owners = json.getJSONArray("owner");
				    JSONArray options = json.optJSONArray("channel_options");
				    JSONArray description = json.optJSONArray("channel_description");
					JSONArray online = json.optJSONArray("channel_online");
					JSONArray jthumbs = json.optJSONArray("channel_thumbs");
					JSONArray jprofileTimestamps = json.optJSONArray("channel_profile_ts");
					JSONArray jprofileTimes = json.optJSONArray("channel_profile_ti");

					// The arrays are parallel, so index i of each array belongs to the i-th name,
					// and null or empty names are skipped. An index past the end of subscribers or
					// owner throws and fails the whole search.
					for (int i = 0; i < list.length(); i++) {
						String name = list.optString(i, null);
						if (!StringUtils.isEmpty(name)) {
							channel = new ChannelWithSettings(name);
							ChannelInfo ci = (ChannelInfo) channel.getChannelInfo();
                            // Channel type is taken from the option bits
                            int channelOptions = options == null ? 0 : options.optInt(i);
                            // Bits are tested highest first: 0x40 gives type 3, else 4 gives 2,
                            // else 2 gives 1, else 0. Example: options 6 has bits 4 and 2 set, so
                            // the type is 2. Bit 1 separately marks the channel restricted.
                            channel.setChannelType((channelOptions & 0x40) != 0 ? 3 : (channelOptions & 4) != 0 ? 2 : (channelOptions & 2) != 0 ? 1 : 0);
							channel.setDescription(description == null ? null : description.optString(i));
                            channel.setRestricted(options != null && (options.optInt(i) & 1) != 0);
                            channel.setSubscriberCount(subscribers == null ? 0 : subscribers.getInt(i));
							channel.setOwner(owners == null ? null : owners.getString(i));
							channel.setOnlineCount(online == null ? 0 : online.optInt(i));
							if (ci != null) {
								ci.setType(channel.getType());
								ci.setDescription(channel.getDescription());
								ci.setHasPassword(channel.isWaiting());
								ci.setEmail(jthumbs == null ? null : jthumbs.optString(i));
								ci.setSyncTime(jprofileTimes == null ? 0 : jprofileTimes.optLong(i, 0));
								long ts = jprofileTimestamps == null ? 0 : jprofileTimestamps.optLong(i, 0);
								// Zero or negative values, including the 0 default for a missing
								// entry, are stored as 2.
								if (ts < 1) {
									ts = 2;
								}
								ci.setCreatedTime(ts);
							}
							channel.setLastSeenTime(0);
                            results.add(channel);
						}
					}

                    Logger.logVerbose("(SEARCH) Received " + results.size() + " channels in " +
                            (SystemClock.elapsedRealtime() - startTime) + " ms");

                    onChannelsReceived(ChannelSearch.this, query, results);
                    return;
				}
				catch (Throwable e) {
					// Any other exception while reading the arrays, such as a value of the wrong
					// type, fails the search and logs the raw reply.
					failed = true;
					Logger.logWarning("(SEARCH) Received invalid channels in " +
                            (SystemClock.elapsedRealtime() - startTime) + " ms (" + s + ")");
                    onSearchFailed(ChannelSearch.this, query);
					return;
				}
			}

			@Override
			public void onError(app.expiry.Link request, int errorCode, String errorText) {
				r.setListener(null);
				failed = true;
                // The search counts as timed out when the error text contains "timeout" in any
                // letter case.
                timedOut = app.session.StringUtils.indexOfIgnoreCase(errorText, "timeout") != -1;
				Logger.logWarning("(SEARCH) Failed to receive channels in " +
                        (SystemClock.elapsedRealtime() - startTime) + " ms (" + errorCode + "; " + errorText + ")");
                onSearchFailed(ChannelSearch.this, query);
            }
		});

        r.setMaxRetries(20000);

        Logger.logVerbose("(SEARCH) Looking for channels [" + query + "]");
		r.sendControl(query, null, true, true, null);
	}
}
