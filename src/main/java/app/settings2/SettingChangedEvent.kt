/*
 * An analytics event named "settings_changed" that carries the setting's key and value.
 */
package app.settings2

import app.analytics.core.DefaultAnalyticsEvent

class SettingChangedEvent(name: String, value: Any) : DefaultAnalyticsEvent("settings_changed") {

    init {
        addProperty("key", name)
        addProperty("setting_value", value)
    }
}
