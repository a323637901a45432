/*
 * Relays location provider callbacks to a LocationReporter by posting each one to the UI runner,
 * so the reporter handles them there rather than on the provider's calling thread.
 */
package app.core2

import app.location2.Location2
import app.location2.LocationProviderListener
import app.location2.LocationStatus

class LocationCallbackAdapter internal constructor(private val reporter: LocationReporter) :
    LocationProviderListener {
    override fun onStatusChanged(error: LocationStatus) {
        AppState.getUiRunner().post { reporter.notifyError(error) }
    }

    override fun onLocationChanged(location: Location2) {
        AppState.getUiRunner().post { reporter.onLocationReceived(location) }
    }
}
