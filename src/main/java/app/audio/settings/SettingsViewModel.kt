/*
 * Base for settings screens that keeps view LiveData and setting entries in step. bindConfigValue
 * and bindLiveData copy an entry's value and locked flag into LiveData. bindConfigEntry and
 * observeLiveData push LiveData changes back into an entry through a ConfigLiveDataObserver tied
 * to the lifecycle owner. With applyImmediately set, applySettings and revertSettings add and
 * remove entryGroup as a listener on the config store, and onCleared unregisters the environment's
 * event listeners.
 */
package app.audio.settings

import androidx.annotation.CallSuper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.settings2.Action
import app.settings2.SettingsStore
import app.settings2.RuleSettingsListener
import app.settings2.SettingEntry
import com.seldezo.ui.viewmodel.BaseViewModel

abstract class SettingsViewModel<TSettingsEnvironment : SettingsEnvironment>(environment: TSettingsEnvironment, private val applyImmediately: Boolean) : BaseViewModel<TSettingsEnvironment>(environment)
{
	/**
	 * Starts with no rules and is open so a subclass can supply its own group.
	 */
	protected open val entryGroup: RuleSettingsListener = RuleSettingsListener(environment.analytics, listOf())

	abstract fun commitChanges()
	abstract fun loadSettings()

	override fun onEnvironmentResumed()
	{
		commitChanges()
	}

	override fun onEnvironmentPaused()
	{
		loadSettings()
	}

	@CallSuper
	open fun applySettings()
	{
		// Without applyImmediately nothing is registered, and revertSettings likewise skips
		// removal, so the two calls stay paired.
		if (!applyImmediately) return

		(environment.config as SettingsStore).addListener(this@SettingsViewModel.entryGroup)
	}

	@CallSuper
	open fun revertSettings()
	{
		if (!applyImmediately) return

		(environment.config as SettingsStore).removeListener(this@SettingsViewModel.entryGroup)
	}

	open fun onLoaded() { }

	/**
	 * The listener createRefreshListener gives, which runs its handler on the dispatcher.
	 */
	interface RefreshListener : Action

	/**
	 * run only posts the handler as a Runnable to the environment's dispatcher, so it executes
	 * wherever that scheduler runs it, not on the caller's thread.
	 */
	protected fun createRefreshListener(h: () -> Unit):Action
	{
		return object : RefreshListener {
			override fun run() {
				environment.dispatcher.post(Runnable {
					h()
				})
			}
		}
	}

	protected final fun <TLiveData> bindLiveData(value: MutableLiveData<TLiveData>, data: MutableLiveData<Boolean>?, configEntry : SettingEntry<TLiveData>)
	{
		bindConfigValue(value, data, configEntry) { configEntry -> configEntry.value }
	}

	protected fun <TLiveData> bindConfigEntry(liveData: LiveData<TLiveData>, configEntry: SettingEntry<TLiveData>)
	{
		observeLiveData(liveData, configEntry) { value -> value }
	}

	protected fun <TLiveData, TConfigEntry> bindConfigValue(value: MutableLiveData<TLiveData>, data: MutableLiveData<Boolean>?, configEntry: SettingEntry<TConfigEntry>, convertConfigEntry: (SettingEntry<TConfigEntry>) -> TLiveData)
	{
		// The locked flag is written only when a LiveData is given and its value differs, e.g.
		// going from false to true when the entry becomes locked.
		if (data != null)
		{
			if (data.value != configEntry.isLocked())
			{
				data.value = configEntry.isLocked()
			}
		}

		setIfChanged(value, convertConfigEntry(configEntry))
	}

	protected fun <TLiveData, TConfigEntry> observeLiveData(liveData: LiveData<TLiveData>, configEntry: SettingEntry<TConfigEntry>, convertLiveData: (value: TLiveData) -> TConfigEntry)
	{
		liveData.observe(getLifecycleOwner(), ConfigLiveDataObserver<TLiveData, TConfigEntry>(convertLiveData, configEntry))
	}

	/**
	 * Runs callback with each new value of liveData, for as long as this view model lives.
	 */
	protected fun <T> onValueChanged(liveData: LiveData<T>, callback: (T) -> Unit)
	{
		liveData.observe(getLifecycleOwner()) { callback(it) }
	}

	override fun onCleared()
	{
		super.onCleared()
		environment.removeEventListeners()
	}
}
