package app.analytics

import com.seldezo.client.core.analytics.Analytics
import com.seldezo.client.core.analytics.BaseAnalyticsEvent

/**
 * Logs a view of the screen: an event named for the screen's path.
 */
fun Analytics.trackScreen(screen: String) {
    logEvent(BaseAnalyticsEvent(screen))
}
