/*
 * Contract a settings view model uses to reach configuration, file picking, app event listeners,
 * the package name, a UI scheduler and optional session, player, analytics and account objects.
 * Listeners added through addEventListener are dropped together by removeEventListeners.
 */
package app.audio.settings

import app.caldalor.SoundPicker
import app.analytics.core.AnalyticsSink
import app.core.Scheduler
import app.settings2.ConfigAccess
import app.ui.Player
import accounts.AccountStore
import com.seldezo.ui.FilePickCallback
import com.seldezo.ui.viewmodel.ViewModelEnvironment

interface SettingsEnvironment : ViewModelEnvironment
{
	val config: ConfigAccess
	fun registerCallback(callback: FilePickCallback)
	fun addEventListener(events: SettingsEvents)
	fun removeEventListeners()

	val packageName: String
	val sessionState: SoundPicker?
	val dispatcher: Scheduler
	val appState: Player?
	val analytics: AnalyticsSink?
	val account: AccountStore?
}
