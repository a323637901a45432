/*
 * Default settings environment backed by app-wide singletons. Config and package name are read
 * once at construction, while the other properties are looked up on each access. Event listeners
 * are wrapped, registered with the application and kept in a list, so removeEventListeners can
 * unregister each one and then clear the list.
 */
package app.audio.settings

import app.caldalor.SoundFilesFacade
import app.caldalor.SoundPicker
import app.analytics.core.AnalyticsSink
import app.chat.AppServices
import app.core.Scheduler
import app.core2.AppState
import app.core2.DeviceInfo2
import events.Event
import app.ui.AppGlobals
import app.ui.Player
import accounts.AccountStore
import com.seldezo.ui.FilePickCallback
import com.seldezo.ui.EventListener
import com.seldezo.ui.UiUtils
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.viewmodel.DefaultViewModelEnvironment

class SettingsEnvironmentImpl: DefaultViewModelEnvironment(), SettingsEnvironment
{
	override val config= AppState.getConfig()
	override val packageName= DeviceInfo2.getPackageName()
	override val sessionState : SoundPicker get() { return navigator }
	override val appState : Player? get() { return AppState.getSessionState() }
	override val dispatcher : Scheduler get() { return AppState.getUiRunner() }
	override val analytics : AnalyticsSink get() { return AppServices.getLogger() }

	private val navigator : SoundFilesFacade = SoundFilesFacade
	private val eventListeners: MutableList<EventListener> = mutableListOf()
	override val account : AccountStore? get() { return AppState.getClient()?.accountStore }

	override fun registerCallback(callback: FilePickCallback)
	{
		AppState.getConfig()
		UiUtils.pickFile(AppGlobals.appContext, callback)
	}

	// Each call adds a new wrapper, so calling it twice delivers each matching event twice until
	// removeEventListeners runs. Event codes other than the five listed are ignored.
	override fun addEventListener(events: SettingsEvents)
	{
		val listenerWrapper = object : EventListener
		{
			override fun showItem(event: Event)
			{
				when (event.code)
				{
					24 -> { events.onAccountChanged() }
					41 -> { events.onLanguageChanged() }
					43 -> { events.onConnectionChanged() }
					100 -> { events.onSettingsChanged() }
					127 -> { events.onServerChanged() }
				}
			}
		}

		// The wrapper is kept as well as registered, since removal needs that same instance.
		SeldezoBaseApplication.addEventListener(listenerWrapper)
		eventListeners.add(listenerWrapper)
	}

	override fun removeEventListeners()
	{
		for (l in eventListeners)
		{
			SeldezoBaseApplication.removeEventListener(l)
		}
		eventListeners.clear()
	}
}
