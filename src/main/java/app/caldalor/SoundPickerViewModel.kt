/*
 * Builds the sound picker screen as one list of item view models. The list holds an optional
 * reset-to-default row, a custom sounds header, the custom sounds, a browse row, a standard sounds
 * header and the catalog sounds sorted by localized name. Custom sounds come from the session
 * state acting as a SoundPicker, and are reloaded on its change events, on resume and after
 * browsing. A setting change refreshes every item and adds or removes the leading reset row,
 * signalling the position through selectedIndex or removedIndex. The class is also the file pick
 * callback that hands picked files to the picker for import.
 */
package app.caldalor

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsEnvironmentImpl
import app.audio.settings.SettingsViewModel
import app.settings2.RuleSettingsListener
import app.settings2.SettingRule
import com.seldezo.ui.FilePickCallback

class SoundPickerViewModel(environment: SettingsEnvironment, key: String?, settingKey: String?) : SettingsViewModel<SettingsEnvironment>(environment, true),
    FilePickCallback, SoundPicker.SoundPickerListener {
    private val key: String = key ?: ""
    /**
     * The cast throws at construction unless the environment is a SettingsEnvironmentImpl.
     */
    private val impl = environment as SettingsEnvironmentImpl
    /**
     * This may be null. In that case every default check compares null with null, counts as
     * default, and no reset row is shown.
     */
    private val soundSetting = impl.config.findStringSetting(settingKey)
    private val customSounds = ArrayList<CustomSoundItem>()
    private val browseItem: SoundPathItem = SoundPathItem(environment, this)
    val title = MutableLiveData<String>()
    val items = MutableLiveData<MutableList<SettingsViewModel<*>>>()
    val selectedIndex = MutableLiveData<Int>()
    val removedIndex = MutableLiveData<Int>()
    val error = MutableLiveData<String>()
    private val optionsGroup = RuleSettingsListener(
        impl.analytics, listOf(SettingRule(settingKey) { value ->
        // A value that belongs to one of the custom sounds is reported as "custom".
        if (customSounds.any { it.soundOption?.filePath == value }) "custom" else value
    }))

    init {
        // customSounds must be filled before commitChanges, because commitChanges copies them into
        // the item list.
        customSounds.addAll(loadSounds())
        commitChanges()
        // On a setting change, existing items recompute their own state and only the reset row is
        // adjusted; the list is not rebuilt.
        soundSetting?.addListener(createRefreshListener() {
            items.value?.forEach { item -> item.commitChanges() }
            updateHeader()
        })
        updateHeader()
        (impl.sessionState as? SoundPicker)?.addListener(this)
    }

    private fun loadSounds(): List<CustomSoundItem> {
        (environment.sessionState)?.run {
            // Throws if the session state is present but is not a SoundPicker; a null session
            // state yields an empty list instead.
            val sounds = (this as SoundPicker).sounds
            // Only the last item gets the flag. With three sounds lastIndex is 2; with none it is
            // -1 and nothing is flagged.
            val lastIndex = sounds.size - 1
            return sounds.mapIndexed { index, fi ->
                CustomSoundItem(
                    environment,
                    fi,
                    SoundOption(fi.name, fi.filePath, soundSetting),
                    index == lastIndex
                )
            }
        }
        return listOf()
    }

    private fun updateHeader() {
        val isDefault = soundSetting?.value == soundSetting?.defaultValue
        if (isDefault) {
            val list = items.value
            // A null list skips this. Otherwise get(0) relies on the list being non-empty, which
            // holds because commitChanges always adds the headers and the browse row.
            if ((list?.get(0) is ResetDefaultItem)) {
                list.removeAt(0)
                removedIndex.value = 0
            }
        } else {
            val list = items.value
            val first = list?.getOrNull(0)
            // The reset row is inserted only once; a list that already starts with it is left
            // alone.
            if (first != null && first !is ResetDefaultItem) {
                list.add(0, ResetDefaultItem(environment, soundSetting))
                selectedIndex.value = 0
            }
        }
    }

    fun refreshCustomSounds() {
        val newSounds = loadSounds()
        // Uses list equality on the items, so the screen is rebuilt only when the loaded sounds
        // differ from the current ones.
        if (newSounds != customSounds) {
            customSounds.clear()
            customSounds.addAll(newSounds)
            commitChanges()
        }
    }

    override fun onEnvironmentResumed() {
        super.onEnvironmentResumed()
        refreshCustomSounds()
    }

    override fun loadSettings() {
        setIfChanged(title, lookupString(key))
    }

    override val entryGroup: RuleSettingsListener get() = optionsGroup

    override fun commitChanges() {
        // Builds a complete new list on each call and replaces items.value with it, rather than
        // editing the existing list in place.
        val items = ArrayList<SettingsViewModel<*>>()
        val isDefault = soundSetting?.value == soundSetting?.defaultValue
        if (!isDefault) items.add(ResetDefaultItem(environment, soundSetting))
        items.add(TextSettingViewModel(environment, "options_alert_custom_sounds_title"))
        items.addAll(customSounds)
        items.add(browseItem)
        items.add(TextSettingViewModel(environment, "options_alert_standard_sounds_title"))
        // The catalog is re-sorted on each rebuild, so the order follows the current localized
        // names.
        val list = SoundCatalog.sounds.values.sortedWith(SoundNameComparator(this))
        val lastIndex = list.size - 1
        items.addAll(list.mapIndexed { index, info ->
            SoundSetting(
                environment, SoundOption(info.localizationKey, info.fileName, soundSetting),
                index == lastIndex
            )
        })
        this.items.value = items
        setIfChanged(title, lookupString(key))
    }

    fun browse() {
        // The pending browse state is applied first, then the custom sounds are reloaded so any
        // newly added sound appears.
        browseItem.applyPending()
        refreshCustomSounds()
    }

    /**
     * This MIME pattern limits the file picker to audio files.
     */
    override val path: String get() = "audio/*"

    override fun clear() {
        // Surfaces the localized browse error through the error live data.
        error.value = lookupString("options_alert_error_browse")
    }

    override val hint: CharSequence? get() = null

    /**
     * Hands the picked file over to the sound picker for import.
     */
    override fun onImageSelected(token: Uri?) {
        (environment.sessionState)?.run { (this as SoundPicker).importSound(token, lookupString(key)) }
    }

    override fun onCancel() {
    }

    /**
     * Undoes init: releases the setting and unregisters from the SoundPicker it subscribed to.
     */
    override fun onCleared() {
        super.onCleared()
        soundSetting?.release()
        (environment.sessionState)?.run { (this as SoundPicker).removeListener(this@SoundPickerViewModel) }
    }

    /**
     * Sound list changes reported by the SoundPicker reload the custom sounds, which rebuilds the
     * list only when they differ.
     */
    override fun onChanged() {
        refreshCustomSounds()
    }
}
