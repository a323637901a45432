package app.settings2

/**
 * One setting. The app.chat config entries, the settings3 preferences and the account settings
 * implement it under these names.
 */
interface SettingEntry<T> {
    val name: String
    var value: T
    val defaultValue: T
    /**
     * The server's value, which value gives while isLocked.
     */
    val serverValue: T
    /**
     * The value kept on this device.
     */
    val localValue: T
    fun reset()
    /**
     * True while the local store holds a value.
     */
    fun hasValue(): Boolean
    /**
     * True while the server sets the value, so the user can't change it.
     */
    fun isLocked(): Boolean

    //listeners
    fun addListener(action: Action)
    fun removeListener(action: Action)
    /**
     * Drops this entry's listeners.
     */
    fun release()

    fun attach(settingsStore: SettingsStore)
}
