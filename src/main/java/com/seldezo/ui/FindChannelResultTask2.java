package com.seldezo.ui;

import app.session.ObjectList2;
import com.seldezo.platform.DefaultServers;

public final class FindChannelResultTask2 implements Runnable {
    public FindChannelResultTask2(FindChannelActivity.SearchSuggestionsFetcher outer, DefaultServers.SearchType searchType, String query, ObjectList2 items) {
        this.outer = outer;
        this.status = searchType;
        this.name = query;
        this.contact = items;
    }
    
    public final FindChannelActivity.SearchSuggestionsFetcher outer;
    public final DefaultServers.SearchType status;
    public final String name;
    public final ObjectList2 contact;

    public void run() {
        FindChannelActivity.SearchSuggestionsFetcher outer = this.outer;
        DefaultServers.SearchType searchType = this.status;
        String query = this.name;
        ObjectList2 response = this.contact;
        // Results that arrive after the activity became invalid or started finishing are dropped.
        if (outer.activity.hasDialog() && !outer.activity.isFinishing()) {
            // Any search type other than ordinal 0 replaces the trending searches and is not
            // cached. Ordinal 0 results are cached under the query, then shown as suggestions.
            if (searchType.ordinal() != 0) {
                FindChannelActivity.setTrendingSearches(outer.activity, response);
            } else {
                outer.activity.suggestionCache.put(query, response);
                FindChannelActivity.setSuggestSearches(outer.activity, response);
            }
        }
    }
}
