package app.chat

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore

/**
 * Shows a boolean setting as the strings "always" and "never". Every other call goes straight to
 * the wrapped setting.
 */
class AlwaysNeverSetting(private val setting: SettingEntry<Boolean>) : SettingEntry<Any> {
    private val alwaysText = "always"
    private val neverText = "never"

    override fun isDefault(): Boolean {
        return setting.isDefault()
    }

    override fun save() {
        setting.save()
    }

    override fun setValue(value: Any?) {
        // The value must be a String or null, or the cast throws.
        val s = value as String?
        if (s == null)
            setting.setValue(setting.getDefault())
        else
            if (s == alwaysText) {
                setting.setValue(true)
            }
            else if (s == neverText) {
                setting.setValue(false)
            }
            else {
                // Null and unknown strings both reset to the wrapped default rather than being
                // rejected.
                setting.setValue(setting.getDefault())
            }
    }

    override fun getName(): String {
        return setting.getName()
    }

    override fun load() {
        setting.load()
    }

    override fun addObserver(observer: Action) {
        setting.addObserver(observer)
    }

    override fun getDefault(): Any {
        // true maps to "always" and false to "never", and the same mapping is used by every getter
        // below.
        return if (setting.getDefault()) alwaysText else neverText
    }

    override fun getValue(): Any {
        return if (setting.getValue()) alwaysText else neverText
    }

    override fun bind(config: SettingsStore) {
        setting.bind(config)
    }

    override fun isEditable(): Boolean {
        return setting.isEditable()
    }

    override fun getStoredValue(): Any {
        return if (setting.getStoredValue()) alwaysText else neverText
    }

    override fun getPendingValue(): Any {
        return if (setting.getPendingValue()) alwaysText else neverText
    }

    override fun removeObserver(observer: Action) {
        setting.removeObserver(observer)
    }
}
