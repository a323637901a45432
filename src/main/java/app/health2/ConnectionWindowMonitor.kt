/*
 * Sums the length of activity windows over the last 3 hours of uptime and raises flag bit 7 when
 * the sum passes 216000 ms. An active connection event opens a window, and any event on the other
 * stream closes it. Closing prunes, clips and sums the windows, then either raises the flag and
 * schedules a 3-hour reset timer or clears the flag. onProgress clears the flag only for the
 * latest timer id. All window and timer state is guarded by the lock on this.
 */
package app.health2

import app.connection.ConnectionEvent
import app.core.ServerClock
import app.health.AspectBase
import app.health.FlagEventUpdater
import app.health.HealthAspect
import app.ui.SyncController
import app.ui.SyncNotifier
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

class ConnectionWindowMonitor(events: Observable<ConnectionEvent>, otherEvents: Observable<*>, private val powerManager: SyncController)
    : AspectBase<HealthAspect>(FlagEventUpdater(1L shl 7, false)), SyncController.ProgressListener {

    private class Window(var startMs: Long, val endMs: Long)

    private val disposables: CompositeDisposable
    private val windows = mutableListOf<Window>()
    /**
     * The value -1 means no window is open; a repeated start while one is open is ignored, so the
     * earliest start is kept.
     */
    private var windowStartMs = -1L
    private var resetTimerId = -1L

    init {
        val signInListener: Disposable = events
            .filter { it.isActive }
            .subscribe { markStart() }
        val signOutListener: Disposable = otherEvents
            .subscribe { markStop() }
        disposables = CompositeDisposable(signInListener, signOutListener)
    }

    fun markStart() {
        synchronized(this) {
            if (windowStartMs != -1L) {
                return // already started
            }
            val now = ServerClock.getUptime()
            windowStartMs = now
        }
    }

    fun markStop() {
        synchronized(this) {
            if (windowStartMs == -1L) {
                return // didn't start
            }
            val now = ServerClock.getUptime()
            windows += Window(windowStartMs, now)
            windowStartMs = -1L
            // Windows ending before this cutoff are dropped, and those straddling it are clipped.
            // With now = 20,000,000, the cutoff is 9,200,000, so a window from 9,000,000 to
            // 9,300,000 counts as 100,000 ms.
            val oldest = now - 10800000L
            windows.removeAll { it.endMs < oldest }
            windows.forEach {
                if (it.startMs < oldest) {
                    it.startMs = oldest
                }
            }
            // Each window length is converted to Int before summing.
            val total = windows.map { (it.endMs - it.startMs).toInt() }.sum()
            if (total > 216000) {
                (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 7, true))
                // This lock on this is already held by the outer block and is reentrant, so it
                // does not block.
                synchronized(this) {
                    if (resetTimerId != -1L) {
                        powerManager.isComplete(resetTimerId)
                    }
                    // Storing the new id means onProgress ignores the replaced timer, so only the
                    // latest raise's timer clears the flag.
                    resetTimerId = powerManager.scheduleDelayed(10800000L, 10800000L, this, "app connection check reset")
                }
            } else {
                // A total at or below 216000 clears the flag at once, leaving any pending reset id
                // in place.
                reportHealthy()
            }
        }
    }

    /**
     * Call this from the reset timer.
     */
    override fun onProgress(id: Long) {
        synchronized(this) {
            // Callbacks for an id that is no longer current are ignored.
            if (resetTimerId == id) {
                resetTimerId = -1L
                reportHealthy()
            }
        }
    }

    override fun onComplete(id: Long) {
        SyncNotifier.notifyChanged(this, id)
    }

    override fun stop() {
        super.stop()
        // Drops the pending reset id so a later callback cannot clear the flag after stop.
        synchronized(this) {
            if (resetTimerId != -1L) {
                powerManager.isComplete(resetTimerId)
                resetTimerId = -1L
            }
        }
        disposables.dispose()
    }

    private fun reportHealthy() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 7, false))
    }

    /* HealthMonitor2 */

    override fun getSnapshot(): HealthAspect = getCurrent()
}
