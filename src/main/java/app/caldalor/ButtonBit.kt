package app.caldalor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.settings2.SettingEntry

/**
 * A settings row bound to one setting: locked while the server sets it, and enabled through
 * ToggleSettingsViewModel's entry and dependency.
 */
abstract class ButtonBit<TSettingsEnvironment : SettingsEnvironment>(
    environment: TSettingsEnvironment
) : ToggleSettingsViewModel<TSettingsEnvironment>(environment) {
    private var setting: SettingEntry<*>? = null
    private val locked = MutableLiveData(false)
    val lockedLive: LiveData<Boolean> = locked
    val enabledLive: LiveData<Boolean> get() = enabledData

    protected fun bindSetting(setting: SettingEntry<*>) {
        this.setting = setting
    }

    override fun commitChanges() {
        super.commitChanges()
        setIfChanged(locked, setting?.isLocked() == true)
    }
}
