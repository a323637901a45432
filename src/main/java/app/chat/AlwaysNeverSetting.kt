/*
 * Presents a Boolean setting as a setting whose value is the text "always" or "never". Value,
 * default, local and server values are mapped from the Boolean, and every other call goes straight
 * to the wrapped setting.
 */
package app.chat

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore

class AlwaysNeverSetting(private val setting: SettingEntry<Boolean>) : SettingEntry<Any> {
    private val alwaysText = "always"
    private val neverText = "never"

    override fun hasValue(): Boolean {
        return setting.hasValue()
    }

    override var value: Any
        get() = if (setting.value) alwaysText else neverText
        set(value) {
            // The incoming value must be a String or null, since any other type fails the cast.
            // Null, or any text other than the two labels (such as "sometimes"), stores the
            // wrapped setting's default instead.
            val s = value as String?
            if (s == null)
                setting.value = setting.defaultValue
            else
                if (s == alwaysText) {
                    setting.value = true
                }
                else if (s == neverText) {
                    setting.value = false
                }
                else {
                    setting.value = setting.defaultValue
                }
        }

    override val name: String
        get() = setting.name

    override fun reset() {
        setting.reset()
    }

    override fun addListener(action: Action) {
        setting.addListener(action)
    }

    override val defaultValue: Any
        get() = if (setting.defaultValue) alwaysText else neverText

    override fun attach(settingsStore: SettingsStore) {
        setting.attach(settingsStore)
    }

    override fun isLocked(): Boolean {
        return setting.isLocked()
    }

    override val localValue: Any
        get() = if (setting.localValue) alwaysText else neverText

    override val serverValue: Any
        get() = if (setting.serverValue) alwaysText else neverText

    override fun removeListener(action: Action) {
        setting.removeListener(action)
    }

    override fun release() {
        setting.release()
    }
}
