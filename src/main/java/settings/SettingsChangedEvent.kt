/*
 * Builds a settings_changed analytics event from an entry name and a value.
 */
package settings

import com.seldezo.client.core.analytics.BaseAnalyticsEvent

class SettingsChangedEvent(name: String, value: Any) :
    BaseAnalyticsEvent("settings_changed") {
    init {
        putProperty("key", name)
        putProperty("setting_value", value)
    }
}
