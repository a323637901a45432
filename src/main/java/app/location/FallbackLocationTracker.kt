/*
 * Tracks device location through the platform GPS provider and falls back to last-known fixes when
 * a failure timer runs out. start() runs startTracking, which registers a TrackerLocationListener
 * with LocationManager unless a subclass reports the provider blocked. It also emits one empty
 * Location2 placeholder and arms the timer. Fixes arrive through emitLocation, which disarms the
 * timer, while onTimeoutCheck retries and, after three fruitless checks, either restarts through
 * onTrackingStopped(true) or reports TIMEOUT. The private state (started, restartPending,
 * timeoutTaskId, timeoutAttempts) reaches TrackerLocationListener only through the companion
 * helpers.
 */
package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.annotation.CallSuper
import androidx.annotation.MainThread
import app.chat.Log2
import app.core.Scheduler
import app.core2.TimerManager
import app.location2.Location2
import app.location2.LocationStatus
import app.ui.AppGlobals
import app.ui.Logger
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task

@SuppressLint("MissingPermission")
abstract class FallbackLocationTracker(
    private val useFusedProvider: Boolean,
    private val context: Context,
    private val executor: Scheduler,
    private val logger: Logger,
    onLocationAvailable: (Location2) -> Unit,
    onLocationError: (LocationStatus) -> Unit
) : LocationTracker {
    private val onLocationAvailable: (Location2) -> Unit
    private val onLocationError: (LocationStatus) -> Unit

    private var started: Boolean = false
    private var baseListener: TrackerLocationListener? = null
    /**
     * Id of the armed fail timer, with 0 meaning none is armed; startTracking only submits a new
     * timer at 0, and onTimeoutCheck drops checks whose id no longer matches.
     */
    private var timeoutTaskId: Long = 0
    /**
     * Number of checks that found no last-known fix since the timer was armed; it is reset to 0
     * whenever an armed timer is cancelled.
     */
    private var timeoutAttempts: Int = 0
    /**
     * Set once the Location2.empty() placeholder has been emitted; stop() leaves it set, so one
     * tracker instance emits the placeholder at most once.
     */
    private var unavailableReported: Boolean = false
    /**
     * While true, startTracking skips the isProviderBlocked query and goes straight to registering
     * the GPS listener.
     */
    private var restartPending: Boolean = false

    init {
        this.onLocationAvailable = onLocationAvailable
        this.onLocationError = onLocationError
    }

    /**
     * Runs the hook first (the base onTrackingStopped(false) only cancels the timer), then
     * unregisters the listener; removeUpdates errors are swallowed, so the reference is still
     * cleared.
     */
    private fun stopBaseTracking() {
        onTrackingStopped(false)
        val listener: TrackerLocationListener? = baseListener
        if (listener != null) {
            Log2.logInfo("(GEO) Base location tracking is stopping")
            try {
                getLocationManager().removeUpdates(listener)
            } catch (t1: Throwable) {
            }
        }
        baseListener = null
        cancelTimeout()
    }

    private fun startTracking() {
        // check ends up meaning "arm the timer": true when the provider is blocked and no listener
        // is registered, or when the GPS listener is running; false only when registration failed.
        var check = if (restartPending) false else isProviderBlocked()
        if (!check) {
            var baseOk = false
            // From here on, further startTracking calls skip isProviderBlocked until stop() or
            // clearRestartPending clears the flag.
            restartPending = true

            if (baseListener == null) {
                try {
                    val listener = TrackerLocationListener(this)
                    // Requests GPS updates every 5 s in fused mode, otherwise every 1 s, with at
                    // least 3 m between updates.
                    getLocationManager().requestLocationUpdates(
                        "gps",
                        if (useFusedProvider) 5000L else 1000L,
                        3.0f,
                        listener
                    )
                    Log2.logInfo("(GEO) Base location tracking started")
                    baseListener = listener
                    baseOk = true
                } catch (t1: Throwable) {
                    Log2.logException("(GEO) Base location tracking failed to start", t1)
                }
            } else {
                // An already registered listener counts as success, so repeated starts never
                // register a second one.
                baseOk = true
            }
            check = baseOk
        }

        // The placeholder goes out before any real fix and only while permissions are not
        // disabled; it is sent even if registration then fails.
        if (!unavailableReported && !AppGlobals.permissions.isDisabled()) {
            onLocationAvailable(Location2.empty())
            unavailableReported = true
        }

        if (check) {
            if (timeoutTaskId == 0L) {
                // Arms the fail timer at 15000/3 = 5000 ms, but only when no timer is armed.
                timeoutTaskId = TimerManager.getInstance().submit(
                    15000L / 3,
                    UploadHandle(this),
                    "geo fail timer"
                )
            }
        } else {
            onLocationError(LocationStatus.UNAVAILABLE)
        }
    }

    /**
     * Hands the id to TimerManager.isComplete and then forgets it; an id of 0 or below counts as
     * no timer and leaves timeoutAttempts untouched.
     */
    private fun cancelTimeout() {
        if (timeoutTaskId > 0L) {
            TimerManager.getInstance().isComplete(timeoutTaskId)
            timeoutTaskId = 0L
            timeoutAttempts = 0
        }
    }

    /**
     * Returns a non-blocking snapshot. With Play Services, the fused lastLocation task is used
     * only if it has already completed; without them, the GPS provider's last known fix is used.
     * Any exception yields null.
     */
    override fun getLocation(): Location2? {
        var location: Location2? = null
        if (isPlayServicesAvailable()) {
            try {
                val task: Task<Location> =
                    LocationServices.getFusedLocationProviderClient(getContext()).lastLocation
                if (task.isComplete) {
                    location = Location2(task.result, false)
                }
            } catch (t1: Throwable) {
            }
        } else {
            try {
                val lm = getLocationManager()
                val raw = lm.getLastKnownLocation("gps")
                location = raw?.let { Location2(it, false) }
            } catch (t1: Throwable) {
            }
        }
        return location
    }

    /**
     * Overrides must call super. It cancels the timer; with restartPending true it also resets the
     * attempt count and, if still started, re-runs startTracking, which then skips
     * isProviderBlocked.
     */
    @CallSuper
    protected open fun onTrackingStopped(restartPending: Boolean) {
        cancelTimeout()
        if (restartPending) {
            this.restartPending = true
            this.timeoutAttempts = 0
            if (started) {
                startTracking()
            }
        }
    }

    /**
     * Fused mode asks for 10 s / 5 s at priority 102 (balanced power); otherwise it asks for 5 s /
     * 1 s at priority 100 (high accuracy).
     */
    protected fun createLocationRequest(): LocationRequest {
        val request = LocationRequest()
        if (useFusedProvider) {
            request.setInterval(10000L)
            request.setFastestInterval(5000L)
            request.setPriority(102)
        } else {
            request.setInterval(5000L)
            request.setFastestInterval(1000L)
            request.setPriority(100)
        }
        return request
    }

    /**
     * Cancels the timer before delivering, so a real fix stops pending failure checks and resets
     * the attempt count.
     */
    internal fun emitLocation(location: Location2) {
        cancelTimeout()
        onLocationAvailable(location)
    }

    @MainThread
    override fun start() {
        // A second start returns here without re-registering the listener or re-arming the timer.
        if (started) {
            return
        }
        started = true
        startTracking()
    }

    @MainThread
    override fun stop() {
        if (!started) {
            return
        }
        started = false
        // Clearing this makes the next start consult isProviderBlocked again.
        restartPending = false
        cancelTimeout()
        stopBaseTracking()
    }

    protected abstract fun isProviderBlocked(): Boolean

    override fun isFusedEnabled(): Boolean {
        return useFusedProvider
    }

    protected fun getContext(): Context {
        return context
    }

    protected fun getLogger(): Logger {
        return logger
    }

    internal abstract fun isPlayServicesAvailable(): Boolean
    internal fun getExecutor(): Scheduler {
        return executor
    }

    private fun getLocationManager(): LocationManager {
        // "location" is the Context.LOCATION_SERVICE name.
        return context.getSystemService("location") as LocationManager
    }

    companion object {
        @JvmStatic
        fun scheduleTimeoutCheck(tracker: FallbackLocationTracker, timeoutId: Long) {
            // Moves the check onto the tracker's executor, the same one TrackerLocationListener
            // posts its events to.
            tracker.executor.post(Runnable { onTimeoutCheck(timeoutId, tracker) })
        }

        @JvmStatic
        fun onTimeoutCheck(timeoutId: Long, tracker: FallbackLocationTracker) {
            // A mismatched id means the timer was cancelled or replaced after this check was
            // scheduled, so nothing happens.
            if (timeoutId == tracker.timeoutTaskId) {
                val location = tracker.getLocation()
                // A last-known fix stands in for a live one and ends the timeout cycle.
                if (location != null) {
                    tracker.cancelTimeout()
                    tracker.logger.info("(GEO) Can't get location, using last known")
                    tracker.onLocationAvailable(location)
                } else {
                    tracker.timeoutAttempts += 1
                    // On the third miss the timer is cancelled. With Play Services tracking
                    // restarts; otherwise the caller gets TIMEOUT and nothing is re-armed.
                    if (tracker.timeoutAttempts >= 3) {
                        tracker.cancelTimeout()
                        if (tracker.isPlayServicesAvailable()) {
                            tracker.logger.info("(GEO) Can't get location using play tracking (timeout)")
                            tracker.onTrackingStopped(true)
                        } else {
                            tracker.logger.info("(GEO) Can't get location using base tracking (timeout)")
                            tracker.onLocationError(LocationStatus.TIMEOUT)
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun stopBaseTrackingOf(tracker: FallbackLocationTracker) {
            tracker.stopBaseTracking()
        }

        @JvmStatic
        fun isStarted(tracker: FallbackLocationTracker): Boolean {
            return tracker.started
        }

        @JvmStatic
        fun clearRestartPending(tracker: FallbackLocationTracker) {
            tracker.restartPending = false
        }

        /**
         * Re-runs startTracking directly and leaves started unchanged.
         */
        @JvmStatic
        fun restartTracking(tracker: FallbackLocationTracker) {
            tracker.startTracking()
        }
    }
}
