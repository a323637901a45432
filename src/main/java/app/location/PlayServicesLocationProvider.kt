/*
 * Feeds fused-provider location updates from Google Play services into FallbackLocationTracker.
 * isProviderBlocked starts updates with a new LocationUpdateCallback kept in locationCallback, and
 * onTrackingStopped removes them and clears it, so a non-null locationCallback marks active
 * updates. The callback receives results on the main looper and hands them to the executor, which
 * stamps the time and emits them. An unavailable report schedules a check 5 seconds later on the
 * executor, which stops tracking with an error only if no location arrived in between.
 */
package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import app.core.Scheduler
import app.core.ServerClock
import app.location2.Location2
import app.location2.LocationStatus
import app.ui.AppGlobals
import app.ui.Logger
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class PlayServicesLocationProvider(useFusedProvider: Boolean, private val context: Context, private val executor: Scheduler, private val logger: Logger, onLocationAvailable: (Location2) -> Unit, onLocationError: (LocationStatus) -> Unit) : FallbackLocationTracker(useFusedProvider, context, executor, logger, onLocationAvailable, onLocationError) {
    private var locationCallback: LocationUpdateCallback? = null

    override fun onTrackingStopped(isError: Boolean) {
        val callback = this.locationCallback
        if (callback != null) {
            logger.warn("(GEO) Stopping play services location updates")
            try {
                LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(callback)
            } catch (e: Throwable) {
                logger.error("(GEO) Failed to cancel play services location updates", e)
            }
        }
        // Cleared even when removal threw, so a later isProviderBlocked call can register a fresh
        // callback and any pending handleUpdate from this callback returns early.
        this.locationCallback = null
        super.onTrackingStopped(isError)
    }

    @SuppressLint("MissingPermission")
    override fun isProviderBlocked(): Boolean {
        if (!AppGlobals.permissions.isGpsEnabled()) {
            logger.info("(GEO) Play services can't start (fine location permission is not granted)")
            return false
        }
        // Starts at -1 so a throwing availability check counts as unavailable; only 0, the success
        // code, lets updates start.
        var googlePlayServicesAvailable = -1
        try {
            googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        } catch (e: Throwable) {
            logger.error("(GEO) Play services unavailable", e)
        }
        // A live callback also returns false, so repeated calls never register a second set of
        // updates.
        if (googlePlayServicesAvailable != 0 || this.locationCallback != null) {
            return false
        }
        val locationUpdateCallback = LocationUpdateCallback()
        logger.warn("(GEO) Starting play services location updates")
        return try {
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(createLocationRequest(), locationUpdateCallback, Looper.getMainLooper())
            this.locationCallback = locationUpdateCallback
            true
        } catch (e2: Throwable) {
            logger.error("(GEO) Failed to start play services location updates", e2)
            false
        }
    }

    override fun isPlayServicesAvailable(): Boolean {
        if (this.locationCallback != null) {
            return true
        }
        return false
    }

    inner class LocationUpdateCallback : LocationCallback() {
        private var lastElapsedTime: Long = 0

        override fun onLocationAvailability(availability: LocationAvailability) {
            if (!availability.isLocationAvailable) {
                executor.postDelayed({ handleUpdate() }, 5000L)
            }
        }

        /** The check 5 s after an unavailable report: tracking stops unless a location came since. */
        fun handleUpdate() {
            if (this@PlayServicesLocationProvider.locationCallback !== this) return
            // A location received within the last 5 seconds means the unavailable status was false
            val none = ServerClock.NONE
            // Example: a location at elapsed 100000 ms and a check at 103000 ms differ by 3000, so
            // the report is ignored; at 106000 the gap is 6000 and tracking stops.
            if (SystemClock.elapsedRealtime() - lastElapsedTime < 5000) {
                logger.warn("(GEO) Play services reported a false unavailable status")
                return
            }
            logger.warn("(GEO) Play services location updates are unavailable")
            onTrackingStopped(true)
        }

        override fun onLocationResult(result: LocationResult) {
            val resultLocation = result.locations.firstOrNull { it != null } ?: return
            // Posted to the executor so lastElapsedTime is written on the same executor that runs
            // handleUpdate.
            executor.post {
                val none = ServerClock.NONE
                lastElapsedTime = SystemClock.elapsedRealtime()
                emitLocation(Location2(resultLocation, true))
            }
        }
    }
}
