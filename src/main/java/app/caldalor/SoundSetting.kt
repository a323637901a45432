/*
 * Exposes one SoundOption as a selectable setting, with LiveData for its label and its selected
 * state.
 */
package app.caldalor

import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsViewModel

class SoundSetting(environment: SettingsEnvironment, private val store: SoundOption, includeDivider: Boolean) : SettingsViewModel<SettingsEnvironment>(environment, false) {
    val summary = MutableLiveData<String?>()
    val checked = MutableLiveData<Boolean?>()
    val silent = !includeDivider

    init {
        // Runs commitChanges at construction, so both LiveData hold values before any holder
        // binds.
        commitChanges()
    }

    override fun commitChanges() {
        setIfChanged(checked, store.isSelected)
        summary.value = lookupString(store.soundKey)
    }

    /**
     * Refreshes only the label; the checked state changes only in commitChanges.
     */
    override fun loadSettings() {
        summary.value = lookupString(store.soundKey)
    }

    fun apply() {
        store.notifySelected(environment.appState)
    }
}
