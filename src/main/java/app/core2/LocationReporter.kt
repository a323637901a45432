/*
 * Obtains one location for a contact, hands it to LocationAddressTask and reports progress to a
 * weakly held LocationView. startLocationFix registers a LocationCallbackAdapter, and readings
 * then arrive through onLocationReceived. An accurate fix is sent at once; otherwise the best
 * acceptable candidate is kept. A 20 s timer, started immediately or later through stop, then
 * falls back to that candidate or to the manager's last known location, or else tells the view it
 * timed out. locationSent makes every path send at most once.
 */
package app.core2

import app.chat.LogWriter
import app.contacts.model.Contact
import app.location2.Location2
import app.location2.LocationStatus
import app.ui.AppGlobals
import app.ui.SyncNotifier
import app.ui.SyncController
import java.lang.ref.WeakReference

class LocationReporter(private val contact: Contact, events: LocationView) :
    SyncController.ProgressListener {
    private val timeoutMs = 20000L

    /**
     * Held weakly so the reporter doesn't keep the view alive; once the view is collected, its
     * notifications are skipped.
     */
    private var eventsRef: WeakReference<LocationView?>? = WeakReference<LocationView?>(events)
    private var fixListener: LocationCallbackAdapter? = null

    private var timeoutHandle: Long = 0
    private var locationSent = false
    private var lastLocation: Location2? = null


    /**
     * Accuracy up to 500 passes only if the reading has a fix or is not stale; for example, 300
     * with a fix passes and 600 never does.
     */
    private fun isAcceptable(location: Location2): Boolean {
        return location.accuracy <= 500 && (location.hasFix() || !location.isStale())
    }

    fun stopLocationFix() {
        val adapter = fixListener

        if (adapter != null) {
            AppState.getLocationManager().removeListener(adapter)
            AppGlobals.logSink.warn("(LOCATION) Canceling location fix")
        }

        fixListener = null

        if (timeoutHandle != 0L) {
            // The handle is cleared so a later scheduleTimeout can arm a new timer.
            TimerManager.getInstance().isComplete(timeoutHandle)
            timeoutHandle = 0
        }
    }

    fun onLocationReceived(loc: Location2) {
        if (locationSent) {
            return
        }

        AppGlobals.logSink.warn("(LOCATION) Received $loc")


        // Readings at or under 70 that have a fix are sent right away; anything else can only
        // become the saved candidate.
        if (loc.accuracy > 70.0 || !loc.hasFix()) {
            val originalLoc = lastLocation

            // && binds before ||, so a reading is dropped when it isn't newer than the saved one,
            // or when it fails isAcceptable. For example, accuracy 120 with a fix, newer than the
            // saved reading, replaces it.
            if (originalLoc != null && !loc.isNewerThan(originalLoc) || !isAcceptable(loc)) {
                LogWriter.logConcatenated(
                    "(LOCATION) Dropping it (",
                    if (loc.isStale()) "too old" else "inaccurate", ")",
                    AppGlobals.logSink
                )
            } else {
                AppGlobals.logSink.warn("(LOCATION) Saving it")
                lastLocation = loc
            }

            return
        }
        AppGlobals.logSink.warn("(LOCATION) Sending $loc")
        locationSent = true
        AppState.getPowerManagerFactory().get()
            .runOperation(LocationAddressTask(loc, this), "send location update")
    }

    /**
     * The handle check ignores timers whose handle no longer matches timeoutHandle, for example
     * after stopLocationFix reset it to 0.
     */
    private fun onTimeout(taskHandle: Long) {
        if (locationSent || timeoutHandle != taskHandle) {
            return
        }
        AppGlobals.logSink.info("(LOCATION) Timed out")
        var location = lastLocation

        if (location == null) {
            // Without a saved candidate, the manager's last known location is tried, and it must
            // pass the same isAcceptable check.
            location = AppState.getLocationManager().getLocation()

            if (location != null) {
                AppGlobals.logSink.warn("(LOCATION) Found $location")
                if (!isAcceptable(location)) {
                    LogWriter.logConcatenated(
                        "(LOCATION) Dropping it (",
                        if (location.isStale()) "too old" else "inaccurate", ")",
                        AppGlobals.logSink
                    )
                    location = null
                }
            } else {
                AppGlobals.logSink.info("(LOCATION) No last known location")
            }
        }

        if (location != null) {
            AppGlobals.logSink.warn("(LOCATION) Sending $location")
            locationSent = true
            AppState.getPowerManagerFactory().get()
                .runOperation(LocationAddressTask(location, this), "send location update")
        } else {
            val view = if (eventsRef == null) null else eventsRef!!.get()
            if (view != null) {
                view.onLocationTimeout()
            }
        }
    }

    /**
     * Hops to the UI runner so onTimeout runs on the same runner as the posted location callbacks.
     */
    override fun onProgress(taskHandle: Long) {
        AppState.getUiRunner().post { onTimeout(taskHandle) }
    }

    override fun onComplete(taskHandle: Long) {
        SyncNotifier.notifyChanged(this, taskHandle)
    }

    fun startLocationFix(immediate: Boolean) {
        // A second call while a listener is registered does nothing, so neither the listener nor
        // the timer is added twice.
        if (fixListener != null) {
            return
        }

        if (immediate) {
            AppState.getUiRunner()
                .post { this.scheduleTimeout() }
        }

        val adapter = LocationCallbackAdapter(this)
        AppState.getLocationManager().addListener(adapter)
        fixListener = adapter

        var `object` = if (eventsRef == null) null else eventsRef!!.get()
        if (`object` != null) {
            `object`.onLocationFixStarted()
        }

        AppGlobals.logSink.warn("(LOCATION) Getting a location fix")
    }

    /**
     * Once the user has confirmed, the wait for an accurate fix ends at the 20 s fallback.
     */
    fun stop() = scheduleTimeout()

    private fun scheduleTimeout() {
        // A nonzero handle means a timer is already armed, so repeated calls don't stack timers.
        if (timeoutHandle != 0L) {
            return
        }

        timeoutHandle = TimerManager.getInstance()
            .scheduleDelayed(timeoutMs, 0, this, "send location")
    }

    fun notifyGeocoded(lat: Double, lon: Double, address: String?, accuracy: Double) {
        val view = if (eventsRef == null) null else eventsRef!!.get()
        if (view != null) {
            view.onLocationUpdate(contact, lat, lon, address, accuracy)
        }
    }

    fun notifyError(error: LocationStatus) {
        val view = if (eventsRef == null) null else eventsRef!!.get()
        if (view != null) {
            view.onLocationError(error)
        }
    }
}
