/*
 * Creates a LocationTracker wired to the caller's fix and error callbacks.
 */
package app.location

import app.location2.Location2
import app.location2.LocationStatus

interface TrackerFactory {
    fun createTracker(
        enabled: Boolean,
        onLocationAvailable: (Location2) -> Unit,
        onLocationError: (LocationStatus) -> Unit
    ): LocationTracker
}
