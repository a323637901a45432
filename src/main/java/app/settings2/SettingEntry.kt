package app.settings2

interface SettingEntry<T> {
    val name: String
    var value: T
    fun defaultValue(): T
    fun storedValue(): T
    /**
     * SettingObserver logs this value, not storedValue.
     */
    fun currentValue(): T
    fun reset()
    fun isModified() : Boolean
    fun save()

    //listeners
    fun addListener(action: Action)
    fun removeListener(action: Action)

    fun attach(settingsStore: SettingsStore)

    fun isRemote(): Boolean
}
