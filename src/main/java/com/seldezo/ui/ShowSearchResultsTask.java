package com.seldezo.ui;

import app.session.ObjectArrayList;
import com.seldezo.platform.DefaultServers;

public final class ShowSearchResultsTask implements Runnable {
    public ShowSearchResultsTask(FindChannelActivity.SearchSuggestionsFetcher outer, DefaultServers.SearchType searchType, String query, ObjectArrayList results) {
        this.outer = outer;
        this.searchType = searchType;
        this.query = query;
        this.results = results;
    }
    
    public final FindChannelActivity.SearchSuggestionsFetcher outer;
    public final DefaultServers.SearchType searchType;
    public final String query;
    public final ObjectArrayList results;

    public void run() {
        FindChannelActivity.SearchSuggestionsFetcher outer = this.outer;
        DefaultServers.SearchType searchType = this.searchType;
        String query = this.query;
        ObjectArrayList response = this.results;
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
