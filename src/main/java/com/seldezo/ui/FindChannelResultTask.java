/*
 * Applies a search suggestion result to the channel search activity. If the activity is started
 * and not finishing, it clears the running search and then empties the suggested list for
 * SearchType ordinal 0, or the trending list for any other type.
 */
package com.seldezo.ui;

import com.seldezo.platform.DefaultServers;

public final class FindChannelResultTask implements Runnable {

    public FindChannelResultTask(FindChannelActivity.SearchSuggestionsFetcher task, DefaultServers.SearchType result) {
        this.task = task;
        this.result = result;
    }

    public final FindChannelActivity.SearchSuggestionsFetcher task;
    public final DefaultServers.SearchType result;

    @Override
    public final void run() {
        FindChannelActivity.SearchSuggestionsFetcher task = this.task;
        DefaultServers.SearchType result = this.result;
        if(task.activity.isStarted() && task.activity.isFinishing() == false) {
            task.activity.channelSearch = null;
            int num = result.ordinal();
            switch (num) {
                case 0:
                    FindChannelActivity.setSuggestSearches(task.activity, null);
                    break;
                default:
                    FindChannelActivity.setTrendingSearches(task.activity, null);
            }
        }
    }
}
