/*
 * Watches voice-out start events and feeds slow starts into the inherited rolling event monitor,
 * while quick starts immediately clear the power-save health flag (bit 4). onHealthy and
 * onUnhealthy publish the flag as false and true. The subscription starts at construction, and
 * stop disposes it after the base stop.
 */
package app.health2

import app.health.FlagEventUpdater
import app.message.VoiceOutStart
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import app.ui.SyncController

class PowerSaveMonitor(voiceOutStarts: Observable<VoiceOutStart>, powerManager: SyncController)
    : RollingEventMonitor2(powerManager, 1, 300_000.toLong(), FlagEventUpdater(FLAG, false)) {

    private val subscription: Disposable = voiceOutStarts.subscribe { onPowerUpdate(it) }

    override fun stop() {
        super.stop()
        subscription.dispose()
    }

    override fun onHealthy() {
        subject.onNext(FlagEventUpdater(FLAG, false))
    }

    override fun onUnhealthy() {
        subject.onNext(FlagEventUpdater(FLAG, true))
    }

    // a start that took 500 or more is recorded as an event, a quicker one reports healthy
    private fun onPowerUpdate(voiceOutStart: VoiceOutStart) {
        if (voiceOutStart.readyToSendTimeMs >= 500) {
            recordEvent()
        } else {
            onHealthy()
        }
    }

    companion object {
        private const val FLAG = 1L shl 4
    }
}
