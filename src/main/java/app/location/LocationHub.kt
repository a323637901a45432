package app.location

import androidx.annotation.MainThread
import app.location2.Location2
import app.location2.LocationProviderListener
import app.location2.LocationStatus
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's one location source (AppState.getLocationManager): one tracker from the factory,
 * running while at least one listener is registered; every fix and status goes to all listeners.
 */
class LocationHub(factory: TrackerFactory) {
    private val listeners = CopyOnWriteArrayList<LocationProviderListener>()
    private val tracker: LocationTracker = factory.createTracker(
        true,
        { location -> listeners.forEach { it.onLocationChanged(location) } },
        { status -> listeners.forEach { it.onStatusChanged(status) } }
    )

    @MainThread
    fun addListener(listener: LocationProviderListener) {
        if (listeners.addIfAbsent(listener) && listeners.size == 1) {
            tracker.start()
        }
    }

    @MainThread
    fun removeListener(listener: LocationProviderListener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            tracker.stop()
        }
    }

    /**
     * The last known location, also while no listener is registered; may be null.
     */
    fun getLocation(): Location2? = tracker.getLocation()
}
