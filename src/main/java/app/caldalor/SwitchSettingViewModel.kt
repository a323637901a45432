/*
 * Exposes one boolean config entry as checked and enabled LiveData, plus a label looked up by
 * settingKey. The constructor runs commitChanges once, so the LiveData hold values before any view
 * observes them. setChecked writes through to the entry, and revertSettings subscribes a listener
 * that reruns commitChanges whenever the entry changes.
 */
package app.caldalor

import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsViewModel
import app.settings2.SettingEntry

class SwitchSettingViewModel(
    environment: SettingsEnvironment,
    private val configEntry: SettingEntry<Boolean>,
    private val settingKey: String
    ) : SettingsViewModel<SettingsEnvironment>(environment, false) {

    val label = MutableLiveData<String>()
    val checked = MutableLiveData<Boolean>()
    val enabled = MutableLiveData<Boolean>()

    override fun loadSettings() {
        setIfChanged(label, lookupString(settingKey))
    }

    override fun revertSettings() {
        super.revertSettings()
        configEntry.addListener(createRefreshListener { commitChanges() })
    }

    override fun commitChanges() {
        bindLiveData(checked, enabled, configEntry)
        setIfChanged(label, lookupString(settingKey))
    }

    override fun onCleared() {
        super.onCleared()
        // The entry is released only after the base class has done its cleanup.
        configEntry.release()
    }

    fun setChecked(value: Boolean) {
        setIfChanged(checked, value)
        configEntry.value = value
    }

    init {
        commitChanges()
    }
}
