/*
 * Builds a query URL from a news request, downloads the feed, and parses the JSON into a
 * NewsItemList of news-bot items; any failure while downloading or parsing is logged and yields
 * null.
 */
package com.seldezo.client.core.news

import app.roster.NewsBotContact
import app.expiry.ConnectionHandler
import app.device.ByteArrays
import com.seldezo.platform.App
import org.json.JSONObject

/**
 * [NewsApi] implementation that downloads the news feed over HTTP using the
 * client provided by [ConnectionHandler].
 */
class NewsFetcher(
    private val networkEnvironment: ConnectionHandler
) : NewsApi {

    override fun fetchNews(request: NewsApi.NewsRequest): NewsItemList? {
        val client = networkEnvironment.getClient()
        // Product and version are always included; the four optional fields are appended only when
        // non-null, so a request whose only optional field is locale "en" ends in "&locale=en".
        var url = "?platform=android&product=${request.product}&version=${request.version}"
        request.timestamp?.let { url += "&since=$it" }
        request.language?.let { url += "&locale=$it" }
        request.admin?.let { url += "&role=$it" }
        request.deviceId?.let { url += "&network=$it" }
        url = "https://news.example/messages$url"
        App.coreSettings().logInfo("(NEWS) Fetching news from $url")
        try {
            val result = client.download(url, null, true, true, null)
            // Chunks are joined and decoded as UTF-8; missing data becomes an empty string, which
            // JSONObject rejects, landing in the catch block.
            val json = result.chunks?.let { bytes ->
                ByteArrays.concatByteArrays(bytes)?.let { String(it, Charsets.UTF_8) }
            } ?: ""
            val root = JSONObject(json)
            // optLong yields 0 when "ts" is absent.
            val timestamp = root.optLong("ts")
            val presentation = root.optJSONObject("presentation")
            val newsProviderName = presentation?.optString("name") ?: "Example"
            // A feed without a "messages" array still returns a list, just with no items.
            val messages = root.optJSONArray("messages") ?: run {
                return NewsItemList(timestamp, newsProviderName, emptyList())
            }
            val items = ArrayList<NewsItem>()
            val length = messages.length()
            if (length > 0) {
                var i = 0
                do {
                    val next = i + 1
                    val message = messages.getJSONObject(i)
                    // Item times are multiplied by 1000, so a "ts" of 5 becomes 5000.
                    val timestamp2 = 1000L * message.optLong("ts")
                    val title = message.optString("content")
                    val imageUrl = message.optString("image")
                    val id = message.optLong("id", 0)
                    // Entries without an id, or with id 0, are skipped.
                    if (id != 0L) {
                        when {
                            // An image entry is kept even with an empty title; a text-only entry
                            // needs a non-empty title, otherwise it is dropped.
                            !imageUrl.isNullOrEmpty() -> {
                                items.add(NewsItem(id, timestamp2, NewsBotContact, title, imageUrl))
                            }

                            title.isNullOrEmpty() -> {
                            }

                            else -> {
                                items.add(NewsItem(id, timestamp2, NewsBotContact, title, null))
                            }
                        }
                    }
                    i = next
                } while (i < length)
            }
            return NewsItemList(timestamp, newsProviderName, items)
        } catch (e: Throwable) {
            App.coreSettings().logError("(NEWS) Unable to load news", e)
        }
        return null
    }
}
