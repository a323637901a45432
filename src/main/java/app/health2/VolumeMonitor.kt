/*
 * Reads the music stream volume on each chat message. At or above the threshold it clears flag bit
 * 10, and below it records an event, which with a limit of 1 raises the flag at once. The base
 * timer clears the flag 3 hours after the last low reading unless a higher reading clears it
 * first.
 */
package app.health2

import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.os.Build
import app.health.FlagEventUpdater
import app.health.HealthAspect
import app.message.ChatMessage
import app.ui.SyncController
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

class VolumeMonitor(
    private val audioManager: AudioManager,
    observable: Observable<ChatMessage>,
    powerManager: SyncController)
    : RollingEventMonitor2(powerManager, 1, 3 * 60 * 60 * 1000L, FlagEventUpdater(1L shl 10, false)) {

    private val subscription: Disposable = observable.subscribe { onVolumeChanged() }
    private val lowVolumeThreshold: Int

    init {
        // Example threshold with max 15 and min 0: 15 - 15*3/5 = 6, so volumes 0 to 5 count as
        // low. Integer division rounds down, so max 15 and min 1 gives 15 - 42/5 = 7.
        val maxVolume = audioManager.getStreamMaxVolume(STREAM_MUSIC)
        // The stream minimum is read only from API level 28; below that it is taken as 0.
        val minVolume = 0 + if (Build.VERSION.SDK_INT >= 28) {
            audioManager.getStreamMinVolume(STREAM_MUSIC)
        } else {
            0
        }
        // The threshold lies 3/5 of the volume range below the maximum
        lowVolumeThreshold = maxVolume - (maxVolume - minVolume) * 3 / 5
    }

    fun onVolumeChanged() {
        val current = audioManager.getStreamVolume(STREAM_MUSIC)
        // A volume exactly at the threshold counts as healthy.
        if (current >= lowVolumeThreshold) {
            onHealthy()
        } else {
            recordEvent()
        }
    }

    override fun stop() {
        super.stop()
        subscription.dispose()
    }

    override fun onHealthy() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 10, false))
    }

    override fun onUnhealthy() {
        (subject as BehaviorSubject<HealthAspect>).onNext(FlagEventUpdater(1L shl 10, true))
    }
}
