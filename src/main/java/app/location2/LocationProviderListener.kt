package app.location2

import androidx.annotation.MainThread

/**
 * Receives location and status changes from a [LocationProvider].
 */
interface LocationProviderListener {
    /**
     * Called on the main thread with each new location fix.
     */
    @MainThread
    fun onLocationChanged(location: Location2)

    @MainThread
    fun onStatusChanged(status: LocationStatus)
}
