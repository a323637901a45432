/*
 * Builds a new PlayServicesLocationProvider on each call, passing the caller's enabled flag and
 * callbacks through. The context, runner and log sink come from AppGlobals and AppState.
 */
package app.location

import app.core2.AppState
import app.location2.Location2
import app.location2.LocationStatus
import app.ui.AppGlobals

class TrackerFactoryImpl : TrackerFactory {
    override fun createTracker(enabled: Boolean, onLocationAvailable: (Location2) -> Unit,
                               onLocationError: (LocationStatus) -> Unit): LocationTracker {
        return PlayServicesLocationProvider(
            enabled,
            AppGlobals.appContext,
            AppState.getUiRunner(),
            AppGlobals.logSink,
            onLocationAvailable,
            onLocationError
        )
    }
}
