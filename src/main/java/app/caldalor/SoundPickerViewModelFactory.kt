/*
 * Returns a SoundPickerViewModel for any requested class, built from the stored keys and an
 * environment created with the factory. The cast to T is unchecked.
 */
package app.caldalor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.audio.settings.SettingsEnvironmentImpl

class SoundPickerViewModelFactory(private val key: String?, private val settingKey: String?) : ViewModelProvider.Factory {
    private val repository = SettingsEnvironmentImpl()

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return SoundPickerViewModel(repository, key, settingKey) as T
    }
}
