/*
 * Exposes a group of behavior settings to a settings screen as LiveData, backed by eleven
 * SettingEntry values taken from the controller passed in. For each setting, a mutable state
 * holder carries the value the view edits, and most settings also have an allowed flag and a title
 * string; loadSettings fills the titles by string key. Construction runs in a fixed order: it
 * fetches the entries, registers an account-change listener, runs commitChanges once to fill every
 * holder, attaches a refresh listener to each entry, and finally binds the state holders back to
 * their entries. Activation mode is stored as a string but shown as a list index, and
 * ACTIVATION_OPTIONS converts between the two in both directions. onCleared releases every entry.
 */
package app.settings.behavior

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEvents
import app.audio.settings.SettingsViewModel
import app.settings2.SettingEntry

/**
 * The state argument must be a BehaviorSettingsController at runtime, because init casts it to
 * that type; any other state makes construction throw ClassCastException.
 */
class BehaviorSettingsViewModel(state: BehaviorSettingsState) : SettingsViewModel<BehaviorSettingsState>(state, true) {
    /**
     * These entries are assigned once in init and released in onCleared. Every state holder and
     * allowed flag below is refreshed from them.
     */
    private val enabledPref: SettingEntry<Boolean>
    private val activatePref: SettingEntry<String?>
    private val showOnIncomingPref: SettingEntry<Boolean>
    private val displayOnPref: SettingEntry<Boolean>
    private val autoBusyPref: SettingEntry<Boolean>
    private val autoAvailablePref: SettingEntry<Boolean>
    private val saveCameraPhotosPref: SettingEntry<Boolean>
    private val useSystemCameraPref: SettingEntry<Boolean>
    private val c2dmPref: SettingEntry<Boolean>
    private val pushEnabledPref: SettingEntry<Boolean>
    private val pushAudioPref: SettingEntry<Boolean>
    /**
     * These backing holders are written only inside this class: by loadSettings for titles and
     * option labels, and by the bind and refresh calls for allowed, visible and environment flags.
     */
    private val behaviorTitle = MutableLiveData<String>()
    private val runOnStartupTitle = MutableLiveData<String>()
    private val enabledLive = MutableLiveData<Boolean>()
    private val activateTitle = MutableLiveData<String>()
    private val activateOptions = MutableLiveData<List<String>>()
    private val activateAllowed = MutableLiveData<Boolean>()
    private val showOnIncomingTitle = MutableLiveData<String>()
    private val showOnIncomingAllowed = MutableLiveData<Boolean>()
    private val displayOnVisible = MutableLiveData<Boolean>()
    private val displayOnSummary = MutableLiveData<String>()
    private val displayOnAllowed = MutableLiveData<Boolean>()
    private val autoBusyTitle = MutableLiveData<String>()
    private val autoBusyAllowed = MutableLiveData<Boolean>()
    private val autoAvailableTitle = MutableLiveData<String>()
    private val autoAvailableAllowed = MutableLiveData<Boolean>()
    private val saveCameraPhotosTitle = MutableLiveData<String>()
    private val saveCameraPhotosAllowed = MutableLiveData<Boolean>()
    private val useSystemCameraTitle = MutableLiveData<String>()
    private val useSystemCameraAllowed = MutableLiveData<Boolean>()
    private val c2dmTitle = MutableLiveData<String>()
    private val pushEnabledTitle = MutableLiveData<String>()
    private val c2dmAllowed = MutableLiveData<Boolean>()
    private val pushAudioTitle = MutableLiveData<String>()
    private val pushEnabledAllowed = MutableLiveData<Boolean>()
    private val pushEnabledVisible = MutableLiveData<Boolean>()
    private val backgroundTitle = MutableLiveData<String>()
    private val batteryOptimizationState = MutableLiveData<Boolean>()
    private val batteryOptimizationTitle = MutableLiveData<String>()
    private val batteryDisableTitle = MutableLiveData<String>()
    private val overlaysState = MutableLiveData<Boolean>()
    private val overlaysOffTitle = MutableLiveData<String>()
    private val overlaysEnableTitle = MutableLiveData<String>()
    private val alwaysOnTitle = MutableLiveData<String>()
    private val pushAudioAllowed = MutableLiveData<Boolean>()
    /**
     * Read-only views of the backing holders, so the getters hand out objects that callers cannot
     * set.
     */
    private val behaviorTitleLive: LiveData<String> = behaviorTitle
    private val runOnStartupLive: LiveData<String> = runOnStartupTitle
    /**
     * Like the other holders typed MutableLiveData, this is returned as is so the view can write
     * it, and init binds it back to enabledPref.
     */
    private val enabledState = MutableLiveData<Boolean>()
    private val enabledReadOnly: LiveData<Boolean> = enabledLive
    private val activateLive: LiveData<String> = activateTitle
    private val activateOptionsLive: LiveData<List<String>> = activateOptions
    private val activateAllowedLive: LiveData<Boolean> = activateAllowed
    /**
     * Holds a position in ACTIVATION_OPTIONS rather than the stored string, or -1 when the stored
     * string matches none of the options.
     */
    private val activationModeState = MutableLiveData<Int>()
    private val showOnIncomingTitleLive: LiveData<String> = showOnIncomingTitle
    private val showOnIncomingState = MutableLiveData<Boolean>()
    private val showOnIncomingAllowedLive: LiveData<Boolean> = showOnIncomingAllowed
    private val displayOnVisibleLive: LiveData<Boolean> = displayOnVisible
    private val displayOnSummaryLive: LiveData<String> = displayOnSummary
    private val displayOnState = MutableLiveData<Boolean>()
    private val displayOnAllowedLive: LiveData<Boolean> = displayOnAllowed
    private val autoBusyTitleLive: LiveData<String> = autoBusyTitle
    private val autoBusyState = MutableLiveData<Boolean>()
    private val autoBusyAllowedLive: LiveData<Boolean> = autoBusyAllowed
    private val autoAvailableTitleLive: LiveData<String> = autoAvailableTitle
    private val autoAvailableState = MutableLiveData<Boolean>()
    private val autoAvailableAllowedLive: LiveData<Boolean> = autoAvailableAllowed
    private val saveCameraTitleLive: LiveData<String> = saveCameraPhotosTitle
    private val saveCameraPhotosState = MutableLiveData<Boolean>()
    private val saveCameraPhotosAllowedLive: LiveData<Boolean> = saveCameraPhotosAllowed
    private val useSystemCameraTitleLive: LiveData<String> = useSystemCameraTitle
    private val useSystemCameraState = MutableLiveData<Boolean>()
    private val useSystemCameraAllowedLive: LiveData<Boolean> = useSystemCameraAllowed
    private val c2dmTitleLive: LiveData<String> = c2dmTitle
    private val pushEnabledTitleLive: LiveData<String> = pushEnabledTitle
    private val c2dmState = MutableLiveData<Boolean>()
    private val c2dmAllowedLive: LiveData<Boolean> = c2dmAllowed
    private val pushAudioTitleLive: LiveData<String> = pushAudioTitle
    private val pushEnabledState = MutableLiveData<Boolean>()
    private val pushEnabledAllowedLive: LiveData<Boolean> = pushEnabledAllowed
    private val pushEnabledVisibleLive: LiveData<Boolean> = pushEnabledVisible
    private val backgroundTitleLive: LiveData<String> = backgroundTitle
    private val batteryReadOnly: LiveData<Boolean> = batteryOptimizationState
    private val batteryTitleLive: LiveData<String> = batteryOptimizationTitle
    private val batteryDisableTitleLive: LiveData<String> = batteryDisableTitle
    private val overlaysReadOnly: LiveData<Boolean> = overlaysState
    private val overlaysOffTitleLive: LiveData<String> = overlaysOffTitle
    private val overlaysEnableTitleLive: LiveData<String> = overlaysEnableTitle
    private val alwaysOnTitleLive: LiveData<String> = alwaysOnTitle
    private val pushAudioState = MutableLiveData<Boolean>()
    private val pushAudioAllowedLive: LiveData<Boolean> = pushAudioAllowed

    /**
     * Linear scan over the option keys. For example, "always" gives 1, while "unknown" or null
     * gives -1, because every key in the table is non-null.
     */
    private fun indexOfActivationValue(value: String?): Int {
        for (i in ACTIVATION_OPTIONS.indices) {
            if (ACTIVATION_OPTIONS[i].first == value) return i
        }
        return -1
    }

    /**
     * Inverse of indexOfActivationValue. An index of 2 gives "never", while -1 or 3 falls back to
     * the entry's default value, which its type allows to be null.
     */
    private fun activationValueAt(index: Int): String? {
        return if (index >= 0 && index < ACTIVATION_OPTIONS.size) ACTIVATION_OPTIONS[index].first else activatePref.defaultValue
    }

    /**
     * Called from commitChanges and from the listeners on both c2dmPref and pushEnabledPref. The
     * visibility of the push-enabled row follows the current c2dm entry value.
     */
    private fun refreshActivation() {
        setIfChanged(pushEnabledVisible, c2dmPref.value)
        bindLiveData(c2dmState, c2dmAllowed, c2dmPref)
        bindLiveData(pushEnabledState, pushEnabledAllowed, pushEnabledPref)
    }

    /**
     * commit is true only when commitChanges calls this, and false from the entry listeners. The
     * display-on row is visible while the show-on-incoming entry is true.
     */
    private fun refreshDisplayOn(commit: Boolean) {
        setIfChanged(displayOnVisible, showOnIncomingPref.value)
        // Switching this on needs background execution; without it, undo the switch and ask the user
        if (!commit) if (showOnIncomingState.value == true) if (!environment.canRunInBackground) {
            showOnIncomingState.value = false
            environment.openDialog()
        }
        bindLiveData(showOnIncomingState, showOnIncomingAllowed, showOnIncomingPref)
        bindLiveData(displayOnState, displayOnAllowed, displayOnPref)
    }

    /**
     * The battery and overlay flags come from the environment rather than from entries, so the
     * entry listeners never refresh them. They are re-read only here, which runs on account
     * change, revert and commit.
     */
    private fun refreshAvailability() {
        setIfChanged(batteryOptimizationState, environment.isPermissionRequired)
        setIfChanged(overlaysState, environment.isPromptNeeded)
    }

    /**
     * The superclass revert comes first, then the environment flags are re-read, since reverting
     * entries does not touch them.
     */
    public override fun revertSettings() {
        super.revertSettings()
        refreshAvailability()
    }

    /**
     * Only string lookups happen here, and no entry values are read. commitChanges calls this
     * first, so every commit also reloads the titles.
     */
    public override fun loadSettings() {
        behaviorTitle.value = lookupString("options_behavior")
        runOnStartupTitle.value = lookupString("appearance_run_on_startup")
        activateTitle.value = lookupString("options_activate")
        // Labels are added in ACTIVATION_OPTIONS order, so label i matches the index held in
        // activationModeState. For example, index 1 is the label for "always".
        val values: MutableList<String> = ArrayList(ACTIVATION_OPTIONS.size)
        for (i in ACTIVATION_OPTIONS.indices) {
            values.add(lookupString(ACTIVATION_OPTIONS[i].second))
        }
        activateOptions.value = values
        showOnIncomingTitle.value = lookupString("appearance_show_on_incoming")
        displayOnSummary.value = lookupString("appearance_show_on_incoming_display_on")
        autoBusyTitle.value = lookupString("appearance_auto_busy")
        autoAvailableTitle.value = lookupString("appearance_auto_available")
        saveCameraPhotosTitle.value = lookupString("options_save_camera_photos")
        useSystemCameraTitle.value = lookupString("options_use_system_camera")
        c2dmTitle.value = lookupString("advanced_c2dm")
        pushEnabledTitle.value = lookupString("options_enable_push")
        pushAudioTitle.value = lookupString("options_push_audio")
        backgroundTitle.value = lookupString("options_working_in_background_title")
        batteryOptimizationTitle.value = lookupString("options_battery_optimization_on")
        batteryDisableTitle.value = lookupString("options_battery_optimization_disable")
        overlaysOffTitle.value = lookupString("options_draw_overlays_off")
        overlaysEnableTitle.value = lookupString("options_draw_overlays_enable")
        alwaysOnTitle.value = lookupString("options_always_on")
    }

    /**
     * Re-binds every holder from its entry. init also calls this once, before any listener is
     * attached.
     */
    override fun commitChanges() {
        loadSettings()
        bindLiveData(enabledState, enabledLive, enabledPref)
        // The mapper turns the stored string into an index, so a stored "background" becomes 0.
        bindConfigValue(activationModeState, activateAllowed, activatePref) { entry -> indexOfActivationValue(entry.value) }
        // Passing true here keeps the background check and its dialog out of a commit.
        refreshDisplayOn(true)
        bindLiveData(autoBusyState, autoBusyAllowed, autoBusyPref)
        bindLiveData(autoAvailableState, autoAvailableAllowed, autoAvailablePref)
        bindLiveData(saveCameraPhotosState, saveCameraPhotosAllowed, saveCameraPhotosPref)
        bindLiveData(useSystemCameraState, useSystemCameraAllowed, useSystemCameraPref)
        refreshActivation()
        // The environment flags are refreshed after the entry-backed holders.
        refreshAvailability()
        bindLiveData(pushAudioState, pushAudioAllowed, pushAudioPref)
    }

    /**
     * Each of the eleven entries taken in init is released after the superclass cleanup.
     */
    override fun onCleared() {
        super.onCleared()
        enabledPref.release()
        activatePref.release()
        showOnIncomingPref.release()
        displayOnPref.release()
        autoBusyPref.release()
        autoAvailablePref.release()
        saveCameraPhotosPref.release()
        useSystemCameraPref.release()
        c2dmPref.release()
        pushEnabledPref.release()
        pushAudioPref.release()
    }

    /**
     * From here on, the getters return fields unchanged. The getters typed MutableLiveData return
     * the holders that init binds back to entries, so writing them changes the stored setting.
     */
    fun getC2dmTitleLive(): LiveData<String> {
        return c2dmTitleLive
    }

    fun getC2dmAllowedLive(): LiveData<Boolean> {
        return c2dmAllowedLive
    }

    fun getPushEnabledTitleLive(): LiveData<String> {
        return pushEnabledTitleLive
    }

    fun getSaveCameraPhotosState(): MutableLiveData<Boolean> {
        return saveCameraPhotosState
    }

    fun getSaveCameraPhotosAllowedLive(): LiveData<Boolean> {
        return saveCameraPhotosAllowedLive
    }

    fun getSaveCameraTitleLive(): LiveData<String> {
        return saveCameraTitleLive
    }

    /**
     * Setting this to true from the view can be undone at once by refreshDisplayOn if the
     * environment cannot run in the background.
     */
    fun getShowOnIncomingState(): MutableLiveData<Boolean> {
        return showOnIncomingState
    }

    fun getShowOnIncomingAllowedLive(): LiveData<Boolean> {
        return showOnIncomingAllowedLive
    }

    fun getShowOnIncomingTitleLive(): LiveData<String> {
        return showOnIncomingTitleLive
    }

    fun getPushEnabledState(): MutableLiveData<Boolean> {
        return pushEnabledState
    }

    /**
     * Despite its name, this flag tracks the c2dm entry value, as set in refreshActivation.
     */
    fun getPushEnabledVisibleLive(): LiveData<Boolean> {
        return pushEnabledVisibleLive
    }

    fun getPushEnabledAllowedLive(): LiveData<Boolean> {
        return pushEnabledAllowedLive
    }

    fun getPushAudioTitleLive(): LiveData<String> {
        return pushAudioTitleLive
    }

    fun getBehaviorTitleLive(): LiveData<String> {
        return behaviorTitleLive
    }

    fun getUseSystemCameraState(): MutableLiveData<Boolean> {
        return useSystemCameraState
    }

    fun getUseSystemCameraAllowedLive(): LiveData<Boolean> {
        return useSystemCameraAllowedLive
    }

    fun getUseSystemCameraTitleLive(): LiveData<String> {
        return useSystemCameraTitleLive
    }

    fun getDisplayOnState(): MutableLiveData<Boolean> {
        return displayOnState
    }

    fun getDisplayOnVisibleLive(): LiveData<Boolean> {
        return displayOnVisibleLive
    }

    fun getDisplayOnAllowedLive(): LiveData<Boolean> {
        return displayOnAllowedLive
    }

    fun getDisplayOnSummaryLive(): LiveData<String> {
        return displayOnSummaryLive
    }

    fun getBackgroundTitleLive(): LiveData<String> {
        return backgroundTitleLive
    }

    /**
     * The labels appear in ACTIVATION_OPTIONS order, so a list position chosen in the view can be
     * written straight into getActivationModeState.
     */
    fun getActivateOptions(): LiveData<List<String>> {
        return activateOptionsLive
    }

    /**
     * An index written here is turned back into a string by activationValueAt. An index of -1
     * therefore stores the entry's default value.
     */
    fun getActivationModeState(): MutableLiveData<Int> {
        return activationModeState
    }

    fun getActivateAllowedLive(): LiveData<Boolean> {
        return activateAllowedLive
    }

    fun getActivateLive(): LiveData<String> {
        return activateLive
    }

    fun getPushAudioState(): MutableLiveData<Boolean> {
        return pushAudioState
    }

    fun getPushAudioAllowedLive(): LiveData<Boolean> {
        return pushAudioAllowedLive
    }

    fun getAlwaysOnTitle(): LiveData<String> {
        return alwaysOnTitleLive
    }

    fun getAutoAvailableState(): MutableLiveData<Boolean> {
        return autoAvailableState
    }

    fun getAutoAvailableAllowedLive(): LiveData<Boolean> {
        return autoAvailableAllowedLive
    }

    fun getAutoAvailableTitleLive(): LiveData<String> {
        return autoAvailableTitleLive
    }

    fun getAutoBusyState(): MutableLiveData<Boolean> {
        return autoBusyState
    }

    fun getAutoBusyAllowedLive(): LiveData<Boolean> {
        return autoBusyAllowedLive
    }

    fun getAutoBusyTitleLive(): LiveData<String> {
        return autoBusyTitleLive
    }

    fun getEnabledState(): MutableLiveData<Boolean> {
        return enabledState
    }

    fun getEnabledReadOnly(): LiveData<Boolean> {
        return enabledReadOnly
    }

    fun getRunOnStartupLive(): LiveData<String> {
        return runOnStartupLive
    }

    /**
     * Mirrors environment.isPermissionRequired and changes only when refreshAvailability runs.
     */
    fun getBatteryReadOnly(): LiveData<Boolean> {
        return batteryReadOnly
    }

    fun getBatteryDisableTitle(): LiveData<String> {
        return batteryDisableTitleLive
    }

    fun getBatteryTitleLive(): LiveData<String> {
        return batteryTitleLive
    }

    /**
     * Mirrors environment.isPromptNeeded and changes only when refreshAvailability runs.
     */
    fun getOverlaysReadOnly(): LiveData<Boolean> {
        return overlaysReadOnly
    }

    fun getOverlaysEnableTitle(): LiveData<String> {
        return overlaysEnableTitleLive
    }

    fun getOverlaysOffTitle(): LiveData<String> {
        return overlaysOffTitleLive
    }

    fun getC2dmState(): MutableLiveData<Boolean> {
        return c2dmState
    }

    /**
     * Each pair is a stored value and the string key of its label. Array order defines the index
     * used by the activation-mode holder, so reordering the pairs changes which stored value an
     * existing index maps to.
     */
    companion object {
        private val ACTIVATION_OPTIONS =
            arrayOf(
                Pair("background", "options_activate_background"),
                Pair("always", "options_activate_always"),
                Pair("never", "options_activate_never")
            )
    }

    init {
        // The cast fixes the controller type that the constructor argument must have.
        val settings = state as BehaviorSettingsController
        enabledPref = settings.config.autostartEntry()
        activatePref = settings.config.activateIncomingEntry()
        showOnIncomingPref = settings.config.showOnIncomingEntry()
        displayOnPref = settings.config.showOnIncomingDisplayOnEntry()
        autoBusyPref = settings.config.autoBusyEntry()
        autoAvailablePref = settings.config.autoAvailableEntry()
        saveCameraPhotosPref = settings.config.saveCameraPhotosEntry()
        useSystemCameraPref = settings.config.useSystemCameraEntry()
        // Unlike the other entries, this one comes from the controller itself rather than from its
        // config.
        c2dmPref = settings.c2dm()
        pushEnabledPref = settings.config.enablePushEntry()
        pushAudioPref = settings.config.startOnAudioPushEntry()
        // Only account changes need handling here. They refresh the battery and overlay flags.
        settings.addEventListener(object : SettingsEvents {
            override fun onAccountChanged() {
                refreshAvailability()
            }

            override fun onLanguageChanged() {
            }

            override fun onConnectionChanged() {
            }

            override fun onSettingsChanged() {
            }

            override fun onServerChanged() {
            }

            override fun onStatusChanged() {
            }
        })
        // The initial fill runs before any entry listener is attached, so it does not go through
        // the refresh callbacks below.
        commitChanges()
        // Each listener re-runs, for its own entry, the same binding call that commitChanges
        // makes.
        enabledPref.addListener(createRefreshListener { bindLiveData(enabledState, enabledLive, enabledPref) })
        activatePref.addListener(createRefreshListener { bindConfigValue(activationModeState, activateAllowed, activatePref) { entry -> indexOfActivationValue(entry.value) } })
        // Both the show-on-incoming and display-on listeners go through refreshDisplayOn(false),
        // so a change to either entry can trigger the background check.
        showOnIncomingPref.addListener(createRefreshListener { refreshDisplayOn(false) })
        displayOnPref.addListener(createRefreshListener { refreshDisplayOn(false) })
        autoBusyPref.addListener(createRefreshListener { bindLiveData(autoBusyState, autoBusyAllowed, autoBusyPref) })
        autoAvailablePref.addListener(createRefreshListener { bindLiveData(autoAvailableState, autoAvailableAllowed, autoAvailablePref) })
        saveCameraPhotosPref.addListener(createRefreshListener { bindLiveData(saveCameraPhotosState, saveCameraPhotosAllowed, saveCameraPhotosPref) })
        useSystemCameraPref.addListener(createRefreshListener { bindLiveData(useSystemCameraState, useSystemCameraAllowed, useSystemCameraPref) })
        // A change to either c2dmPref or pushEnabledPref refreshes both of their holders and the
        // push row's visibility.
        c2dmPref.addListener(createRefreshListener { refreshActivation() })
        pushEnabledPref.addListener(createRefreshListener { refreshActivation() })
        pushAudioPref.addListener(createRefreshListener { bindLiveData(pushAudioState, pushAudioAllowed, pushAudioPref) })
        // These calls connect the view-writable holders back to their entries, after the holders
        // already hold the entry values from commitChanges.
        bindConfigEntry(enabledState, enabledPref)
        // Activation mode needs a mapper instead of bindConfigEntry, because the holder keeps an
        // index. For example, 1 is written to the entry as "always".
        observeLiveData(activationModeState, activatePref) { index -> activationValueAt(index) }
        bindConfigEntry(showOnIncomingState, showOnIncomingPref)
        bindConfigEntry(displayOnState, displayOnPref)
        bindConfigEntry(autoBusyState, autoBusyPref)
        bindConfigEntry(pushEnabledState, pushEnabledPref)
        bindConfigEntry(autoAvailableState, autoAvailablePref)
        bindConfigEntry(saveCameraPhotosState, saveCameraPhotosPref)
        bindConfigEntry(useSystemCameraState, useSystemCameraPref)
        bindConfigEntry(c2dmState, c2dmPref)
        bindConfigEntry(pushEnabledState, pushEnabledPref)
        bindConfigEntry(pushAudioState, pushAudioPref)
    }
}
