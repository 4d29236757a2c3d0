/*
 * Asks again for suggestions for a saved query, clearing the activity's stored search address
 * first, but only while the activity still shows a dialog.
 */
package com.seldezo.ui;

public final class ClearPendingSearchTask implements Runnable {
    public ClearPendingSearchTask(FindChannelActivity.SearchSuggestionsFetcher outer, String query) {
        this.outer = outer;
        this.query = query;
    }

    public final FindChannelActivity.SearchSuggestionsFetcher outer;
    public final String query;

    public void run() {
        FindChannelActivity.SearchSuggestionsFetcher outer = this.outer;
        String query = this.query;
        if (outer.activity.hasDialog()) {
            outer.activity.searchAddress = null;
            outer.requestSuggestions(query);
        }
    }
}
