/*
 * Adapts an InternalEvent to the AnalyticsEvent interface by forwarding every member to the
 * wrapped event, so the wrapper adds no state or behavior of its own.
 */
package com.seldezo.ui.overlay

import android.os.Bundle
import com.seldezo.client.core.analytics.AnalyticsEvent
import com.seldezo.client.core.analytics.InternalEvent

class OverlayBundleWrapper : AnalyticsEvent {
    private val controller: InternalEvent

    constructor(controller: InternalEvent) {
        this.controller = controller
    }

    override fun toString(): String {
        return controller.toString()
    }

    override val isEnabled: Boolean
        get() = controller.isEnabled

    /**
     * Stores the property on the wrapped event and returns that event instead of this wrapper, so
     * chained calls continue on the inner event.
     */
    override fun addProperty(key: String, o: Any?): AnalyticsEvent {
        val controller = this.controller
        controller.putProperty(key, o)
        return controller
    }

    override fun toBundle(i: Int): Bundle {
        return controller.toBundle(i)
    }

    override fun describe(i: Int): String {
        return controller.describe(i)
    }

    override fun toMap(i: Int): Map<String, Any> {
        return controller.toMap(i)
    }

    override val properties: Map<String, Any>
        get() = controller.properties

    override val flags: Int
        get() = controller.flags

    override fun getName(i: Int): String {
        return controller.getName(i)
    }
}
