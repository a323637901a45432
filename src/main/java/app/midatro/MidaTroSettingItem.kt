package app.midatro

import android.content.Intent
import app.addon.AddOnHostApi
import app.addon.AddOnType
import app.addon.BaseAddOn
import app.dialogs.ActivityHandler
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

    /**
     * Sets the initial connected state at construction. Listeners added later are not told of it.
     */
    init {
        this.refresh()
    }

    override fun getLaunchIntent(): Intent {
        val request = PlugInActivityRequest(null, R.layout.team_upgrade_wrapper)
        return helper.createIntent(request)
    }
    override fun refresh() {
        val newConnected = plugInEnvironment.isPluginEnabled
                && plugInEnvironment.account != null
                && plugInEnvironment.isSignedIn
                && host.isReady
        // Listeners hear only of changes, so repeated refreshes with the same state notify nobody.
        if (newConnected != isConnected) {
            isConnected = newConnected
            // onStateChanged runs while the listeners lock is held.
            synchronized(listeners) {
                listeners.forEach {
                    it.onStateChanged()
                }
            }
        }
    }

    override fun getType(): AddOnType = AddOnType.SettingsItem

    /**
     * Empty when no platform is available.
     */
    override fun getSummary(): String = host.platform?.lookupString("team_upgrade_setting_text") ?: ""

    override fun getName(): String = host.platform?.lookupString("team_upgrade_setting_title") ?: ""

    override fun getKey(): String = "ic_devices"
    override fun isVisible(): Boolean = false
}
