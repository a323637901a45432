/*
 * Supplies the settings screens with their entry points and shared services. Most screen intents
 * are fixed at construction, while profileIntent, hasMeshAccount and settingsItems are looked up
 * again on each read. Everything belonging to the settings environment is forwarded to one
 * SettingsEnvironmentImpl created with the menu, so listeners, live data and release all act on
 * that instance. Client-dependent values read the current client from AppState and fall back to
 * false or the plain profile screen when there is none.
 */
package app.settings

import accounts.AccountStore
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import app.addon.AddOn
import app.addon.AddOnType
import app.analytics.core.AnalyticsSink
import app.audio.settings.SettingsEnvironmentImpl
import app.caldalor.SoundPicker
import app.audio.settings.SettingsEvents
import app.core.Scheduler
import app.core2.AppState
import app.core2.UpsellProvider
import app.language.TextFormatter
import app.settings2.ConfigAccess
import app.ui.AppGlobals
import app.ui.Logger
import app.ui.Player
import com.seldezo.ui.AccountsActivity
import com.seldezo.ui.FilePickCallback
import com.seldezo.ui.MeshUserProfileActivity
import com.seldezo.ui.ProfileActivity
import com.seldezo.ui.PttButtonsActivity
import com.seldezo.ui.settings.appearance.SettingsAppearanceActivity
import com.seldezo.ui.settings.audio.SettingsAudioActivity
import com.seldezo.ui.settings.behavior.SettingsBehaviorActivity
import com.seldezo.ui.settings.history.SettingsHistoryActivity
import com.seldezo.ui.settings.notifications.SettingsNotificationsActivity
import com.seldezo.ui.settings.support.AboutActivity
import com.seldezo.ui.viewmodel.EnvironmentListener

/**
 * Configuration data source for the settings menu
 */

class SettingsMenu : SettingsMenuSource
{
    // Constant: the menu is always reported as enabled.
    override val isEnabled: Boolean
        get() = true

    // True when the current client is a mesh account or has isAlwaysShowContacts set; false with
    // no client.
    override val hasMeshAccount: Boolean
        get() = AppState.getClient()?.let { it.isMeshAccount || it.isAlwaysShowContacts } ?: false
    // Captured once from hasMeshAccount at construction, so unlike hasMeshAccount it does not
    // follow later client changes.
    override val isMeshEnabled: Boolean = hasMeshAccount
    // Read once from AppState's navigator at construction and may be null.
    override val user: UpsellProvider? = AppState.getNavigator()

    // Rebuilt on every read. A work (mesh) account gets the mesh profile screen; otherwise, or with
    // no client, ProfileActivity is used.
    override val profileIntent: Intent
        get() = AppState.getClient()?.let {
            // The choice rests on isSignedIn2 alone, not on isMeshAccount, which hasMeshAccount
            // uses.
            if (it.isSignedIn2) {
                MeshUserProfileActivity.createIntent(AppGlobals.appContext)
            } else {
                getProfileIntent()
            }
        } ?: getProfileIntent()

    // Java callers see this as createProfileIntent; each call builds a new Intent carrying the
    // extras type=ACCOUNT and ga_path=/ViewProfile.
    @JvmName("createProfileIntent")
    private fun getProfileIntent(): Intent {
        val intent = Intent(AppGlobals.appContext, ProfileActivity::class.java)
        intent.putExtra("type", "ACCOUNT")
        intent.putExtra("ga_path", "/ViewProfile")
        return intent
    }

    // These intents are built once at construction, so AppGlobals.appContext must already be
    // available when SettingsMenu is created.
    override val accountsIntent: Intent = Intent(AppGlobals.appContext, AccountsActivity::class.java)
    override val appearanceIntent: Intent = Intent(AppGlobals.appContext, SettingsAppearanceActivity::class.java)
    override val audioIntent: Intent = Intent(AppGlobals.appContext, SettingsAudioActivity::class.java)
    override val pttButtonsIntent: Intent = Intent(AppGlobals.appContext, PttButtonsActivity::class.java)
    override val behaviorIntent: Intent = Intent(AppGlobals.appContext, SettingsBehaviorActivity::class.java)
    override val notificationsIntent: Intent = Intent(AppGlobals.appContext, SettingsNotificationsActivity::class.java)
    override val historyIntent: Intent = Intent(AppGlobals.appContext, SettingsHistoryActivity::class.java)
    override val aboutIntent: Intent = Intent(AppGlobals.appContext, AboutActivity::class.java)
    /** The settings screen itself (its root list). */
    fun buildIntent(): Intent = Intent(AppGlobals.appContext, com.seldezo.ui.settings.root.SettingsRootActivity::class.java)
    // Queried from the add-on registry on every read, so SettingsItem add-ons registered later
    // appear without rebuilding the menu.
    override val settingsItems: List<AddOn>
        get() = AppState.getAddOnRegistry().getAddOnsByType(AddOnType.SettingsItem)

    // SettingsEnvironment
    private val delegate: SettingsEnvironmentImpl = SettingsEnvironmentImpl()
    // This and every member below only forward to delegate; SettingsMenu keeps no listener or
    // LiveData state of its own.
    override fun addEventListener(events: SettingsEvents) {
        delegate.addEventListener(events)
    }

    // Both LiveData factories pass the id, and for the second the default value, straight to
    // delegate.
    override fun <T> createEmptyLiveData(id: String): MutableLiveData<T?> {
        return delegate.createEmptyLiveData(id)
    }

    override fun <T : Any> createLiveDataWithValue(id: String, defaultValue: T?): MutableLiveData<T?> {
        return delegate.createLiveDataWithValue(id, defaultValue)
    }

    override val sessionState: SoundPicker?
        get() = delegate.sessionState

    override val config: ConfigAccess
        get() = delegate.config

    override val account: AccountStore?
        get() = delegate.account

    override val preferences: Logger
        get() = delegate.preferences

    override val analytics: AnalyticsSink?
        get() = delegate.analytics

    override val localization: TextFormatter?
        get() = delegate.localization

    override val dispatcher: Scheduler
        get() = delegate.dispatcher

    override val appState: Player?
        get() = delegate.appState

    override fun registerCallback(callback: FilePickCallback) {
        delegate.registerCallback(callback)
    }

    override val packageName: String
        get() = delegate.packageName
    override fun addListener(listener: EnvironmentListener) {
        delegate.addListener(listener)
    }

    // release and removeEventListeners reach only delegate, the one resource this class holds.
    override fun release() {
        delegate.release()
    }

    override fun removeEventListeners() {
        delegate.removeEventListeners()
    }
}
