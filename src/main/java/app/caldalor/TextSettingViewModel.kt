/*
 * Holds one string, looked up by key, in the text LiveData. It is filled at construction and
 * refilled by loadSettings and commitChanges, which perform the same lookup.
 */
package app.caldalor

import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsViewModel

class TextSettingViewModel(environment: SettingsEnvironment, private val key: String)
    : SettingsViewModel<SettingsEnvironment>(environment, false) {

    val text = MutableLiveData<String?>()

    override fun loadSettings() {
        text.value = lookupString(key)
    }

    override fun commitChanges() {
        text.value = lookupString(key)
    }

    init {
        commitChanges()
    }
}
