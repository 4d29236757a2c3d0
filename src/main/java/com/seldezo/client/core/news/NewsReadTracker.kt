/*
 * Logs a "news_read" analytics event with the news id for type 4096 items that carry a news id,
 * unless the item is more than 24 hours old by server time.
 */
package com.seldezo.client.core.news

import app.history.ItemListener
import app.history.MessageItem
import app.device.Clock
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.client.core.analytics.InternalEvent
import com.seldezo.client.core.params.BundleWrapper
import java.util.concurrent.TimeUnit

class NewsReadTracker(private val analytics: Analytics) : ItemListener {
    override fun onItem(item: MessageItem) {
        if (item.newsId != 0L && item.type == 4096) {
            // convert truncates to whole hours, so an item 24 hours 59 minutes old counts as 24
            // and is still logged.
            if (TimeUnit.HOURS.convert(Clock.getServerTime() - item.timestamp, TimeUnit.MILLISECONDS) > 24L) {
                // If item is older than 24 hours ignore it.
                return
            }

            if (item.newsId != 0L && item.type == 4096) {
                val event = InternalEvent("news_read")
                event.putProperty("id", item.newsId)
                analytics.logEvent(BundleWrapper(event))
            }
        }
    }
}
