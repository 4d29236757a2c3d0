/*
 * Fans analytics calls out to a list of listeners, gated by the config store's disable flag and by
 * an enabled state. configure derives a user tag and the enabled flag, and logEvent uses both to
 * filter events and stamp a "network" property before asking each listener through handleEvent
 * whether it logs. addSuppliers gathers supplier properties into one shared map, guarded by
 * synchronizing on that map, and pushes a string view of it to each AnalyticsSink. Exceptions
 * thrown by a listener are swallowed, so the remaining listeners still run.
 */
package com.seldezo.platform.analytics

import com.seldezo.client.core.analytics.AnalyticsEvent
import com.seldezo.client.core.analytics.AnalyticsListener
import com.seldezo.client.core.analytics.MaskedValue
import com.seldezo.client.core.ConfigStore
import com.seldezo.client.core.analytics.Analytics
import com.seldezo.client.core.analytics.AnalyticsSink
import com.seldezo.client.core.analytics.PropertyProvider
import com.seldezo.core.AccountInfo
import java.util.HashMap
import java.util.LinkedHashMap

class EventSink(
        private val sinks: List<AnalyticsListener>,
        private val appState: ConfigStore,
        private val defaultEnabled: Boolean
) : Analytics {
    /**
     * Set only by configure; while it is null, logEvent adds no "network" property.
     */
    private var userTag: String? = null
    /**
     * Insertion-ordered and kept across addSuppliers calls, so a later supplier overwrites an
     * earlier value for the same key; every read and write goes through synchronized(properties).
     */
    private val properties = LinkedHashMap<String, Any?>()
    private var enabled = defaultEnabled

    /**
     * Turns each value into a string or null and keeps every key: strings as they are, MaskedValue
     * through valueForFlags(flags), other values through toString, and null stays null. logEvent
     * passes flags 0, while addSuppliers passes each sink's priority.
     */
    private fun resolveProperties(map: Map<String, Any?>, flags: Int): Map<String, String?> {
        val result = HashMap<String, String?>()
        for (entry in map.entries) {
            val value = entry.value
            var resolved: String? = null
            if (value is String) {
                resolved = value
            } else if (value is MaskedValue<*>) {
                val v = value.valueForFlags(flags)
                if (v != null) resolved = v.toString()
            } else if (value != null) {
                resolved = value.toString()
            }
            result.put(entry.key, resolved)
        }
        return result
    }

    override fun handleEvent(
            flag: Boolean,
            tag: String?,
            propertiesMap: Map<String, String>,
            event: AnalyticsEvent
    ): Boolean {
        // Accepts every event, whatever the arguments.
        return true
    }

    override fun setProperty(name: String, value: String?) {
        // While analytics is disabled in the config store, the property reaches no listener.
        if (appState.getDisableAnalytics().value) {
            return
        } else {
            for (sink in sinks) {
                try {
                    sink.setProperty(name, value)
                } catch (ignore: Throwable) {
                    // Ignored
                }
            }
            return
        }
    }

    override fun addSuppliers(vararg suppliers: PropertyProvider?) {
        synchronized(properties) {
            for (p in suppliers) {
                p?.let { properties.putAll(it.getProperties()) }
            }
            for (sink in sinks) {
                try {
                    // Only listeners that are also AnalyticsSink get the map, resolved with their
                    // own priority as mask flags, so two sinks can see different text for the same
                    // MaskedValue.
                    val s = sink as? AnalyticsSink ?: continue
                    s.applyProperties(resolveProperties(properties, s.priority) as Map<String, String>)
                } catch (ignore: Throwable) {
                    // Ignored
                }
            }
        }
    }

    override fun getProperty(key: String): String? {
        // Yields null for a key whose stored value is not a String, such as a MaskedValue or a
        // number.
        return synchronized(properties) { properties[key] as? String }
    }

    override fun logEvent(event: AnalyticsEvent) {
        if (!event.isEnabled) return
        if (appState.getDisableAnalytics().value) return
        val flags = event.flags
        // Bit 1 marks events that are dropped while enabled is false; events without it pass
        // either way.
        if ((flags and 1) == 1) {
            if (!enabled) return
        }
        val user = userTag
        // Unless bit 0x10 is set, a known user tag goes in as "network", but an existing "network"
        // value is kept; e.g. flags 0x11 are gated on enabled and never stamped.
        if ((flags and 0x10) != 0x10 && user != null) {
            if (!event.properties.containsKey("network")) {
                event.addProperty("network", user)
            }
        }
        synchronized(properties) {
            for (sink in sinks) {
                // Each listener decides through its own handleEvent whether it logs, and the
                // property map is resolved again with flags 0 for every listener.
                if (!sink.handleEvent(enabled, userTag, resolveProperties(properties, 0) as Map<String, String>, event)) {
                    continue
                }
                try {
                    sink.logEvent(event)
                } catch (ignore: Throwable) {
                    // Ignored
                }
            }
            return
        }
    }

    override fun configure(username: String?, customization: AccountInfo) {
        val net = customization.getCountry()
        val network =
                (net ?: "")
                        .lowercase(java.util.Locale.ROOT)
        val user = username?.lowercase(java.util.Locale.ROOT)
        // Examples: "Ann" with country "US" and isMuted true gives "ann@us"; with isMuted false it
        // gives "ann"; a null or empty username gives "[free]", unless an empty username meets a
        // country and isMuted true, which gives "@us".
        userTag = if (user != null && network.isNotEmpty() && customization.isMuted())
            "$user@$network"
        else
            if (user.isNullOrEmpty()) "[free]" else user
        // A username turns logging of bit-1 events on; without one, enabled falls back to
        // defaultEnabled.
        enabled = username != null || defaultEnabled
    }
}
