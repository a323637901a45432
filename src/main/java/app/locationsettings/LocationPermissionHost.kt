package app.locationsettings

import com.seldezo.ui.viewmodel.ViewModelEnvironment

/**
 * Defines the environment for the location permission view model. Extends [ViewModelEnvironment].
 */
interface LocationPermissionHost : ViewModelEnvironment {
    /**
     * Indicates whether the background location permission is granted.
     */
    fun hasBackgroundLocationPermission(): Boolean

    /**
     * Indicates whether the background location tracking screen has already been shown.
     */
    fun isLocationTrackingShown(): Boolean

    /**
     * Indicates whether the location permissions are granted.
     */
    fun hasLocationPermission(): Boolean

    /**
     * Starts tracking if needed. This method should be called if the app has been granted the
     * location permission and tracking must be started.
     */
    fun startTrackingService()

    /**
     * Requests the "ACCESS_FINE_LOCATION" and "ACCESS_BACKGROUND_LOCATION" permissions, or opens
     * the app settings when they can't be requested.
     */
    fun requestLocationPermissions()
}
