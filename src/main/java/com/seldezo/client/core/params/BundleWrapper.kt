/*
 * Adapts an InternalEvent to AnalyticsEvent by forwarding every member, toString included, to the
 * wrapped target, and holds no state of its own.
 */
package com.seldezo.client.core.params

import android.os.Bundle

import com.seldezo.client.core.analytics.InternalEvent

import com.seldezo.client.core.analytics.AnalyticsEvent

internal class BundleWrapper
    (private val target: InternalEvent) : AnalyticsEvent{
    override fun getName(flags: Int): String = target.getName(flags)
    override val flags: Int get() = target.flags
    override val properties: Map<String, Any> get() = target.properties
    override fun toMap(flags: Int): Map<String, Any> = target.toMap(flags)
    override fun describe(flags: Int): String = target.describe(flags)
    override fun toBundle(flags: Int): Bundle = target.toBundle(flags)
    // Stores the value through putProperty2 and returns the target itself, not this wrapper, so
    // chained calls continue on the target.
    override fun addProperty(key: String, value: Any?): AnalyticsEvent {
        target.putProperty2(key, value)
        return target
    }
    override val isEnabled: Boolean get() = target.isEnabled
    override fun toString(): String = target.toString()
}
