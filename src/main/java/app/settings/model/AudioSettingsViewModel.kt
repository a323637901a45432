/*
 * Mirrors eight audio config entries into LiveData for the settings screen. Private mutable fields
 * carry derived titles, labels, lock and visibility flags and are exposed read-only. The public
 * MutableLiveData fields are tied to entries through bindConfigEntry and observeLiveData.
 * Construction runs commitChanges() to fill the controls, then attaches one refresh listener per
 * entry and the view-side observers, and then subscribes to sign-in events. onCleared() releases
 * the eight entries and the subscription.
 */
package app.settings.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.audio.settings.SettingsViewModel
import app.bluetooth.BleConnection
import scope.ApplicationScope
import io.reactivex.rxjava3.kotlin.addTo
import events.Event
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.text.NumberFormat

/**
 * View model for the audio settings screen. Each entry listener re-derives only its own group of
 * controls, and commitChanges() rebuilds all of them.
 */
class AudioSettingsViewModel(
    context: AudioSettingsState
) : SettingsViewModel<AudioSettingsState>(context, true) {

    /**
     * Holds the sign-in subscription made in init; it is disposed in onCleared().
     */
    private val disposables = CompositeDisposable()

    /**
     * The entries come from the context's config.
     */
    private val playbackAmplifierEntry = context.config.playbackAmplifierGainEntry()
    private val playbackAgcEntry = context.config.playbackAutomaticGainEnabledEntry()
    private val recordingAmplifierEntry = context.config.recordAmplifierGainEntry()
    private val recordingAgcEntry = context.config.recordingAutomaticGainEnabledEntry()
    private val noiseSuppressionEntry = context.config.enableNoiseSuppressionEntry()
    private val smartAudioEntry = context.config.onDemandAudioModeEntry()
    private val legacyBluetoothModeEntry = context.config.legacyBtEntry()
    private val autoVolumeEntry = context.config.autoIncreaseVolumeEntry()

    /**
     * These writable fields are changed only inside this class and are exposed further down as
     * read-only LiveData with the same name minus the underscore.
     */
    private val _audioTitle = MutableLiveData<String>()
    private val _playbackAmplifierTitle = MutableLiveData<String>()
    private val _playbackAmplifierLocked = MutableLiveData<Boolean>()
    private val _playbackDbLabel = MutableLiveData<String>()
    private val _playbackAmplifierEnabled = MutableLiveData<Boolean>()
    private val _playbackAgcTitle = MutableLiveData<String>()
    private val _playbackAgcServerOff = MutableLiveData<Boolean>()
    private val _playbackAgcLocal = MutableLiveData<Boolean>()

    private val _recordingAmplifierTitle = MutableLiveData<String>()
    private val _recordingAmplifierLocked = MutableLiveData<Boolean>()
    private val _recordingDbLabel = MutableLiveData<String>()
    private val _recordingAmplifierEnabled = MutableLiveData<Boolean>()
    private val _recordingAgcTitle = MutableLiveData<String>()
    private val _recordingAgcServerOff = MutableLiveData<Boolean>()
    private val _recordingAgcLocal = MutableLiveData<Boolean>()

    private val _noiseSuppressionTitle = MutableLiveData<String>()
    private val _noiseSuppressionInfo = MutableLiveData<String>()
    private val _noiseSuppressionVisible = MutableLiveData<Boolean>()

    private val _smartAudioTitle = MutableLiveData<String>()
    private val _smartAudioInfo = MutableLiveData<String>()
    private val _smartAudioVisible = MutableLiveData<Boolean>()

    private val _legacyBluetoothTitle = MutableLiveData<String>()
    private val _legacyBluetoothOptions = MutableLiveData<List<String>>()
    private val _legacyBluetoothVisible = MutableLiveData<Boolean>()

    private val _autoVolumeTitle = MutableLiveData<String>()
    private val _autoVolumeDescription = MutableLiveData<String>()

    /**
     * Seeded from context.headsetAvailable in init and refreshed from it on each sign-in-completed
     * event.
     */
    val isAutoVolumeEnabled = MutableLiveData<Boolean>()
    val autoVolumeTitle: LiveData<String> = _autoVolumeTitle
    val autoVolumeDescription: LiveData<String> = _autoVolumeDescription
    /**
     * The view and rebindSeekLimits() both write autoVolumeLevel and autoVolumeChecked;
     * autoVolumeMediator merges the two into the single value bound to the entry.
     */
    val autoVolumeLevel = MutableLiveData<Int>()
    val autoVolumeChecked = MutableLiveData<Boolean>()

    /**
     * Level used when the switch turns on with no slider level yet; it is 80 when the state is
     * AudioSettingsEnvironment.
     */
    var defaultAutoVolume = context.bitrate
        private set
    /**
     * Threshold a stored value must reach for the switch to show as on, and the mediator's
     * fallback when the slider level is null.
     */
    private var minAutoVolume = 0
    /**
     * Level the mediator carries while the switch is off; it is -1 from AudioSettingsEnvironment.
     */
    private var disabledAutoVolume = context.defaultIndex

    // While auto volume is off the mediator carries the "disabled" level instead of the chosen one
    private var autoVolumeMediator = MediatorLiveData<Int>().apply {
        // Switch toggled. On gives the current slider level, or defaultAutoVolume if there is
        // none: level 55 yields 55, and no level yields 80. Off yields disabledAutoVolume.
        addSource(autoVolumeChecked) { checked ->
            value = if (checked) autoVolumeLevel.value ?: defaultAutoVolume else disabledAutoVolume
        }
        // Slider moved. A null switch state counts as on, so the new level passes through, and a
        // null level becomes minAutoVolume (0). While the switch is off, moving the slider still
        // leaves disabledAutoVolume.
        addSource(autoVolumeLevel) {
            value = if (autoVolumeChecked.value ?: true) autoVolumeLevel.value ?: minAutoVolume else disabledAutoVolume
        }
    }

    /**
     * Ignores the mediator's value and re-reads autoVolumeEntry.isLocked() whenever the mediator
     * emits, so it is recomputed only on auto-volume value changes.
     */
    val serverEntryExists: LiveData<Boolean> = autoVolumeMediator.map {
        autoVolumeEntry.isLocked()
    }

    val audioTitle: LiveData<String> = _audioTitle
    val playbackAmplifierTitle: LiveData<String> = _playbackAmplifierTitle
    val playbackAmplifierLocked: LiveData<Boolean> = _playbackAmplifierLocked
    val playbackDbLabel: LiveData<String> = _playbackDbLabel
    /**
     * playbackSeek is tied to the entry through observeLiveData. playbackSeekTracking goes only to
     * onValueChanged, so its changes just update the dB label.
     */
    val playbackSeek = MutableLiveData<Int>()
    val playbackSeekTracking = MutableLiveData<Int>()
    /**
     * With the 20 offset, seek position 40 stands for +20 dB (40 - 20).
     */
    val maxVolume = 40
    val playbackAmplifierEnabled: LiveData<Boolean> = _playbackAmplifierEnabled
    val playbackAgcTitle: LiveData<String> = _playbackAgcTitle
    val playbackAgcEnabled = MutableLiveData<Boolean>()
    val playbackAgcServerOff: LiveData<Boolean> = _playbackAgcServerOff
    val playbackAgcLocal: LiveData<Boolean> = _playbackAgcLocal

    val recordingAmplifierTitle: LiveData<String> = _recordingAmplifierTitle
    val recordingAmplifierLocked: LiveData<Boolean> = _recordingAmplifierLocked
    val recordingDbLabel: LiveData<String> = _recordingDbLabel
    /**
     * Same split and offset as the playback pair above.
     */
    val recordingSeek = MutableLiveData<Int>()
    val recordingSeekTracking = MutableLiveData<Int>()
    val maxRecordingVolume = 40
    val recordingAmplifierEnabled: LiveData<Boolean> = _recordingAmplifierEnabled
    val recordingAgcTitle: LiveData<String> = _recordingAgcTitle
    val recordingAgcEnabled = MutableLiveData<Boolean>()
    val recordingAgcServerOff: LiveData<Boolean> = _recordingAgcServerOff
    val recordingAgcLocal: LiveData<Boolean> = _recordingAgcLocal

    val noiseSuppressionTitle: LiveData<String> = _noiseSuppressionTitle
    val noiseSuppressionInfo: LiveData<String> = _noiseSuppressionInfo
    val noiseSuppressionEnabled = MutableLiveData<Boolean>()
    val noiseSuppressionVisible: LiveData<Boolean> = _noiseSuppressionVisible

    val smartAudioTitle: LiveData<String> = _smartAudioTitle
    val smartAudioInfo: LiveData<String> = _smartAudioInfo
    val smartAudioEnabled = MutableLiveData<Boolean>()
    val smartAudioVisible: LiveData<Boolean> = _smartAudioVisible

    val legacyBluetoothTitle: LiveData<String> = _legacyBluetoothTitle
    val legacyBluetoothOptions: LiveData<List<String>> = _legacyBluetoothOptions
    val legacyBluetoothVisible: LiveData<Boolean> = _legacyBluetoothVisible
    val legacyBluetoothSelection = MutableLiveData<Int>()

    init {
        // Fills the controls from the entries before any listener or observer is attached below,
        // so those start from the stored values.
        commitChanges()

        // Each listener re-runs only the binding for its own entry. Both recording entries share
        // rebindRecordingControls() because its flags combine the amplifier and AGC entries.
        playbackAmplifierEntry.addListener(createRefreshListener(PlaybackAmplifierRefresher(this)))
        playbackAgcEntry.addListener(createRefreshListener(PlaybackAgcRefresher(this)))
        recordingAmplifierEntry.addListener(createRefreshListener { rebindRecordingControls() })
        recordingAgcEntry.addListener(createRefreshListener { rebindRecordingControls() })
        noiseSuppressionEntry.addListener(createRefreshListener {
            bindLiveData(noiseSuppressionEnabled, _noiseSuppressionVisible, noiseSuppressionEntry)
        })
        smartAudioEntry.addListener(createRefreshListener {
            bindLiveData(smartAudioEnabled, _smartAudioVisible, smartAudioEntry)
        })
        legacyBluetoothModeEntry.addListener(createRefreshListener {
            bindConfigValue(legacyBluetoothSelection, _legacyBluetoothVisible, legacyBluetoothModeEntry, EntryModeMapper(this))
        })
        // An auto-volume change re-runs rebindSeekLimits(), which re-derives both the slider level
        // and the switch.
        autoVolumeEntry.addListener(createRefreshListener { rebindSeekLimits() })

        // seek bar positions are the dB value shifted by 20
        observeLiveData(playbackSeek, playbackAmplifierEntry) { it - 20 }
        // Live label: seek 25 shows 5 (25 - 20), and the label is empty while the AGC entry's
        // local value is true.
        onValueChanged(playbackSeek) { _playbackDbLabel.value = buildDbLabel(it - 20, playbackAgcEntry.value) }
        onValueChanged(playbackSeekTracking) { _playbackDbLabel.value = buildDbLabel(it - 20, playbackAgcEntry.value) }
        bindConfigEntry(playbackAgcEnabled, playbackAgcEntry)
        observeLiveData(recordingSeek, recordingAmplifierEntry) { it - 20 }
        onValueChanged(recordingSeek) { _recordingDbLabel.value = buildDbLabel(it - 20, recordingAgcEntry.value) }
        onValueChanged(recordingSeekTracking) { _recordingDbLabel.value = buildDbLabel(it - 20, recordingAgcEntry.value) }
        bindConfigEntry(recordingAgcEnabled, recordingAgcEntry)
        bindConfigEntry(noiseSuppressionEnabled, noiseSuppressionEntry)
        bindConfigEntry(smartAudioEnabled, smartAudioEntry)
        // Maps the spinner position to a stored code through modeValueAt(); an out-of-range
        // position such as -1 maps to the entry's default.
        observeLiveData(legacyBluetoothSelection, legacyBluetoothModeEntry) { modeValueAt(it) }
        // The mediator is bound here rather than the raw level, so the entry sees
        // disabledAutoVolume while the switch is off.
        bindConfigEntry(autoVolumeMediator, autoVolumeEntry)

        isAutoVolumeEnabled.value = context.headsetAvailable
        ApplicationScope.subscribeCode(142, SignInCompletedHandler(context, this)).addTo(disposables)
    }

    /**
     * A stored value below minAutoVolume shows the switch as off. A negative value shows
     * environment.bitrate as the slider level.
     */
    private fun rebindSeekLimits() {
        // Round trip: while the switch is off the mediator carries -1. On rebind, -1 makes the
        // slider show the bitrate level (80), and being below 0 it shows the switch as off.
        bindConfigValue(autoVolumeLevel, null, autoVolumeEntry) {
            if (it.value < 0) environment.bitrate else it.value
        }
        bindConfigValue(autoVolumeChecked, null, autoVolumeEntry) { it.value >= minAutoVolume }
    }

    internal fun rebindPlaybackControls() {
        // && binds tighter than ||, so the amplifier counts as locked when its own entry is
        // locked, or when AGC is both locked and on.
        setIfChanged(
            _playbackAmplifierLocked,
            playbackAmplifierEntry.isLocked() || playbackAgcEntry.isLocked() && playbackAgcEntry.value
        )
        // Converts entry dB to seek position, the inverse of the it - 20 mapping in init: -5 dB
        // becomes 15.
        bindConfigValue(playbackSeek, null, playbackAmplifierEntry) { it.value + 20 }
        // The slider is usable only when the amplifier entry is unlocked and the local AGC value
        // is off.
        setIfChanged(_playbackAmplifierEnabled, !playbackAmplifierEntry.isLocked() && !playbackAgcEntry.value)
        // True only when the amplifier is unlocked and the AGC entry is locked with its local
        // value off.
        setIfChanged(
            _playbackAgcServerOff,
            !playbackAmplifierEntry.isLocked() && playbackAgcEntry.isLocked() && !playbackAgcEntry.value
        )
        setIfChanged(_playbackAgcLocal, !playbackAmplifierEntry.isLocked() && !playbackAgcEntry.isLocked())
        // When both are unlocked, the label and AGC switch follow the local AGC value. Otherwise
        // they follow serverAgc, which is true only when the AGC entry is locked with server value
        // true. So a locked amplifier with an unlocked AGC shows the label and the switch off,
        // whatever the local value.
        if (!playbackAmplifierEntry.isLocked() && !playbackAgcEntry.isLocked()) {
            setIfChanged(_playbackDbLabel, buildDbLabel(playbackAmplifierEntry.value, playbackAgcEntry.value))
            setIfChanged(playbackAgcEnabled, playbackAgcEntry.value)
        } else {
            val serverAgc = playbackAgcEntry.isLocked() && playbackAgcEntry.serverValue
            setIfChanged(_playbackDbLabel, buildDbLabel(playbackAmplifierEntry.value, serverAgc))
            setIfChanged(playbackAgcEnabled, serverAgc)
        }
    }

    private fun rebindRecordingControls() {
        // Same rules as rebindPlaybackControls(), applied to the recording amplifier and AGC
        // entries.
        setIfChanged(
            _recordingAmplifierLocked,
            recordingAmplifierEntry.isLocked() || recordingAgcEntry.isLocked() && recordingAgcEntry.value
        )
        bindConfigValue(recordingSeek, null, recordingAmplifierEntry) { it.value + 20 }
        setIfChanged(_recordingAmplifierEnabled, !recordingAmplifierEntry.isLocked() && !recordingAgcEntry.value)
        setIfChanged(
            _recordingAgcServerOff,
            !recordingAmplifierEntry.isLocked() && recordingAgcEntry.isLocked() && !recordingAgcEntry.value
        )
        setIfChanged(_recordingAgcLocal, !recordingAmplifierEntry.isLocked() && !recordingAgcEntry.isLocked())
        if (!recordingAmplifierEntry.isLocked() && !recordingAgcEntry.isLocked()) {
            setIfChanged(_recordingDbLabel, buildDbLabel(recordingAmplifierEntry.value, recordingAgcEntry.value))
            setIfChanged(recordingAgcEnabled, recordingAgcEntry.value)
        } else {
            val serverAgc = recordingAgcEntry.isLocked() && recordingAgcEntry.serverValue
            setIfChanged(_recordingDbLabel, buildDbLabel(recordingAmplifierEntry.value, serverAgc))
            setIfChanged(recordingAgcEnabled, serverAgc)
        }
    }

    /**
     * MODES order fixes the spinner. loadSettings() lists the labels in this order, and
     * findModeIndex() and modeValueAt() translate by the same positions, so reordering remaps
     * existing selections.
     */
    companion object {

        // legacy Bluetooth modes paired with the keys of their labels
        private val MODES = arrayOf(
            Pair(BleConnection.Mode.AUTO, "auto"),
            Pair(BleConnection.Mode.ON, "button_on"),
            Pair(BleConnection.Mode.OFF, "button_off")
        )
    }

    /**
     * Linear search of MODES for the stored code. It returns the position (0 AUTO, 1 ON, 2 OFF),
     * or -1 when no mode has that code.
     */
    internal fun findModeIndex(code: Int): Int {
        for (i in MODES.indices) {
            if (BleConnection.Mode.toCode(MODES[i].first) == code) {
                return i
            }
        }
        return -1
    }

    /**
     * Inverse of findModeIndex(): position 1 gives ON's code, and positions outside 0..2 fall back
     * to the entry's defaultValue.
     */
    private fun modeValueAt(index: Int): Int {
        if (index >= 0 && index < MODES.size) {
            return BleConnection.Mode.toCode(MODES[index].first)
        }
        return legacyBluetoothModeEntry.defaultValue
    }

    /**
     * Empty while AGC applies. Otherwise it formats the number with the default-locale
     * NumberFormat and replaces each case-sensitive %value% in the looked-up template, so -5 in
     * "%value% dB" gives "-5 dB".
     */
    private fun buildDbLabel(db: Int, hidden: Boolean): String {
        if (hidden) {
            return ""
        }
        val template = lookupString("advanced_audio_db")
        val formatted = NumberFormat.getInstance().format(db)
        return template.replace("%value%", formatted, false)
    }

    /**
     * Refreshes only text. The option labels follow MODES order, so label i belongs to mode i.
     */
    override fun loadSettings() {
        setIfChanged(_audioTitle, lookupString("options_audio"))
        setIfChanged(_playbackAmplifierTitle, lookupString("advanced_audio_playback_amplifier"))
        setIfChanged(_playbackAgcTitle, lookupString("options_playback_agc"))
        setIfChanged(_recordingAmplifierTitle, lookupString("advanced_audio_record_amplifier"))
        setIfChanged(_recordingAgcTitle, lookupString("options_recording_agc"))
        setIfChanged(_noiseSuppressionTitle, lookupString("options_audio_noise_suppression"))
        setIfChanged(_noiseSuppressionInfo, lookupString("options_audio_noise_suppression_info"))
        setIfChanged(_smartAudioTitle, lookupString("options_audio_smart"))
        setIfChanged(_smartAudioInfo, lookupString("options_audio_smart_info"))
        setIfChanged(_legacyBluetoothTitle, lookupString("options_audio_legacy_bt"))
        setIfChanged(_legacyBluetoothOptions, MODES.map { lookupString(it.second) })
        setIfChanged(_autoVolumeTitle, lookupString("options_audio_autovolume_title"))
        setIfChanged(_autoVolumeDescription, lookupString("options_audio_autovolume_description"))
    }

    /**
     * Texts first, then each group that has an entry listener; init calls this before attaching
     * any listener.
     */
    override fun commitChanges() {
        loadSettings()
        rebindPlaybackControls()
        rebindRecordingControls()
        bindLiveData(noiseSuppressionEnabled, _noiseSuppressionVisible, noiseSuppressionEntry)
        bindLiveData(smartAudioEnabled, _smartAudioVisible, smartAudioEntry)
        bindConfigValue(legacyBluetoothSelection, _legacyBluetoothVisible, legacyBluetoothModeEntry, EntryModeMapper(this))
        rebindSeekLimits()
    }

    /**
     * Releases the eight entries that got listeners in init, then disposes the sign-in
     * subscription.
     */
    override fun onCleared() {
        super.onCleared()
        playbackAmplifierEntry.release()
        playbackAgcEntry.release()
        recordingAmplifierEntry.release()
        recordingAgcEntry.release()
        noiseSuppressionEntry.release()
        smartAudioEntry.release()
        legacyBluetoothModeEntry.release()
        autoVolumeEntry.release()
        disposables.dispose()
    }

    /**
     * On each event with the subscribed code, logs through context.preferences and copies
     * headsetAvailable into the view model's isAutoVolumeEnabled.
     */
    private class SignInCompletedHandler(
        private val context: AudioSettingsState,
        private val host: AudioSettingsViewModel
    ) : Function1<Event, Unit> {
        override fun invoke(it: Event) {
            context.preferences.info("(AUTOVOLUME) SIGN_IN_COMPLETED")
            host.isAutoVolumeEnabled.value = context.headsetAvailable
        }
    }
}
