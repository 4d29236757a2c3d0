package com.seldezo.client.core.analytics

/**
 * A destination of analytics events.
 */
interface AnalyticsListener {
    fun logEvent(event: AnalyticsEvent)

    /**
     * Offers an event with its resolved properties; returns false to stop it going further.
     */
    fun handleEvent(debugOnly: Boolean, eventName: String?, propertiesMap: Map<String, String>, event: AnalyticsEvent): Boolean

    /**
     * Sets a property sent with every later event; destinations without global properties ignore it.
     */
    fun setProperty(name: String, value: String?) {}
}
