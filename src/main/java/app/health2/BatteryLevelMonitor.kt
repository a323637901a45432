package app.health2

import app.health.FlagEventUpdater
import app.health.HealthAspect
import app.message.VoiceInEnd
import app.ui.SyncController
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Flag bit 11 goes unhealthy on one event with packet loss above 15 percent. It clears on the next event at or
 * below 15, or 3 hours after the last high one.
 */
class BatteryLevelMonitor(observable: Observable<VoiceInEnd>, powerManager: SyncController)
    : RollingEventMonitor2(powerManager, 1, 3 * 60 * 60 * 1000L, FlagEventUpdater(1L shl 11, false)) {

    private val subscription: Disposable = observable.subscribe { onLevelChanged(it) }

    fun onLevelChanged(event: VoiceInEnd) {
        if (event.packetLossPercent > 15) {
            recordEvent()
        } else {
            onHealthy()
        }
    }

    override fun stop() {
        super.stop()
        subscription.dispose()
    }

    override fun getSnapshot(): HealthAspect = getCurrent()

    override fun onHealthy() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 11, false))
    }

    override fun onUnhealthy() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 11, true))
    }

}
