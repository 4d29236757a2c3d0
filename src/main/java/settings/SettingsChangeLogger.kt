/*
 * Logs a settings_changed analytics event when an entry's local value changes, after passing the
 * new value through the rule named for that entry.
 */
package settings

import com.seldezo.client.core.analytics.AnalyticsListener

class SettingsChangeLogger(
    private val eventSink: AnalyticsListener?,
    rules: List<SettingRule>
) : SettingsChangeListener {

    /**
     * Rules with a null name are dropped, and for duplicate names associate keeps the last.
     */
    private val rulesByName = rules.mapNotNull { r ->
        val name = r.name
        if (name != null) name to r else null
    }.associate { it }

    override fun onSettingChanged(entryName: String, localValue: Any?, oldLocalValue: Any?, serverValue: Any?) {
        // NO-OP if the value has not changed
        if (oldLocalValue == localValue) return

        // Apply rules if any
        val effective = buildList {
            add(localValue)
        }.mapNotNull { v ->
            val t = rulesByName[entryName]?.transformation
            if (t != null) t(v) ?: v else v
        }.lastOrNull()

        eventSink?.logEvent(SettingsChangedEvent(entryName, effective ?: "<Not set>"))
    }
}
