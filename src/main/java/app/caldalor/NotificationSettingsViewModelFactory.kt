/*
 * Hands the launchDetailView callback to a new NotificationSettingsViewModel each time a
 * ViewModelProvider asks for one, so the view model opens detail views through the caller's
 * function.
 */
package app.caldalor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.audio.settings.SettingsEnvironmentImpl

class NotificationSettingsViewModelFactory(private val launchDetailView: (String, String) -> Unit) : ViewModelProvider.Factory {
   /**
    * Ignores modelClass and always builds NotificationSettingsViewModel with a new
    * SettingsEnvironmentImpl.
    */
   override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val viewModel = NotificationSettingsViewModel(SettingsEnvironmentImpl(), launchDetailView)

        @Suppress("UNCHECKED_CAST")
        return viewModel as T
    }
}
