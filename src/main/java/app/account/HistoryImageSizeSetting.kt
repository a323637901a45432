/*
 * Maps the image size setting onto the account's history image size, with HistorySizeSetting's
 * default.
 */
package app.account

class HistoryImageSizeSetting(
    config: EntryStore,
    private val account: HistoryAccount
) : HistorySizeSetting("historyImageSize", config, account) {

    override val storedValue: Int
        get() = account.getHistoryImageSize()

    override fun storeValue(newValue: Any) {
        // Any Number is accepted and truncated by toInt.
        account.setHistoryImageSize((newValue as Number).toInt())
    }
}
