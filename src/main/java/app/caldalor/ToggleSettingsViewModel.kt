/*
 * Base view model that derives two flags from an optional boolean entry and an optional dependency
 * entry. One shared listener, attached by the builder-style withEntry and withDependency,
 * refreshes both flags. onLoaded detaches that listener from both entries, so subclasses that
 * override it must call super.
 */
package app.caldalor

import androidx.annotation.CallSuper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsViewModel
import app.settings2.SettingEntry

abstract class ToggleSettingsViewModel<TSettingsEnvironment : SettingsEnvironment>(
        environment: TSettingsEnvironment
) : SettingsViewModel<TSettingsEnvironment>(environment, false) {
    private var entry: SettingEntry<Boolean>? = null
    private var dependency: SettingEntry<*>? = null
    private val trueData = MutableLiveData(true)
    private val falseData = MutableLiveData(false)
    val enabledData: LiveData<Boolean> = trueData
    val disabledData: LiveData<Boolean> = falseData
    private val observer = createRefreshListener { commitChanges() }

    fun withEntry(configEntry: SettingEntry<Boolean>): ToggleSettingsViewModel<TSettingsEnvironment> {
        // Detaching from the previous entry first keeps the shared listener on at most one entry
        // of each kind.
        entry?.removeListener(observer)
        configEntry.addListener(observer)
        entry = configEntry
        return this
    }

    fun withDependency(configEntry: SettingEntry<*>): ToggleSettingsViewModel<TSettingsEnvironment> {
        dependency?.removeListener(observer)
        configEntry.addListener(observer)
        dependency = configEntry
        return this
    }

    @CallSuper
    override fun onLoaded() {
        dependency?.removeListener(observer)
        entry?.removeListener(observer)
    }

    @CallSuper
    override fun commitChanges() {
        // Examples: with no entry and no dependency, enabledData is true and disabledData is
        // false. With the dependency set to false, enabledData is false and disabledData is true.
        // With the entry false and the dependency true, both flags are false.
        setIfChanged(trueData, (entry?.value ?: true) && dependency?.value != false)
        setIfChanged(falseData, dependency?.value == false)
    }
}
