/*
 * Raises the music stream to a configured percentage of its range while audio plays. initialize
 * must run first: it stores the environment, registers for audio events, and on event code 142
 * stores -1 in the setting when the environment is restricted, or 80 otherwise. stop removes the
 * listener and the subscriptions. adjustVolume only ever raises the volume, and only when the
 * previous check made while audio was playing or active lies at least ten minutes back.
 */
package com.seldezo.ui

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import app.core2.AppState
import app.core2.FeatureFlags
import app.dialogs.Plugin
import app.message.AudioEventListener
import app.ui.AppGlobals
import com.seldezo.plugins.PlugInEnvironment
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

class VolumeSyncPlugIn : Plugin, AudioEventListener {
    companion object {
        /**
         * A null client counts as no work account, so only the feature flag can enable it then.
         */
        val isEnabled: Boolean
            get() = FeatureFlags.getInstance().isAutoVolumeEnabled || AppState.getClient()?.isSignedIn2() ?: false

        /**
         * Shared by every instance. Stop clears it, so subscriptions added afterwards stay active.
         */
        private val disposables = CompositeDisposable()
    }

    /**
     * uptimeMillis of the last check made while audio was playing or active; it starts at 0, so
     * the first adjustment needs uptime past ten minutes.
     */
    private var lastAdjustTime: Long = 0
    /**
     * Fetched on first use and then kept for the plug-in's life.
     */
    private var audioManager: AudioManager? = null
    /**
     * Calling stop or adjustVolume before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var environment: PlugInEnvironment

    override fun initialize(environment: PlugInEnvironment, onComplete: Function0<Unit>) {
        this.environment = environment
        environment.audio.addListener(this)
        val subscription = environment.events.subscribeCode(142) {
            environment.settings.autoIncreaseVolumeEntry().value =
                if (environment.isRestricted) -1 else 80
        }
        // Added to the shared container, so stop on any instance disposes this subscription too.
        subscription.addTo(disposables)
        onComplete.invoke()
    }

    override fun stop() {
        environment.audio.removeListener(this)
        disposables.clear()
    }

    override val launchIntent: Intent?
        get() = null

    override fun show() { }
    override fun hide() { }

    override fun adjustVolume() {
        if (!isEnabled) return
        // A zero or negative setting, such as the -1 stored when restricted, turns adjustment off.
        val desiredValue = environment.settings.autoIncreaseVolumeEntry().value.toInt()
        if (desiredValue <= 0) return

        if (environment.audio.isPlaying()) {
            // Within ten minutes of the previous check the volume is left alone
            if (SystemClock.uptimeMillis() - lastAdjustTime < 600000) {
                // Refreshing the time here means steady checks during playback keep postponing the
                // change; it happens only after a gap of ten minutes.
                lastAdjustTime = SystemClock.uptimeMillis()
                return
            }
            lastAdjustTime = SystemClock.uptimeMillis()

            if (audioManager == null) {
                audioManager = AppGlobals.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            }
            // Local copy so the nullable field can be used without further checks.
            val audioManager = audioManager ?: return

            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val minVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC) else 0
            // Read again and capped at 100, so any larger setting means the full range.
            val percentage = environment.settings.autoIncreaseVolumeEntry().value.toInt().coerceAtMost(100)
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Example: max 15, min 0 and setting 80 give 15 * 80 / 100 = 12; with min 1 it is 14 *
            // 80 / 100 + 1 = 11 + 1 = 12, using integer division.
            val desiredVolume = (maxVolume - minVolume) * percentage / 100 + minVolume
            // Never lowers a volume the user set above the target.
            if (desiredVolume > currentVolume) {
                // FLAG_SHOW_UI shows the system volume panel, so the change is visible.
                this.audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, AudioManager.FLAG_SHOW_UI)
            }
        } else {
            // Audio that is active but not playing still counts as a check, so playback resumed
            // within ten minutes is left alone.
            if (environment.audio.isActive()) {
                lastAdjustTime = SystemClock.uptimeMillis()
            }
        }
    }
}
