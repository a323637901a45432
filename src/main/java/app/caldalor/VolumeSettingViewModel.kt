/*
 * Presents the alerts volume config entry as LiveData for the volume row: a title, a
 * number-formatted value text, the current volume and an enabled flag, with the maximum fixed at
 * 100. The constructor subscribes a refresh listener and binds volume to the entry before the
 * first commitChanges. As a result, the fields are filled at creation and refreshed whenever the
 * entry changes.
 */
package app.caldalor

import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsEnvironmentImpl
import app.audio.settings.SettingsViewModel
import java.text.NumberFormat

class VolumeSettingViewModel(environment: SettingsEnvironment) : SettingsViewModel<SettingsEnvironment>(environment, false) {
    /**
     * The cast requires a SettingsEnvironmentImpl; any other environment throws during
     * construction.
     */
    private val alertsVolumeEntry = (environment as SettingsEnvironmentImpl).config.alertsVolumeEntry()

    val title = MutableLiveData<String>()
    val valueText = MutableLiveData<String?>()
    val volume = MutableLiveData<Int>()
    val enabled = MutableLiveData<Boolean>()
    val max: Int = 100

    fun setVolume(value: Int) {
        volume.value = value
    }

    override fun loadSettings() {
        setIfChanged(title, lookupString("alerts_volume_title"))
        // Formats the value with the default locale's number format.
        setIfChanged(valueText, NumberFormat.getInstance().format(alertsVolumeEntry.value))
    }

    override fun commitChanges() {
        bindLiveData(volume, enabled, alertsVolumeEntry)
        loadSettings()
    }

    override fun onCleared() {
        super.onCleared()
        alertsVolumeEntry.release()
    }

    init {
        alertsVolumeEntry.addListener(createRefreshListener { commitChanges() })
        bindConfigEntry(volume, alertsVolumeEntry)
        commitChanges()
    }
}
