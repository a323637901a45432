/*
 * Maps the location size setting onto the account's history location size, with
 * HistorySizeSetting's default.
 */
package app.account

class HistoryLocationSizeSetting(
    config: EntryStore,
    private val account: HistoryAccount
) : HistorySizeSetting("historyLocationSize", config, account) {

    override val storedValue: Int
        get() = account.getHistoryLocationSize()

    override fun storeValue(newValue: Any) {
        // Any Number is accepted and truncated by toInt.
        account.setHistoryLocationSize((newValue as Number).toInt())
    }
}
