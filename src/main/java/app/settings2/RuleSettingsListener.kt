package app.settings2

import app.analytics.core.PropertySink

/**
 * Logs an event whenever a setting value changes.
 *
 * You can optionally provide a list of rules to transform values before they are logged.
 * Rules without a key are ignored.
 *
 * By default, all values are written as-is.
 *
 **/
class RuleSettingsListener(
    private val sink: PropertySink?,
    rules: List<SettingRule>
) : SettingListener {
    /**
     * Rules with a null key are dropped; with duplicate keys, toMap keeps the last rule.
     */
    private val rulesByKey = rules.filter {
        it.key != null
    }.map { rule -> rule.key to rule }.toMap()

    override fun onSettingChanged(entryName: String, value: Any?, previous: Any?, defaultValue: Any?) {
        // Equal values, including both null, log nothing.
        if (previous == value) {
            return
        }

        var eventValue = value
        rulesByKey[entryName]?.apply {
            // A null result from the rule keeps the raw value instead.
            mutation(value)?.let {
                eventValue = it
            }
        }
        // The event needs a non-null value, so null is logged as "<Not set>".
        sink?.logEvent(SettingChangedEvent(entryName, eventValue ?: "<Not set>"))
    }
}
