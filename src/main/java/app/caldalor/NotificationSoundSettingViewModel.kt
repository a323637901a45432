/*
 * Turns one alert's settings (sound on/off, optional vibrate, sound path, title key) into LiveData
 * for the row holder: ToggleState values for the vibrate, sound and details buttons, a title and a
 * custom-sound line. commitChanges recomputes all of them. revertSettings attaches listeners to
 * the sound and vibrate entries that recompute the states when those entries change; onLoaded,
 * applySettings and onCleared detach them. Holder clicks call toggleSound, toggleVibrate and
 * openDetails, which write to the entries or open the detail view, and the listeners carry the
 * result back into the LiveData.
 */
package app.caldalor

import androidx.lifecycle.MutableLiveData

import java.io.File

import app.audio.settings.SettingsEnvironment
import app.settings2.Action
import app.settings2.SettingEntry

/**
 * Notification settings model for on/off settings.
 */
class NotificationSoundSettingViewModel(
    environment: SettingsEnvironment,
    private val settings: NotificationSoundSetting,
    private val launchDetail: (String, String) -> Unit,
    editable: Boolean
) : ToggleSettingsViewModel<SettingsEnvironment>(environment) {
    /**
     * enabled decides whether the button takes clicks and is drawn without the grey tint;
     * HiddenState has no icon and makes the holder hide the button.
     */
    sealed class ToggleState(
        val enabled: Boolean,
        val iconName: String?,
        val description: String?
    ) {
        object HiddenState : ToggleState(false, null, null)
        class OnState(
            enabled: Boolean,
            iconName: String,
            description: String?
        ) : ToggleState(enabled, iconName, description)

        class OffState(
            enabled: Boolean,
            iconName: String,
            description: String?
        ) : ToggleState(enabled, iconName, description)
    }

    /**
     * These fields must stay above init: init calls commitChanges, which writes to them, and
     * Kotlin initializes properties in declaration order, so any field placed below init would
     * still be null when it runs.
     */
    private val title = MutableLiveData<String>()
    private val vibrateState = MutableLiveData<ToggleState>()
    private val soundState = MutableLiveData<ToggleState>()
    private val detailsState = MutableLiveData<ToggleState>()
    private val readOnly = !editable
    private val customSoundText = MutableLiveData<String>()
    /**
     * Last known saved value of the sound setting; the sound enabled callback only fires
     * when the sound gets switched on from off.
     */
    var pendingDefault = settings.soundEnabled()?.localValue ?: false
    private var soundListener: Action? = null
    private var vibrateListener: Action? = null
    init {
        commitChanges()
    }

    fun getTitle(): MutableLiveData<String> {
        return title
    }

    fun getReadOnly(): Boolean {
        return readOnly
    }

    fun getCustomSoundText(): MutableLiveData<String> {
        return customSoundText
    }

    fun getVibrateState(): MutableLiveData<ToggleState> {
        return vibrateState
    }

    fun getSoundState(): MutableLiveData<ToggleState> {
        return soundState
    }

    fun getDetailsState(): MutableLiveData<ToggleState> {
        return detailsState
    }

    /**
     * Update the custom sound string to be based on the entry for the source setting.
     */
    private fun updateCustomSoundText() {
        // The line is empty when the sound entry is locked or the path still equals its default.
        // Otherwise the %value% placeholder is filled with the catalog's localized name for the
        // path or, when the catalog has no key for it, the file name; e.g. a path ending in
        // beep.ogg yields beep.ogg. A null path leaves the placeholder empty.
        val entry = settings.soundEnabled()
        val hasMessage = entry?.isLocked() == true || (settings.soundPath().value == settings.soundPath().defaultValue)
        if (hasMessage) {
            setIfChanged(customSoundText, "")
        } else {
            val text = lookupString("options_alert_non_default_sound")
            var selection = ""
            val setting = settings.soundPath().value
            if (setting != null) {
                val registrySound = SoundCatalog.sounds.get(setting)
                val textKey = registrySound?.localizationKey
                if (textKey != null) {
                    selection = lookupString(textKey)
                } else {
                    val file = File(setting)
                    selection = file.name
                }
            }
            setIfChanged(customSoundText, text.replace("%value%", selection))
        }
    }

    private fun updateSoundStates() {
        val soundEntry = settings.soundEnabled()
        // The sound button is clickable only with an unlocked entry and enabledData not false, so
        // a null enabledData counts as enabled. A missing sound entry still yields a disabled
        // OffState, not HiddenState.
        val enabled = soundEntry != null && !soundEntry.isLocked() && enabledData.value != false
        val soundState = if (soundEntry?.value == true) {
            ToggleState.OnState(
                enabled, "ic_volume",
                lookupString("notification_settings_accessibility_sound_on")
            )
        } else {
            ToggleState.OffState(
                enabled, "ic_volume_off",
                lookupString("notification_settings_accessibility_sound_off")
            )
        }
        setIfChanged(this.soundState, soundState)
        // Details follow the sound state: when on, they keep the sound button's enabled flag; when
        // off, they are always disabled, and openDetails refuses to open.
        val detailsState = if (soundState is ToggleState.OnState) {
            ToggleState.OnState(
                soundState.enabled,"ic_music",
                lookupString("notification_settings_accessibility_custom")
            )
        } else {
            ToggleState.OffState(
                false, "ic_music",
                lookupString("notification_settings_accessibility_custom")
            )
        }
        setIfChanged(this.detailsState, detailsState)
    }

    private fun updateVibrateState() {
        val vibrateEntry = settings.vibrateEnabled()
        val enabled = vibrateEntry != null && !vibrateEntry.isLocked() && enabledData.value != false
        // Unlike sound, a missing vibrate entry or a null value gives HiddenState, so the holder
        // hides the vibrate button.
        val state = when (vibrateEntry?.value) {
            true -> {
                ToggleState.OnState(
                    enabled, "ic_vibrate",
                    lookupString("notification_settings_accessibility_vibrate_on")
                )
            }
            false -> {
                ToggleState.OffState(
                    enabled, "ic_vibrate_off",
                    lookupString("notification_settings_accessibility_vibrate_off")
                )
            }
            else -> ToggleState.HiddenState
        }
        setIfChanged(this.vibrateState, state)
    }

    /**
     * Detaches the listeners from the sound and vibrate settings.
     */
    override fun onLoaded() {
        super.onLoaded()
        soundListener?.let { settings.soundEnabled()?.removeListener(it) }
        vibrateListener?.let { settings.vibrateEnabled()?.removeListener(it) }
    }

    override fun applySettings() {
        super.applySettings()
        onLoaded()
    }

    /**
     * Attaches listeners that refresh the states when the sound or vibrate settings change.
     */
    override fun revertSettings() {
        super.revertSettings()
        // Each entry holds one listener of this model: an earlier one is replaced.
        vibrateListener?.let { settings.vibrateEnabled()?.removeListener(it) }
        soundListener?.let { settings.soundEnabled()?.removeListener(it) }
        vibrateListener = createRefreshListener { updateVibrateState() }.also { settings.vibrateEnabled()?.addListener(it) }
        soundListener = createRefreshListener {
            // This listener is added only when soundEnabled returned an entry, which the non-null
            // assertion relies on. The callback runs only on an off-to-on change: with
            // pendingDefault false and localValue now true it fires, then pendingDefault becomes
            // true, so later events while sound stays on do not fire it again.
            val sound = settings.soundEnabled()!!
            if (sound.localValue && !pendingDefault) {
                settings.onSoundEnabled().invoke()
            }
            pendingDefault = settings.soundEnabled()!!.localValue
            updateSoundStates()
            updateCustomSoundText()
        }.also { settings.soundEnabled()?.addListener(it) }
    }

    /**
     * Refreshes the title and the custom sound text.
     */
    override fun loadSettings() {
        setIfChanged(title, lookupString(settings.titleKey()))
        updateCustomSoundText()
    }

    fun openDetails() {
        // Details open only while sound is on; the detail view gets the title key and the name of
        // the sound path entry.
        if (soundState.value !is ToggleState.OnState)
            return
        launchDetail(settings.titleKey(), settings.soundPath().name)
    }

    /**
     * A null or hidden state changes nothing. soundState is not written here; it changes only when
     * the sound listener or commitChanges recomputes it.
     */
    fun toggleSound() {
        if (soundState.value is ToggleState.OffState) {
            settings.soundEnabled()?.value = true
        } else if (soundState.value is ToggleState.OnState) {
            settings.soundEnabled()?.value = false
        }
    }

    fun toggleVibrate() {
        if (vibrateState.value is ToggleState.OffState) {
            settings.vibrateEnabled()?.value = true
        } else if (vibrateState.value is ToggleState.OnState) {
            settings.vibrateEnabled()?.value = false
        }
    }

    /**
     * Recomputes every LiveData of the row from the current entries; init relies on this for the
     * holder's first values.
     */
    override fun commitChanges() {
        super.commitChanges()
        updateVibrateState()
        updateSoundStates()
        val title = lookupString(settings.titleKey())
        setIfChanged(this.title, title)
        updateCustomSoundText()
    }

    override fun onCleared() {
        super.onCleared()
        onLoaded()
    }
}
