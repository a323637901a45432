/*
 * Gives each history size setting a default read from the config entry by name, or 0.
 */
package app.account

abstract class HistorySizeSetting(
    name: String,
    config: EntryStore,
    account: HistoryAccount
) : AccountSetting<Int>(name, config, account) {

    final override val defaultValue: Int
        get() = config.values.getValue(name)?.getValue<Any>() as Int? ?: 0
}
