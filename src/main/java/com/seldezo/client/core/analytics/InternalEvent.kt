/*
 * Concrete BaseAnalyticsEvent whose property and flag setters return itself so factories can chain
 * them. putProperty and addProperty both route through putProperty2, which is the only path to the
 * base putProperty, and setCategory is another way to add flags.
 */
package com.seldezo.client.core.analytics

import com.seldezo.client.core.analytics.AnalyticsEvent
import com.seldezo.client.core.analytics.BaseAnalyticsEvent
import com.seldezo.client.core.analytics.MaskedValue

class InternalEvent : BaseAnalyticsEvent {
    constructor(id: String) : super(id) {}
    constructor(maskedId: MaskedValue<String>) : super(maskedId) {}

    override fun addProperty(key: String, value: Any?) : AnalyticsEvent {
        putProperty2(key,value); return this
    }

    override fun addFlags(flags: Int): BaseAnalyticsEvent {
        super.addFlags(flags)
        return this
    }

    /**
     * Calling putProperty2, which calls super.putProperty, avoids recursion; routing back through
     * this.putProperty would loop forever.
     */
    override fun putProperty(key: String, value: Any?): BaseAnalyticsEvent {
        putProperty2(key, value)
        return this
    }

    fun putProperty2(key: String, value: Any?): InternalEvent {
        super.putProperty(key, value)
        return this
    }

    fun setCategory(category: Int): InternalEvent {
        super.addFlags(category)
        return this
    }
}
