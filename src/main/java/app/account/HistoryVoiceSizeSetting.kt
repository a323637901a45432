/*
 * Maps the voice size setting onto the account; it extends AccountSetting directly and so uses a
 * fixed default of 256, not a config value.
 */
package app.account

class HistoryVoiceSizeSetting(
    config: EntryStore,
    private val account: HistoryAccount
) : AccountSetting<Int>("historyVoiceSize", config, account) {

    private val defaultSize = 256

    override val storedValue: Int
        get() = account.getHistoryVoiceSize()

    override fun storeValue(newValue: Any) {
        account.setHistoryVoiceSize((newValue as Number).toInt())
    }

    override val defaultValue: Int
        get() = defaultSize
}
