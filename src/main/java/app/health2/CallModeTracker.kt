/*
 * Maps each connection event to its quality and publishes a health flag (bit 9) that is set while
 * the quality is VOICE or VOIP and cleared otherwise. The subscription starts at construction, and
 * stop disposes it after the base stop.
 */
package app.health2

import app.connection.ConnectionQuality
import app.connection.ConnectionEvent
import app.health.AspectBase
import app.health.FlagEventUpdater
import app.health.HealthAspect
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

class CallModeTracker(events: Observable<ConnectionEvent>) : AspectBase<HealthAspect>(FlagEventUpdater(FLAG, false)) {

    private val subscription: Disposable = events.map { obj -> obj.quality }
            .subscribe { mode -> onModeChanged(mode) }

    override fun getSnapshot(): HealthAspect {
        return getCurrent()
    }

    override fun stop() {
        super.stop()
        subscription.dispose()
    }

    private fun onModeChanged(mode: ConnectionQuality?) {
        // A null quality falls to the else branch and clears the flag.
        when (mode) {
            ConnectionQuality.VOICE, ConnectionQuality.VOIP ->
                subject.onNext(FlagEventUpdater(FLAG, true))
            else ->
                subject.onNext(FlagEventUpdater(FLAG, false))
        }
    }

    companion object {
        private const val FLAG = 1L shl 9
    }
}
