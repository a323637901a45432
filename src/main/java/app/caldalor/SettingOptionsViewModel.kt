/*
 * Presents one setting as a list of localized option labels plus a selected index, and writes the
 * user's pick back to the setting. Construction binds the setting and computes the initial state.
 * Each resume registers a refresh listener that recomputes it, and clearing releases the setting.
 */
package app.caldalor

import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.settings2.SettingEntry

class SettingOptionsViewModel<T>(
    environment: SettingsEnvironment, private val optionValues: Array<Pair<T, String>>, private val setting: SettingEntry<T>,
    private val titleKey: String,
    private val onSelected: ((T) -> Unit)?
) : ButtonBit<SettingsEnvironment>(environment) {
    val title = MutableLiveData<String>()
    val optionLabels = MutableLiveData<List<String>>()
    val selectedIndex = MutableLiveData<Int>()
    override fun onEnvironmentResumed() {
        super.onEnvironmentResumed()
        setting.addListener(createRefreshListener() {
            commitChanges()
        })
    }

    init {
        bindSetting(setting)
        commitChanges()
    }

    override fun commitChanges() {
        super.commitChanges()
        loadSettings()
        val current = setting.value
        // The selected index comes from the current value, then from the default value, then 0.
        // For example, with options (1,"a") and (2,"b"), value 5 and default 2, the index is 1; if
        // the default were also absent it would be 0.
        var index = optionValues.indexOfFirst { it.first == current }
        if (index < 0) index = optionValues.indexOfFirst { it.first == setting.defaultValue }
        setIfChanged(selectedIndex, if (index < 0) 0 else index)
    }

    override fun loadSettings() {
        setIfChanged(title, lookupString(titleKey))
        // The labels are assigned directly rather than through setIfChanged, so observers receive
        // a new list on every load.
        optionLabels.value = optionValues.map {
            lookupString(it.second)
        }
    }

    fun selectOption(index: Int) {
        // This is captured before selectedIndex is updated on the next line; checking afterwards
        // would always see the new index.
        val isChanged = selectedIndex.value != index
        setIfChanged(selectedIndex, index)
        // An index out of range still updates selectedIndex but returns here, leaving the setting
        // untouched and skipping onSelected.
        val value = optionValues.getOrNull(index)?.first ?: return
        setting.value = value
        // The setting is written on every call, but onSelected fires only when the index actually
        // moved.
        if (isChanged) {
            onSelected?.invoke(value)
        }
    }

    override fun onCleared() {
        super.onCleared()
        setting.release()
    }
}
