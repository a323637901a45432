/*
 * Contract for a location source that callers start, stop and poll for fixes.
 */
package app.location

import androidx.annotation.MainThread
import app.location2.Location2

interface LocationTracker {
    @MainThread
    fun start()

    @MainThread
    fun stop()
    fun getLocation(): Location2?

    fun isFusedEnabled(): Boolean
}
