package app.caldalor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsEnvironmentImpl
import app.audio.settings.SettingsViewModel
import app.newconversations.NewConversationsPlugin
import app.newconversations.NewConversationsPluginFactory
import app.ui.Player

/**
 * Builds the alert settings screen as a flat list of headers, sound rows, switches and choice
 * rows. Every list action is forwarded to each item.
 */
class NotificationSettingsViewModel2(settings: SettingsEnvironment, launchDetailView: (title: String, text: String) -> Unit) : SettingsViewModel<SettingsEnvironment>(settings, true) {
    /**
     * The environment must be a SettingsEnvironmentImpl, otherwise this cast throws
     * ClassCastException. The later config reads use the smart cast.
     */
    private val ctsAlertEnabled = (settings as SettingsEnvironmentImpl).config.ctsAlertEnabled()
    private val ctsAlertSound = settings.config.ctsAlertSound()
    private val pttUpAlertEnabled = settings.config.pttUpAlertEnabled()
    private val pttUpOfflineAlertEnabled = settings.config.pttUpOfflineAlertEnabled()
    private val incomingAlertEnabled = settings.config.incomingAlertEnabled()
    private val incomingAlertSound = settings.config.incomingAlertSound()
    private val incomingOverAlertEnabled = settings.config.incomingOverAlertEnabled()
    private val chatMessageAlertEnabled = settings.config.chatMessageAlertEnabled()
    private val alertMessageEnabled = settings.config.alertMessageEnabled()
    private val chatMessageSound = settings.config.chatMessageSound()
    private val defaultContactAlertEnabled = settings.config.defaultContactAlertEnabled()
    private val errorAlertEnabled = settings.config.errorAlertEnabled()
    private val connectionLostAlertEnabled = settings.config.connectionLostAlertEnabled()
    private val connectionRestoredAlertEnabled = settings.config.connectionRestoredAlertEnabled()
    private val newConversationsAlertEnabled = settings.config.newConversationsAlertEnabled()
    private val alertsSubscription = settings.config.visualAlertsInBackground()
    private val systemNotificationSetting = settings.config.systemNotifications()

    /**
     * Written only by the onReady callback through setSettings.
     */
    private var currentSettings: NewConversationsPlugin? = null

    private val titleText = MutableLiveData<String>()
    val title: LiveData<String> = titleText
    val items = MutableLiveData<List<SettingsViewModel<SettingsEnvironment>>?>()

    init {
        // Registered before the list is built. The new-conversations section below appears only if
        // this callback has already delivered an active plugin by then. A later delivery changes
        // currentSettings but does not rebuild items.
        NewConversationsPluginFactory.instance.onReady { setSettings(this, it) }

        val items = arrayOf(
            BufferSlice(settings),
            TextSettingViewModel(settings, "options_ptt_alerts_title"),
            NotificationSettingsViewModel(settings, Callback("alert_cts",
                ctsAlertEnabled, ctsAlertSound, settings.config.ctsAlertCustomSound()) { settings.appState?.startPlayback() }, launchDetailView, false),
            NotificationSettingsViewModel(settings, Callback("alert_pttup",
                pttUpAlertEnabled, null, settings.config.pttUpAlertCustomSound()) { settings.appState?.toggleShuffle() }, launchDetailView, false),
            NotificationSettingsViewModel(settings, Callback("alert_incoming",
                incomingAlertEnabled, incomingAlertSound, settings.config.incomingAlertCustomSound()) { settings.appState?.pausePlayback() }, launchDetailView, false),
            NotificationSettingsViewModel(settings, Callback("alert_incoming_over",
                incomingOverAlertEnabled, null, settings.config.incomingOverAlertCustomSound()) { settings.appState?.toggleRepeat() }, launchDetailView, false),
            NotificationSettingsViewModel(settings, Callback("alert_pttup_offline",
                pttUpOfflineAlertEnabled, null, settings.config.pttUpOfflineAlertCustomSound()) { settings.appState?.clearSelection() }, launchDetailView, true),
            TextSettingViewModel(settings, "options_chat_alerts_title"),
            NotificationSettingsViewModel(settings, Callback("options_chat_message",
                chatMessageAlertEnabled, chatMessageSound, settings.config.chatMessageCustomSound()) { settings.appState?.skipPrevious() }, launchDetailView, false),
            NotificationSettingsViewModel(settings, Callback("options_alert_message",
                alertMessageEnabled, null, settings.config.alertMessageCustomSound()) { settings.appState?.refreshView() }, launchDetailView, true),
            TextSettingViewModel(settings, "options_other_alerts_title"),
            NotificationSettingsViewModel(settings, Callback("alert_default_contact",
                defaultContactAlertEnabled, null, settings.config.defaultContactAlertCustomSound()) { settings.appState?.fastForward() }, launchDetailView, false),
            NotificationSettingsViewModel(settings, Callback("alert_error", errorAlertEnabled, null, settings.config.errorAlertCustomSound()) { settings.appState?.stopPlayback() }, launchDetailView, false),
            NotificationSettingsViewModel(settings, Callback("alert_connection_lost",
                connectionLostAlertEnabled, null, settings.config.connectionLostAlertCustomSound()) { settings.appState?.rewind() }, launchDetailView, false),
            NotificationSettingsViewModel(settings, Callback("alert_connection_restored",
                connectionRestoredAlertEnabled, null, settings.config.connectionRestoredAlertCustomSound()) { settings.appState?.playConnectionRestoredAlert() }, launchDetailView, true))

        // Copied into a mutable list because the optional sections are appended afterwards.
        val scope = ArrayList<SettingsViewModel<SettingsEnvironment>>(items.toList())

        currentSettings?.takeIf { it.isActive }?.let {
            scope.addAll(listOf(
                TextSettingViewModel(settings, "new_conversations_alerts_title"),
                SwitchSetting(settings, settings.config.newConversationsEnabled(), "new_conversations_enable_setting"),
                NotificationSettingsViewModel(settings, Callback("alert_new_conversations",
                    newConversationsAlertEnabled, null, settings.config.newConversationsAlertCustomSound()) { settings.appState?.submitResults(settings.config.newConversationsAlertCustomSound()) }, launchDetailView, false).apply {
                    // Enabled only while the new-conversations switch is on.
                    setDependency(settings.config.newConversationsEnabled())
                },
                GattCommandQueue(settings, VIBRATION_OPTIONS, settings.config.newConversationsVibration(), "new_conversations_vibration", valueCallback = {
                    settings.appState?.setArticulation(Player.Articulation.fromCode(it))
                }).apply {
                    // Like the sound row, this follows the new-conversations switch.
                    setDependency(settings.config.newConversationsEnabled())
                }
            ))
        }

        scope.addAll(listOf(
            TextSettingViewModel(settings, "visual_alerts_title"),
            SwitchSetting(settings, alertsSubscription, "visual_alerts_in_background"),
            GattCommandQueue(settings, SYSTEM_NOTIFICATION_OPTIONS, systemNotificationSetting, "system_notifications_title", null)))

        // Published once. Adapters only see sections that were added before this point.
        this.items.value = scope
        // Sets the title right away so the screen has one before any load.
        commitChanges()
    }

    override fun applySettings() {
        super.applySettings()
        // Each item persists its own values after the base class does.
        items.value?.forEach { it.applySettings() }
    }

    override fun revertSettings() {
        super.revertSettings()
        items.value?.forEach {
            // Each item reverts, then refreshes its LiveData so rows redraw the restored values.
            it.revertSettings()
            it.commitChanges()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Items are notified before the two subscriptions owned here are disposed.
        items.value?.forEach { it.onLoaded() }
        alertsSubscription.dispose()
        systemNotificationSetting.dispose()
    }

    override fun loadSettings() {
        titleText.value = lookupString("options_alerts")
    }

    override fun commitChanges() {
        titleText.value = lookupString("options_alerts")
    }

    companion object {
        /**
         * Pairs a stored vibration code with its label key. -1 means no vibration.
         */
        private val VIBRATION_OPTIONS = arrayOf(Pair(1, "new_conversations_vibration_short"),
            Pair(2, "new_conversations_vibration_rapid"),
            Pair(3, "new_conversations_vibration_staccato"),
            Pair(-1, "new_conversations_vibration_none"))
        /**
         * Pairs a stored string value with its label key.
         */
        private val SYSTEM_NOTIFICATION_OPTIONS = arrayOf(Pair("all", "system_notifications_all"),
            Pair("users", "system_notifications_users"),
            Pair("none", "system_notifications_none"))

        private fun setSettings(viewModel: NotificationSettingsViewModel2, newValue: NewConversationsPlugin?) {
            viewModel.currentSettings = newValue
        }
    }
}
