package app.settings2

/**
 * A rule with a null key is skipped by RuleSettingsListener.
 */
class SettingRule(
    val key: String?,
    // a mutation that outputs any compatible type
    val mutation: (Any?) -> Any?
)
