package settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.settings.SettingsMenu

/**
 * Makes the settings root view model over the app's settings menu.
 */
class SettingsRootViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SettingsRootViewModel(SettingsMenu()) as T
    }
}
