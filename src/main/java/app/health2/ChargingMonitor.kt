/*
 * Records events into the rolling base with a limit of 1 event in 3 hours. A single qualifying
 * event therefore raises flag bit 12, and only the base reset timer, 3 hours after the latest
 * event, clears it.
 */
package app.health2

import app.health.FlagEventUpdater
import app.health.HealthAspect
import app.message.VoiceOutEnd
import app.ui.SyncController
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

class ChargingMonitor(observable: Observable<VoiceOutEnd>, powerManager: SyncController)
    : RollingEventMonitor2(powerManager, 1, 3 * 60 * 60 * 1000L, FlagEventUpdater(1L shl 12, false)) {

    private val subscription: Disposable = observable.subscribe { onStateChanged(it) }

    fun onStateChanged(event: VoiceOutEnd) {
        // Examples: any event of 2 minutes or more counts. A shorter one counts for reason 2, or
        // for reason 3 when at least 20 s long, so 25 s with reason 3 records and 10 s does not.
        if (event.duration >= 2 * 60 * 1000L) {
            recordEvent()
        } else {
            if (event.reason == 2) {
                recordEvent()
            } else if (event.reason == 3) {
                if (event.duration >= 20 * 1000L) {
                    recordEvent()
                }
            }
        }
    }

    override fun stop() {
        super.stop()
        subscription.dispose()
    }

    override fun onHealthy() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 12, false))
    }

    override fun onUnhealthy() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 12, true))
    }
}
