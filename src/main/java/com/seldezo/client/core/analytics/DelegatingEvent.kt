/*
 * Adapts an InternalEvent to AnalyticsEvent by forwarding every member to it and holding no state
 * of its own; only code in the same module can construct one.
 */
package com.seldezo.client.core.analytics

import android.os.Bundle
import com.seldezo.client.core.analytics.AnalyticsEvent

class DelegatingEvent internal constructor(private val event: InternalEvent) : AnalyticsEvent {
    override val isEnabled: Boolean
        get() = event.isEnabled

    /**
     * Returns the inner event rather than this wrapper, so further chained additions act on the
     * InternalEvent directly.
     */
    override fun addProperty(key: String, value: Any?): AnalyticsEvent {
        event.putProperty2(key, value)
        return event
    }

    override fun toBundle(namespace: Int): Bundle {
        return event.toBundle(namespace)
    }

    override fun describe(namespace: Int): String {
        return event.describe(namespace)
    }

    override fun toMap(namespace: Int): Map<String, Any> {
        return event.toMap(namespace)
    }

    override val properties: Map<String, Any>
        get() = event.properties
    override val flags: Int
        get() = event.flags

    override fun getName(namespace: Int): String {
        return event.getName(namespace)
    }
}
