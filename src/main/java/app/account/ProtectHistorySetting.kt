package app.account

class ProtectHistorySetting(
    config: EntryStore,
    account: HistoryAccount
) : BooleanAccountSetting("ProtectHistory", config, account) {

    /**
     * Always reads the default, so writes never change what is read back.
     */
    override val storedValue: Boolean
        get() = defaultValue

    override fun storeValue(newValue: Any) {
        // Only checks the type; nothing is stored.
        newValue as Boolean
    }
}
