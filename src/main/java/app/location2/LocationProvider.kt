package app.location2

import java.util.concurrent.Future

/**
 * Interface for location providers. Location and status changes are reported
 * to a [LocationProviderListener].
 */
interface LocationProvider {
    /**
     * Returns whether a location provider is ready.
     */
    fun isAvailable(): Boolean

    /**
     * Starts delivering location events that match this configuration to [listener]
     * and returns a future result.
     */
    fun start(listener: LocationProviderListener, config: LocationConfig?): Future<Boolean>

    /**
     * Requests a one-time fix and returns a future value indicating success or failure.
     */
    fun requestSingleFix(listener: LocationProviderListener): Future<Boolean>

    /**
     * Requests location updates for [listener] and returns a future value indicating success or failure.
     */
    fun requestUpdates(listener: LocationProviderListener): Future<Boolean>

    /**
     * Stops the stream of location events.
     */
    fun stop()

    /**
     * Returns the last known location on this device or `null` if there's none.
     */
    fun lastKnownLocation(): Location2?

    /**
     * Returns the current known location on this device or `null` if there's none.
     */
    fun currentLocation(): Location2?
}
