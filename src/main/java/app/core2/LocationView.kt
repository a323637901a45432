/*
 * Callbacks LocationReporter makes on its view: fix started, geocoded location, error, or timeout.
 */
package app.core2

import app.contacts.model.Contact
import app.location2.LocationStatus

interface LocationView {
    fun onLocationUpdate(contact: Contact, lat: Double, lon: Double, address: String?, accuracy: Double)

    fun onLocationTimeout()
    fun onLocationFixStarted()
    fun onLocationError(error: LocationStatus)
}
