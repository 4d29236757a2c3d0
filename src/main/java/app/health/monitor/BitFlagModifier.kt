package app.health.monitor

import androidx.annotation.CallSuper
import com.seldezo.client.core.analytics.AnalyticsEvent

/**
 * Sets or clears the [mask] bits of the bitfield property stored under [key] on an analytics
 * event. If the event does not yet have an entry for the key, the property is added with the
 * mask bits set when [default] is true and cleared otherwise.
 *
 * @param mask The bits to set or clear in the bitfield property.
 * @param default Whether the mask bits are set (true) or cleared (false).
 * @param key The key to set the bitfield property for. Default is "state".
 */
open class BitFlagModifier(
    private val mask: Long,
    private val default: Boolean,
    private val key: String = "state"
) : HealthAspect {
    @CallSuper override fun addTo(event: AnalyticsEvent) {
        val properties = event.properties

        val value = properties[key] as? Long

        // An absent or non-Long entry starts fresh, e.g. mask 2 with default true gives 2 and with
        // default false gives 0.
        val newValue = if (value == null) {
            if (default) mask else 0L
        } else if ((value and mask == mask) && !default) {
            value and mask.inv()
        } else if ((value and mask != mask) && default) {
            value or mask
        } else {
            value
        }

        // Writes only when the entry was absent or its value changes.
        if (value == null || value != newValue) {
            event.addProperty(key, newValue)
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is BitFlagModifier && other.mask == mask && other.default == default && other.key == key
    }

    override fun hashCode(): Int {
        return mask.hashCode() * 31 + default.hashCode()
    }
}
