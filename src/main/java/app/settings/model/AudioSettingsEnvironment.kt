/*
 * Supplies the audio settings screen's state. It holds fixed numbers for the level, auto-volume
 * and index values, and live reads of plug-in and sign-in status and of AppState services. It
 * forwards preferences, analytics, account, config, listeners, live-data creation and release to
 * one private SettingsEnvironmentImpl. Getters written with get() re-read their source on each
 * access instead of keeping a value.
 */
package app.settings.model

import app.core2.AppState
import androidx.lifecycle.MutableLiveData

import app.caldalor.SoundPicker
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsEnvironmentImpl
import app.audio.settings.SettingsEvents

import com.seldezo.ui.FilePickCallback
import com.seldezo.ui.VolumeSyncPlugIn
import com.seldezo.ui.viewmodel.EnvironmentListener

class AudioSettingsEnvironment : AudioSettingsState, SettingsEnvironment {
    /**
     * This single instance receives every forwarded call, so listeners, live data and config it
     * hands out share its state until release() is called.
     */
    private val delegate = SettingsEnvironmentImpl()

    override val maxLevel = 100

    /**
     * The view model starts defaultAutoVolume at this 80 and shows it on the slider when the
     * stored auto-volume value is negative.
     */
    override val bitrate: Int
        get() = 80

    /**
     * The view model uses -1 as disabledAutoVolume, the level it carries while the auto-volume
     * switch is off.
     */
    override val defaultIndex: Int = -1

    override val headsetAvailable: Boolean
        get() = VolumeSyncPlugIn.isEnabled

    /**
     * Re-checked on every read; with no client it is false.
     */
    override val audioReady: Boolean
        get() = AppState.getClient()?.isSignedIn2 ?: false

    override val retryCount: Int
        get() = 0

    override val dispatcher get() = AppState.getUiRunner()

    override val appState get() = AppState.getSessionState()

    override val localization get() = AppState.getLanguageManager()

    override val preferences get() = delegate.preferences

    override val analytics get() = delegate.analytics

    override val account get() = delegate.account

    override val config get() = delegate.config

    override val packageName: String get() = delegate.packageName

    override fun addListener(listener: EnvironmentListener) = delegate.addListener(listener)

    override fun removeEventListeners() = delegate.removeEventListeners()

    override fun <T : Any> createLiveDataWithValue(id: String, initialValue: T?): MutableLiveData<T?> {
        return delegate.createLiveDataWithValue(id, initialValue)
    }

    override fun <T> createEmptyLiveData(id: String): MutableLiveData<T?> {
        return delegate.createEmptyLiveData(id)
    }

    override fun release() {
        delegate.release()
    }

    override fun registerCallback(callback: FilePickCallback) {
        delegate.registerCallback(callback)
    }

    override fun addEventListener(events: SettingsEvents) {
        delegate.addEventListener(events)
    }

    override val sessionState: SoundPicker?
        get() = delegate.sessionState
}
