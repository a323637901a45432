/*
 * Counts flag-bit-8 events, 5 within 30 minutes, at most once per change of channel activity to
 * true. Such a change sets suppressed, and the next event on the other stream records one event
 * and clears the flag again. Because suppressOk is set, recordEvent never reports healthy; only
 * the base reset timer, 30 minutes after the latest event, clears the bit.
 */
package app.health2

import app.connection.ConnectionEvent
import app.health.FlagEventUpdater
import app.health.HealthAspect
import app.ui.SyncController
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

class SuppressibleMonitor(channelEvents: Observable<ConnectionEvent>, otherEvents: Observable<*>, powerManager: SyncController)
    : RollingEventMonitor2(powerManager, 5, 30 * 60 * 1000L, FlagEventUpdater(1L shl 8, false), suppressOk = true) {

    val suppressed
        get() = _suppressed

    private val disposables: CompositeDisposable
    private var _suppressed = false

    init {
        // Repeated active states are collapsed, so the states true, true, false, true arm the
        // monitor twice.
        val states = channelEvents
            .map { it.isActive }
            .distinctUntilChanged()

        val suppressReporter = states
            .filter(TrueFilter)
            .subscribe { suppress() }

        // Only the first other event after a true state is recorded
        val otherReporter = otherEvents
            .filter { suppressed }
            .doAfterNext { unsuppress() }
            .subscribe { recordEvent() }

        disposables = CompositeDisposable(suppressReporter, otherReporter)
    }

    fun unsuppress() {
        _suppressed = false
    }

    fun suppress() {
        _suppressed = true
    }

    override fun stop() {
        super.stop()
        disposables.dispose()
    }

    override fun onHealthy() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 8, false))
    }

    override fun onUnhealthy() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 8, true))
    }
}
