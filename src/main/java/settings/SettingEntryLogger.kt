package settings

import com.seldezo.client.core.analytics.AnalyticsListener

/**
 * Logs the local value of a [SettingEntry] to the analytics event sink, if any.
 */
class SettingEntryLogger<T>(
    private val sink: AnalyticsListener?,
    private val entry: SettingEntry<T>
) : SettingObserver {
    private var formatter: ((T) -> String?)? = null

    /**
     * Replaces any earlier formatter and returns this for chaining.
     */
    fun withFormatter(mutation: (T) -> String?): SettingEntryLogger<T> {
        formatter = mutation
        return this
    }

    override fun onChanged() {
        val v = entry.localValue
        // The formatter is never called for null. A formatter returning null, or no formatter at
        // all, logs the raw value.
        val value: Any = if (v == null) "<Not set>" else formatter?.let { it(v) } ?: v

        sink?.logEvent(SettingsChangedEvent(entry.name, value))
    }
}
