package app.health2

import app.connection.ConnectionQuality
import app.events.ConnectionEvent
import app.health.AspectBase
import app.health.FlagEventUpdater
import app.health.HealthAspect
import io.reactivex.rxjava3.core.Observable
import app.rx.Subscription
import app.rx.SubscriptionUtil

class CallModeTracker(events: Observable<ConnectionEvent>) : AspectBase<HealthAspect>(FlagEventUpdater(FLAG, false)) {

    /**
     * Subscribed on construction and kept until stop disposes it.
     */
    private val subscription: Subscription = events.map { obj -> obj.quality }
            .subscribe { mode -> onModeChanged(mode) }

    override fun getSnapshot(): HealthAspect {
        return current
    }

    override fun stop() {
        super.stop()
        SubscriptionUtil.dispose(subscription)
    }

    /**
     * Voice and VoIP set the flag; any other quality, including null, clears it.
     */
    private fun onModeChanged(mode: ConnectionQuality?) {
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
