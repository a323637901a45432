/*
 * Receives LocationManager callbacks for a FallbackLocationTracker and reposts each one onto the
 * tracker's executor as a task. The companion handlers act only while the tracker is started and
 * Play Services are unavailable, so GPS events are ignored once fused tracking is in use.
 */
package app.location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import app.chat.EventTask
import app.chat.Log2
import app.chat.QuadCallTask
import app.chat.ServiceTask2
import app.location2.Location2

class TrackerLocationListener(
    private val tracker: FallbackLocationTracker
) : LocationListener {
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
        tracker.getExecutor().post(EventTask(tracker, provider, 1))
    }

    override fun onProviderDisabled(provider: String) {
        tracker.getExecutor().post(QuadCallTask(tracker, provider, 2))
    }

    override fun onLocationChanged(location: Location) {
        tracker.getExecutor().post(ServiceTask2(tracker, location, 2))
    }

    companion object {
        @JvmStatic
        fun deliverLocation(tracker: FallbackLocationTracker, location: Location) {
            // Fixes here are wrapped with true, while getLocation wraps last-known fixes with
            // false; emitLocation also cancels the fail timer.
            if (FallbackLocationTracker.isStarted(tracker) && !tracker.isPlayServicesAvailable()) {
                tracker.emitLocation(Location2(location, true))
            }
        }

        @JvmStatic
        fun logGpsUnavailable(tracker: FallbackLocationTracker, provider: String) {
            if (FallbackLocationTracker.isStarted(tracker) && !tracker.isPlayServicesAvailable() &&
                "gps" == provider
            ) {
                Log2.logError("(GEO) Base location updates are unavailable")
            }
        }

        @JvmStatic
        fun logGpsAvailable(tracker: FallbackLocationTracker, provider: String) {
            if (FallbackLocationTracker.isStarted(tracker) && !tracker.isPlayServicesAvailable() &&
                "gps" == provider
            ) {
                Log2.logError("(GEO) Base location updates are available")
                // Besides logging, the gps provider coming back fully restarts base tracking. The
                // listener is removed and restartPending is cleared, so startTracking asks
                // isProviderBlocked again and registers a new listener unless the provider is
                // blocked.
                FallbackLocationTracker.stopBaseTrackingOf(tracker)
                FallbackLocationTracker.clearRestartPending(tracker)
                FallbackLocationTracker.restartTracking(tracker)
            }
        }
    }
}
