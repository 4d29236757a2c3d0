package com.seldezo.client.core.analytics

import com.seldezo.client.accounts.AccountDisplayName
import com.seldezo.core.AccountInfo
import com.seldezo.client.core.analytics.AnalyticsListener

interface Analytics : AnalyticsListener {

    /**
     * Reconfigures the analytics system to work with an account.
     */
    fun configure(network: String?, customization: AccountInfo)

    /**
     * Adds one or more property suppliers.
     *
     * A supplier provides a small set of properties and values for each analytics event.
     */
    fun addSuppliers(vararg providers: PropertyProvider?)

    /**
     * Returns a global analytics property.
     */
    fun getProperty(key: String): String?

    /**
     * Logs a view of the screen, the event app.analytics.trackScreen logs, with the channel, when
     * one is given, as a property.
     */
    fun trackScreen(screen: String, channel: String?) {
        val event = BaseAnalyticsEvent(screen)
        if (channel != null) {
            event.putProperty("channel", channel)
        }
        logEvent(event)
    }

    /**
     * No-op implementation of Analytics.
     */
    class NoOpAnalytics : Analytics {

        override fun logEvent(event: AnalyticsEvent) = Unit

        // Always returns true and ignores the event.
        override fun handleEvent(debugOnly: Boolean, eventName: String?, propertiesMap: Map<String, String>, event: AnalyticsEvent): Boolean = true

        override fun addSuppliers(vararg suppliers: PropertyProvider?) = Unit

        // This implementation holds no global properties, so every key yields null.
        override fun getProperty(key: String): String? = null

        override fun configure(network: String?, customization: AccountInfo) = Unit

    }
}

/**
 * The name an account sends as a message's author_full_name: its display name as text, or null.
 */
fun getFullName(name: AccountDisplayName): String? = name.getDisplayName()?.toString()
