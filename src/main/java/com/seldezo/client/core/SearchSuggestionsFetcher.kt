package com.seldezo.client.core

import android.os.SystemClock
import app.device.Clock
import app.expiry.HttpRequestClient
import app.session.ObjectArrayList

/**
 * Base for a single suggestions lookup. Subclasses get exactly one of the two callbacks per
 * request; the failed and timedOut flags describe the latest request.
 */
abstract class SearchSuggestionsFetcher {

    var failed: Boolean = false
        private set

    var timedOut: Boolean = false
        private set

    fun requestSuggestions(url: String) {
        // Both flags are cleared first, so values left over from an earlier request never leak
        // into this one.
        this.failed = false
        this.timedOut = false
        val clock = Clock.NONE
        val startTime = SystemClock.elapsedRealtime()
        val client = HttpRequestClient()
        // The callback carries the start time and url so it can log elapsed time and report back
        // with the same url.
        client.setListener(SuggestionsCallback(client, this, startTime, url))
        client.setMaxRetries(20000)
        logVerbose("(SEARCH SUGGESTIONS) Looking for suggestions [$url]")
        client.sendControl(url, null, true, true, null)
    }

    abstract fun onSuggestionsFailed(fetcher: SearchSuggestionsFetcher, url: String)

    abstract fun onSuggestionsReceived(
        fetcher: SearchSuggestionsFetcher,
        url: String,
        suggestions: ObjectArrayList,
    )

    /**
     * The property setters are private, so the callback in this module sets them through these
     * helpers.
     */
    companion object {
        internal fun setFailed(
            fetcher: SearchSuggestionsFetcher,
            failed: Boolean,
        ) {
            fetcher.failed = failed
        }

        internal fun setTimedOut(
            fetcher: SearchSuggestionsFetcher,
            timedOut: Boolean,
        ) {
            fetcher.timedOut = timedOut
        }
    }
}
