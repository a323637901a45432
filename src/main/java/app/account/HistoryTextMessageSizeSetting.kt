/*
 * Maps the text message size setting onto the account's history text message size, with
 * HistorySizeSetting's default.
 */
package app.account

class HistoryTextMessageSizeSetting(
    config: EntryStore,
    private val account: HistoryAccount
) : HistorySizeSetting("historyTextMessageSize", config, account) {

    override val storedValue: Int
        get() = account.getHistoryTextMessageSize()

    override fun storeValue(newValue: Any) {
        // Any Number is accepted and truncated by toInt.
        account.setHistoryTextMessageSize((newValue as Number).toInt())
    }
}
