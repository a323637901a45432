package app.settings.behavior

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the behavior settings view model over a new BehaviorSettingsController.
 */
class SettingsBehaviorViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return BehaviorSettingsViewModel(BehaviorSettingsController()) as T
    }
}
