/*
 * Every property is a getter evaluated on each access, so callers see the current AppState and
 * application values and not a copy taken at construction. All other members, including listener
 * registration, file pick callbacks and release, pass straight to one SettingsEnvironmentImpl
 * owned by this host.
 */
package app.appearance

import app.core2.AppState
import accounts.AccountStore
import app.analytics.core.AnalyticsSink
import app.audio.settings.SettingsEnvironmentImpl
import app.audio.settings.SettingsEvents
import app.core.Scheduler
import app.language.TextFormatter
import app.caldalor.SoundPicker
import app.settings2.ConfigAccess
import app.ui.Logger
import app.ui.Player
import androidx.lifecycle.MutableLiveData
import com.seldezo.ui.FilePickCallback
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.viewmodel.EnvironmentListener

/**
 * [SettingsHost] that forwards to its own [SettingsEnvironmentImpl], taking the localization,
 * dispatcher and app state from [AppServices] and the font boost from the application.
 */
class DelegatingSettingsHost : SettingsHost {
    /**
     * One environment per host; release forwards to it.
     */
    private val source = SettingsEnvironmentImpl()

    /**
     * Read from the application instance on every access; AppearanceViewModel.getSafeFontBoost
     * returns it for the white case.
     */
    override val fontBoost: Int
        get() = SeldezoBaseApplication.getInstance().fontBoost

    override val account: AccountStore? get() = source.account

    override val config: ConfigAccess get() = source.config

    /**
     * Localization, session state and dispatcher come from AppState rather than from source.
     */
    override val localization: TextFormatter? get() = AppState.getLanguageManager()

    override val packageName: String get() = source.packageName

    override val appState: Player? get() = AppState.getSessionState()

    override val dispatcher: Scheduler get() = AppState.getUiRunner()

    override val preferences: Logger get() = source.preferences

    override val sessionState: SoundPicker? get() = source.sessionState

    override val analytics: AnalyticsSink? get() = source.analytics

    /**
     * The id and the initial value pass through unchanged.
     */
    override fun <T> createEmptyLiveData(id: String): MutableLiveData<T?> = source.createEmptyLiveData(id)

    override fun <T : Any> createLiveDataWithValue(
        id: String,
        initialValue: T?
    ): MutableLiveData<T?> = source.createLiveDataWithValue(id, initialValue)

    override fun addEventListener(events: SettingsEvents) = source.addEventListener(events)

    override fun addListener(listener: EnvironmentListener) = source.addListener(listener)

    override fun removeEventListeners() = source.removeEventListeners()

    override fun registerCallback(callback: FilePickCallback) = source.registerCallback(callback)

    override fun release() = source.release()
}
