/*
 * Presents the team upgrade as a settings add-on whose launch intent opens the upgrade wrapper
 * layout through the activity handler. refresh() runs once during construction and again whenever
 * it is called, recomputing the connected state and notifying listeners only when that state
 * changes.
 */
package app.midatro

import android.content.Intent
import app.addon.AddOnHostApi
import app.addon.AddOnType
import app.addon.BaseAddOn
import app.core2.AppState
import app.core2.FeatureFlags
import app.dialogs.ActivityHandler
import com.ibnux.banten.R
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInEnvironment

/**
 * A settings item that wraps the upgrade dialog as a normal setting to redirect the user to the webview
 */
class MidaTroSettingItem(
    host: AddOnHostApi,
    private val plugInEnvironment: PlugInEnvironment,
    private val helper: ActivityHandler
): BaseAddOn(host) {

    init {
        this.refresh()
    }

    override val launchIntent: Intent
        get() {
            val request = PlugInActivityRequest(null, R.layout.team_upgrade_wrapper)
            return helper.createIntent(request)
        }
    override fun refresh() {
        // Connected needs all four: the feature flag, a plug-in account, a signed-in client and a
        // ready host; a missing client counts as signed out.
        val newConnected = FeatureFlags.getInstance().isMidaTroEnabled
                && plugInEnvironment.account != null
                && AppState.getClient()?.isSignedIn() == true
                && host.isReady
        if (newConnected != isConnected) {
            setConnected(newConnected)
            synchronized(listeners) {
                listeners.forEach {
                    it.onChanged()
                }
            }
        }
    }

    override val type: AddOnType get() = AddOnType.SettingsItem

    /**
     * Empty when the host has no platform; the same holds for the name below.
     */
    override val summary: String get() = host.platform?.lookupString("team_upgrade_setting_text") ?: ""

    override val name: String get() = host.platform?.lookupString("team_upgrade_setting_title") ?: ""

    override val key: String get() = "ic_devices"
    /**
     * Hidden regardless of the connected state.
     */
    override val isVisible: Boolean get() = false
}
