package app.settings.model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the audio settings view model over a new AudioSettingsEnvironment (the audio settings
 * state).
 */
class SettingsAudioViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AudioSettingsViewModel(AudioSettingsEnvironment()) as T
    }
}
