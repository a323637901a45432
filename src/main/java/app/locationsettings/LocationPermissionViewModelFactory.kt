/*
 * Builds a LocationPermissionViewModel on a new LocationPermissionController, ignoring modelClass
 * and casting the result unchecked.
 */
package app.locationsettings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Creates [LocationPermissionViewModel].
 */
class LocationPermissionViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return LocationPermissionViewModel(LocationPermissionController()) as T
    }
}
