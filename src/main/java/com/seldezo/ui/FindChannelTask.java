/*
 * Deferred channel-search step. If the find-channel activity is still started, it records the
 * channel name as the search address and requests suggestions for a URL built from that address,
 * the description, the tags and the search type. Otherwise the search is dropped without effect.
 */
package com.seldezo.ui;

import com.seldezo.platform.DefaultServers;

public final class FindChannelTask implements Runnable {
    public final FindChannelActivity.SearchSuggestionsFetcher owner;
    public final String channelName;
    public final String description;
    public final String[] tags;
    public final DefaultServers.SearchType callback;

    @Override
    public final void run() {
        FindChannelActivity.SearchSuggestionsFetcher owner = this.owner;
        String channelName = this.channelName;
        String description = this.description;
        String[] tags = this.tags;
        DefaultServers.SearchType callback = this.callback;
        if (owner.activity.isStarted()) {
            // searchAddress is set first because the URL is built from it.
            owner.activity.searchAddress = channelName;
            owner.requestSuggestions(DefaultServers.searchUrl(owner.activity.searchAddress, description, tags, callback));
        }
    }

    public FindChannelTask(FindChannelActivity.SearchSuggestionsFetcher owner, String channelName, String description, String[] tags, DefaultServers.SearchType callback) {
        this.owner = owner;
        this.channelName = channelName;
        this.description = description;
        this.tags = tags;
        this.callback = callback;
    }
}
