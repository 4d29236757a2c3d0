package com.seldezo.platform

import android.content.Context
import android.os.Bundle
import com.seldezo.client.core.analytics.AnalyticsEvent
import com.seldezo.client.core.analytics.AnalyticsListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.seldezo.client.core.analytics.AnalyticsSink
import com.seldezo.ui.SeldezoBaseApplication

/**
 * Buffers events and properties until enable() is called, then forwards them to Firebase Analytics
 * unless analytics is disabled in config.
 */
class AnalyticsTracker : AnalyticsListener, AnalyticsSink {
    override val priority: Int get() = version

    private val version: Int = 2

    /**
     * Firebase analytics tracker that receives the events and properties.
     */
    private var analytics: FirebaseAnalytics? = null

    /**
     * Events and properties are held until enable() is called,
     * then flushProperties() and sendEvent() pass the pending items to the Firebase analytics tracker.
     */
    private var ready = false
    private val pendingEvents = ArrayList<AnalyticsEvent>()
    private val pendingProperties = HashMap<String, String>()

    /**
     * Returns true for every event without inspecting it.
     */
    override fun handleEvent(sig: Boolean, priority: String?, props: Map<String, String>, event: AnalyticsEvent): Boolean {
        return true
    }

    /**
     * Logs an event to the Firebase analytics.
     */
    override fun logEvent(event: AnalyticsEvent) {
        synchronized(this) {
            if (!ready) {
                pendingEvents.add(event)
                return
            }
        }
        sendEvent(event.getName(2), event.toBundle(2))
    }

    /**
     * Applies properties to the Firebase analytics tracker.
     * If the tracker is not yet ready, the properties are stored in a pending HashMap
     * and will be flushed to the analytics tracker when enable() is called.
     */
    override fun applyProperties(properties: Map<String, String>) {
        synchronized(this) {
            if (!ready) {
                pendingProperties.putAll(properties)
                return
            }
        }
        // Properties that arrive after enable() are forwarded at once instead of being stored.
        flushProperties(properties)
    }

    /**
     * Flushes a map of properties to the Firebase analytics tracker.
     * If the properties contain a user ID, it sets the userId property.
     * Also sets the user properties on the Firebase analytics tracker.
     */
    private fun flushProperties(map: Map<String, String>) {
        // While analytics is disabled, properties are dropped, not kept for later.
        if (isAnalyticsDisabled()) {
            return
        }
        for ((key, value) in map) {
            // The user_id key sets both the Firebase user ID and a user property with the same
            // name.
            if (key == "user_id") {
                analytics?.setUserId(value)
            }
            analytics?.setUserProperty(key, value)
        }
    }

    /**
     * Logs an event to the Firebase analytics, cutting string values to 100 characters.
     */
    private fun sendEvent(eventName: String, bundle: Bundle?) {
        // Events with a null bundle are dropped, as are all events while analytics is disabled.
        if (!isAnalyticsDisabled() && bundle != null) {
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                if (value is String) {
                    // For example, a 150-character value is stored back as its first 100
                    // characters. Values that are not strings are left unchanged.
                    if (value.length > 100) {
                        val newValue = value.substring(0, 100)
                        bundle.putString(key, newValue)
                    }
                }
            }
            analytics?.logEvent(eventName, bundle)
        }
    }

    /**
     * Records the installed Google Play services version code as a user property, or -1 if it
     * can't be read.
     */
    fun init(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
        if (analytics != null) {
            val context = SeldezoBaseApplication.getInstance()
            val version = try {
                context.packageManager.getPackageInfo("com.google.android.gms", 0).versionCode
            } catch (t: Throwable) {
                -1
            }
            analytics?.setUserProperty("play_services_version", version.toString())
        }
        // Starts with no user ID until a user_id property is flushed.
        analytics?.setUserId(null)
    }

    private fun isAnalyticsDisabled(): Boolean {
        return App.getConfig().getDisableAnalytics().value
    }

    /**
     * Enables the Firebase analytics tracker.
     * It sets ready to true and flushes the pending properties and events to the analytics tracker.
     */
    fun enable() {
        // Only the first call flushes the backlog; later calls return at once.
        synchronized(this) {
            if (ready) return
            ready = true
        }
        // Pending properties are applied before the backlog of events is sent, and events go out
        // in the order they arrived.
        if (pendingProperties.isNotEmpty()) {
            flushProperties(pendingProperties)
            pendingProperties.clear()
        }
        if (pendingEvents.isNotEmpty()) {
            for (event in pendingEvents) {
                sendEvent(event.getName(2), event.toBundle(2))
            }
            pendingEvents.clear()
        }
    }

    companion object {
        private val instance: AnalyticsTracker = AnalyticsTracker()
        val default: AnalyticsTracker get() = getInstance()

        fun getInstance(): AnalyticsTracker = instance
    }
}
