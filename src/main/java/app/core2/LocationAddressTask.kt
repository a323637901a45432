/*
 * Reports one location fix. If the user is signed in and the config allows it, the fix is sent to
 * the server first. The fix is then reverse-geocoded into a short address, and the coordinates,
 * address and accuracy are posted to the owner on the UI runner. When no geocoder is present or
 * the lookup fails, the owner is still notified, with a null address.
 */
package app.core2

import android.location.Address
import android.location.Geocoder
import app.chat.LocationUpdateRequest
import app.chat.RunnableCommand
import app.location2.Location2
import app.ui.AppGlobals
import app.ui.SyncController

class LocationAddressTask(@JvmField val location: Location2, @JvmField val owner: LocationReporter) : SyncController.Operation {

    override fun execute() {
        val lm = AppState.getLanguageManager()
        var address: String? = null
        val lat = location.latitude()
        val lng = location.longitude()
        val accuracy = location.accuracy()
        val client = AppState.getClient()

        // The server update needs a client that exists and is signed in, and the
        // enableSendLocationEntry setting must be on.
        if (client != null && client.isSignedIn() && AppState.getConfig().enableSendLocationEntry().value) {
            val request = LocationUpdateRequest(client, location)
            request.send(AppState.getUiRunner(), RunnableCommand(request, location, 2))
        }

        if (Geocoder.isPresent()) {
            val geocoder = Geocoder(AppGlobals.appContext)
            try {
                // Asks for at most one result, so only the first address is used.
                val list: MutableList<Address?>? = geocoder.getFromLocation(location.latitude(), location.longitude(), 1)
                if (list != null && list.size > 0) {
                    val item: Address? = list.get(0)
                    val thoroughfare = item?.getThoroughfare()
                    val subThoroughfare = item?.getSubThoroughfare()
                    val locality = item?.getLocality()
                    val addressLine = item?.getAddressLine(0)
                    // When the street or the locality is missing, the first address line is used
                    // instead, if it is not empty.
                    if (ImageUtils.isEmpty(thoroughfare) || ImageUtils.isEmpty(locality)) {
                        if (!ImageUtils.isEmpty(addressLine)) {
                            address = addressLine
                        }
                    } else {
                        // For example, "12", "Main St" and "Springfield" give "12 Main St", then
                        // the localized delimiter, then "Springfield".
                        if (!ImageUtils.isEmpty(subThoroughfare)) {
                            address = "$subThoroughfare "
                        }
                        address = (address ?: "") + thoroughfare
                        address += lm.lookupString("send_location_address_delimiter")
                        address += locality
                    }
                }
            } catch (t: Throwable) {
                // The address lookup is best effort; the location is reported without it.
            }
        }

        // The Runnable gets a read-only copy of the address, fixed at this point.
        val addressCopy = address
        AppState.getUiRunner().post(Runnable { owner.notifyGeocoded(lat, lng, addressCopy, accuracy.toDouble()) })
    }

}
