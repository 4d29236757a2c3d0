package app.health.monitor

import f.i.analytics.AnalyticsEvent

interface HealthAspect {

    /**
     * Writes this aspect's properties into the shared app_health event.
     */
    fun addTo(analyticsEvent: AnalyticsEvent)
}
