/*
 * A piece of health data that writes itself into an analytics event.
 */
package app.health.monitor

import com.seldezo.client.core.analytics.AnalyticsEvent

interface HealthAspect {

    fun addTo(analyticsEvent: AnalyticsEvent)
}
