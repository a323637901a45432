package appearancemodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.appearance.AppearanceViewModel
import app.appearance.DelegatingSettingsHost

/**
 * Builds the appearance settings view model over a new DelegatingSettingsHost.
 */
class AppearanceViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AppearanceViewModel(DelegatingSettingsHost()) as T
    }
}
