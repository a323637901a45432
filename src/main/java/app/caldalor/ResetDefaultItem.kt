package app.caldalor

import androidx.lifecycle.MutableLiveData

import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsViewModel
import app.settings2.SettingEntry

/**
 * View model for an item that resets a setting to its default value.
 *
 * [environment] The settings environment of the screen.
 * [setting] The setting to reset, or `null`.
 */
class ResetDefaultItem(
    environment: SettingsEnvironment,
    private val setting: SettingEntry<String?>?
) : SettingsViewModel<SettingsEnvironment>(environment, false) {
    val resetLabel = MutableLiveData<String>()

    init {
        // Sets the label at construction, so observers get a value on first bind.
        commitChanges()
    }

    override fun loadSettings() {
        val label = lookupString("options_alerts_reset_to_default")
        setIfChanged(resetLabel, label)
    }

    fun resetToDefault() {
        // Does nothing when no setting was supplied.
        setting?.reset()
    }

    override fun commitChanges() {
        // Same key as loadSettings, so the label matches however it was refreshed.
        val value = lookupString("options_alerts_reset_to_default")
        setIfChanged(resetLabel, value)
    }
}
