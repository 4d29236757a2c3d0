package com.seldezo.client.core

import android.os.SystemClock
import app.device.ByteArrays
import app.device.Clock
import app.expiry.Callback
import app.expiry.HttpRequestClient
import app.expiry.Link
import app.session.StringUtils
import com.seldezo.platform.ButtonList
import org.json.JSONArray
import org.json.JSONObject

internal class SuggestionsCallback(
    private val client: HttpRequestClient,
    private val fetcher: SearchSuggestionsFetcher,
    private val startTime: Long,
    private val url: String,
) : Callback {
    /**
     * Handles a completed HTTP response. It either reports a parsed list or reports a failure.
     */
    override fun onSuccess(link: Link?, body: Array<ByteArray?>?) {
        // Detaches this callback from the client before doing anything else.
        client.setListener(null)
        if (body == null) {
            Clock.NONE
            logWarning("(SEARCH SUGGESTIONS) Received null suggestions response in ${SystemClock.elapsedRealtime() - startTime} ms")
            fetcher.onSuggestionsFailed(fetcher, url)
            return
        }
        // The body arrives in chunks. They are joined and then decoded as UTF-8 before parsing.
        val data = ByteArrays.concatByteArrays(body.requireNoNulls())
        val json = data?.toString(Charsets.UTF_8)
        val arr: JSONArray = try {
            JSONArray(json)
        } catch (ex: Throwable) {
            // Only unparsable JSON sets the failed flag. A null body or bad items report failure
            // without setting it.
            SearchSuggestionsFetcher.setFailed(fetcher, true)
            Clock.NONE
            logWarning("(SEARCH SUGGESTIONS) Received bad suggestions json ${SystemClock.elapsedRealtime() - startTime} ms")
            fetcher.onSuggestionsFailed(fetcher, url)
            return
        }
        // The expected shape is an array of objects such as [{"text":"abc"}]. An empty array is
        // reported as zero suggestions, not as a failure.
        try {
            val items = ButtonList()
            var i = 0
            val count = arr.length()
            if (i < count) {
                do {
                    val index = i++
                    val item = arr.get(index) as JSONObject
                    // A missing "text" key gives an empty string, so the item is still added.
                    val text = item.optString("text")
                    items.add(text)
                } while (i < count)
            }
            Clock.NONE
            logVerbose("(SEARCH SUGGESTIONS) Received ${items.size} suggestions in ${SystemClock.elapsedRealtime() - startTime} ms")
            fetcher.onSuggestionsReceived(fetcher, url, items)
        } catch (ex: Throwable) {
            Clock.NONE
            logWarning("(SEARCH SUGGESTIONS) Received invalid suggestions in ${SystemClock.elapsedRealtime() - startTime} ms ($json)")
            fetcher.onSuggestionsFailed(fetcher, url)
        }
    }

    override fun onError(link: Link?, statusCode: Int, statusText: String) {
        client.setListener(null)
        // The timedOut flag is set only when the status text contains "timeout" in any case, for
        // example "Connection Timeout".
        SearchSuggestionsFetcher.setTimedOut(fetcher, StringUtils.indexOfIgnoreCase(statusText, "timeout") != -1)
        Clock.NONE
        logWarning("(SEARCH SUGGESTIONS) Failed to receive suggestions in ${SystemClock.elapsedRealtime() - startTime} ms ($statusCode; $statusText)")
        fetcher.onSuggestionsFailed(fetcher, url)
    }
}
