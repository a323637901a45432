package settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsViewModel
import app.settings.SettingsMenuItem
import app.settings.SettingsMenuSource

/**
 * The settings root list: one item per settings screen of the menu source, then its add-on
 * settings items. The list is rebuilt whenever the screen comes back.
 */
class SettingsRootViewModel(source: SettingsMenuSource) : SettingsViewModel<SettingsMenuSource>(source, true) {
    private val mutableTitle = MutableLiveData<String?>()
    private val mutableItems = MutableLiveData<List<SettingsMenuItem>>()
    val title: LiveData<String?> = mutableTitle
    val items: LiveData<List<SettingsMenuItem>> = mutableItems

    init {
        loadSettings()
    }

    override fun commitChanges() {
    }

    override fun loadSettings() {
        mutableTitle.value = text("menu_options")
        val list = ArrayList<SettingsMenuItem>()
        if (environment.isEnabled) {
            list.add(SettingsMenuItem(text("options_profile"), "", environment.profileIntent, environment.hasMeshAccount))
            list.add(SettingsMenuItem(text("accounts_title"), "", environment.accountsIntent, false))
            list.add(SettingsMenuItem(text("options_appearance"), "", environment.appearanceIntent, false))
            list.add(SettingsMenuItem(text("options_audio"), "", environment.audioIntent, false))
            list.add(SettingsMenuItem(text("options_ptt"), "", environment.pttButtonsIntent, false))
            list.add(SettingsMenuItem(text("options_behavior"), "", environment.behaviorIntent, false))
            list.add(SettingsMenuItem(text("options_alerts"), "", environment.notificationsIntent, false))
            list.add(SettingsMenuItem(text("options_history"), "", environment.historyIntent, false))
            for (addOn in environment.settingsItems) {
                if (addOn.isConnected) {
                    list.add(SettingsMenuItem(addOn.name, addOn.summary, addOn.launchIntent, addOn.isVisible))
                }
            }
            list.add(SettingsMenuItem(text("options_about"), "", environment.aboutIntent, false))
        }
        mutableItems.value = list
    }

    override fun revertSettings() {
        super.revertSettings()
        loadSettings()
    }

    private fun text(key: String): String = environment.localization?.getString(key) ?: ""
}
