/*
 * Boolean theme setting stored as 1 or 0 under the key theme. Any nonzero stored int reads true,
 * no attached store reads false, and every write notifies.
 */
package app.settings3

class ThemePreference: PreferenceBinding<Boolean>() {

    override val defaultValue: Boolean
        get() = false

    override val name: String
        get() = key

    override val serverValue: Boolean
        get() = false

    override val localValue: Boolean
        get() = value

    override var value: Boolean
        get() {
            val store = preferences ?: return false
            return store.getInt2(key, 0) != 0
        }
        set(value) {
            val v = if (value) 1 else 0
            preferences?.putInt(key, v)
            notifyObservers()
        }

    private val key = "theme"
}
