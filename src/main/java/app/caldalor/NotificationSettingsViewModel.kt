/*
 * Builds the row models of the notification settings screen and publishes them through items,
 * which the adapter renders. The list is a fixed set of alert rows followed by a visual-alerts
 * section. A new-conversations section is inserted only once the plugin delivered by onReady is
 * active, either while the constructor runs or later through showNewConversations. Apply, revert
 * and clear are passed on to every row model, and the screen title is refreshed on load and on
 * commit.
 */
package app.caldalor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEnvironment
import app.audio.settings.SettingsEnvironmentImpl
import app.audio.settings.SettingsViewModel
import app.newconversations.NewConversationsPlugin
import app.newconversations.NewConversationsPluginFactory
import app.ui.Player

class NotificationSettingsViewModel(settings: SettingsEnvironment, launchDetailView: (title: String, text: String) -> Unit) : SettingsViewModel<SettingsEnvironment>(settings, true) {
    /**
     * The cast requires the environment to be a SettingsEnvironmentImpl; any other implementation
     * makes construction throw ClassCastException.
     */
    private val ctsAlertEnabled = (settings as SettingsEnvironmentImpl).config.audioCtsEntry()
    private val ctsAlertSound = settings.config.vibrateCTSEntry()
    private val pttUpAlertEnabled = settings.config.audioPttUpEntry()
    private val pttUpOfflineAlertEnabled = settings.config.audioPttUpOfflineEntry()
    private val incomingAlertEnabled = settings.config.audioIncomingMessageEntry()
    private val incomingAlertSound = settings.config.vibrateIncomingEntry()
    private val incomingOverAlertEnabled = settings.config.audioIncomingOverEntry()
    private val chatMessageAlertEnabled = settings.config.incomingChatMessageEntry()
    private val alertMessageEnabled = settings.config.incomingAlertMessageEntry()
    private val chatMessageSound = settings.config.incomingChatMessageVibrateEntry()
    private val defaultContactAlertEnabled = settings.config.audioDefaultContactSelectedEntry()
    private val errorAlertEnabled = settings.config.audioErrorEntry()
    private val connectionLostAlertEnabled = settings.config.audioConnectionLostEntry()
    private val connectionRestoredAlertEnabled = settings.config.audioConnectionRestoredEntry()
    private val newConversationsAlertEnabled = settings.config.newConversationAlertSoundEntry()
    private val alertsSubscription = settings.config.notificationIncomingEntry()
    private val systemNotificationSetting = settings.config.systemNotificationsEntry()

    /**
     * Latest plugin delivered by onReady; null until that callback has run.
     */
    private var currentSettings: NewConversationsPlugin? = null

    /**
     * Adds the new-conversations section to a list; cleared once the section has been added.
     */
    private var newConversationsSection: ((MutableList<SettingsViewModel<SettingsEnvironment>>) -> Unit)? = null

    private val titleText = MutableLiveData<String>()
    val title: LiveData<String> = titleText
    val items = MutableLiveData<List<SettingsViewModel<SettingsEnvironment>>?>()

    init {
        // Registered before the list is built. The new-conversations section below appears only if
        // this callback has already delivered an active plugin by then. A later active delivery
        // publishes items again with the section added.
        NewConversationsPluginFactory.instance.onReady { setSettings(this, it) }

        // The last argument of each sound row is its editable flag: false makes the row read-only,
        // which makes its holder show the divider. Fifteen rows are built here, and items.size
        // later serves as the insertion index of the new-conversations section.
        val items = arrayOf(
            VolumeSettingViewModel(settings),
            TextSettingViewModel(settings, "options_ptt_alerts_title"),
            NotificationSoundSettingViewModel(settings, NotificationSoundSetting("alert_cts",
                ctsAlertEnabled, ctsAlertSound, settings.config.fileCtsEntry()) { settings.appState?.startPlayback() }, launchDetailView, false),
            NotificationSoundSettingViewModel(settings, NotificationSoundSetting("alert_pttup",
                pttUpAlertEnabled, null, settings.config.filePttUpEntry()) { settings.appState?.toggleShuffle() }, launchDetailView, false),
            NotificationSoundSettingViewModel(settings, NotificationSoundSetting("alert_incoming",
                incomingAlertEnabled, incomingAlertSound, settings.config.fileIncomingEntry()) { settings.appState?.pausePlayback() }, launchDetailView, false),
            NotificationSoundSettingViewModel(settings, NotificationSoundSetting("alert_incoming_over",
                incomingOverAlertEnabled, null, settings.config.fileIncomingOverEntry()) { settings.appState?.toggleRepeat() }, launchDetailView, false),
            NotificationSoundSettingViewModel(settings, NotificationSoundSetting("alert_pttup_offline",
                pttUpOfflineAlertEnabled, null, settings.config.filePttUpOfflineEntry()) { settings.appState?.clearSelection() }, launchDetailView, true),
            TextSettingViewModel(settings, "options_chat_alerts_title"),
            NotificationSoundSettingViewModel(settings, NotificationSoundSetting("options_chat_message",
                chatMessageAlertEnabled, chatMessageSound, settings.config.fileUserTextMessageEntry()) { settings.appState?.skipPrevious() }, launchDetailView, false),
            NotificationSoundSettingViewModel(settings, NotificationSoundSetting("options_alert_message",
                alertMessageEnabled, null, settings.config.fileCallAlertEntry()) { settings.appState?.refreshView() }, launchDetailView, true),
            TextSettingViewModel(settings, "options_other_alerts_title"),
            NotificationSoundSettingViewModel(settings, NotificationSoundSetting("alert_default_contact",
                defaultContactAlertEnabled, null, settings.config.fileDefaultContactSelectedEntry()) { settings.appState?.fastForward() }, launchDetailView, false),
            NotificationSoundSettingViewModel(settings, NotificationSoundSetting("alert_error", errorAlertEnabled, null, settings.config.fileErrorEntry()) { settings.appState?.stopPlayback() }, launchDetailView, false),
            NotificationSoundSettingViewModel(settings, NotificationSoundSetting("alert_connection_lost",
                connectionLostAlertEnabled, null, settings.config.fileConnectionLostEntry()) { settings.appState?.rewind() }, launchDetailView, false),
            NotificationSoundSettingViewModel(settings, NotificationSoundSetting("alert_connection_restored",
                connectionRestoredAlertEnabled, null, settings.config.fileConnectionRestoredEntry()) { settings.appState?.playTrack() }, launchDetailView, true))

        val scope = ArrayList<SettingsViewModel<SettingsEnvironment>>(items.toList())

        // The section goes in at index 15, right after the fixed rows. When it is inserted later,
        // the list already ends with the three visual-alert rows, so those move from 15–17 to
        // 19–21.
        newConversationsSection = { list ->
            list.addAll(items.size, listOf(
                TextSettingViewModel(settings, "new_conversations_alerts_title"),
                SwitchSettingViewModel(settings, settings.config.enableNewConversationNotificationsEntry(), "new_conversations_enable_setting"),
                NotificationSoundSettingViewModel(settings, NotificationSoundSetting("alert_new_conversations",
                    newConversationsAlertEnabled, null, settings.config.fileNewConversationAlertEntry()) { settings.appState?.submitResults(settings.config.fileNewConversationAlertEntry()) }, launchDetailView, false).apply {
                    // Both the sound row and the vibration options depend on the enable switch
                    // placed just above them.
                    withDependency(settings.config.enableNewConversationNotificationsEntry())
                },
                SettingOptionsViewModel(settings, VIBRATION_OPTIONS, settings.config.newConversationVibrationEntry(), "new_conversations_vibration", onSelected = {
                    settings.appState?.setArticulation(Player.Articulation.fromCode(it))
                }).apply {
                    withDependency(settings.config.enableNewConversationNotificationsEntry())
                }
            ))
        }
        // When the plugin is already active, the section is added now and the builder is cleared,
        // so showNewConversations cannot add it a second time.
        currentSettings?.takeIf { it.isActive }?.let {
            newConversationsSection?.invoke(scope)
            newConversationsSection = null
        }

        scope.addAll(listOf(
            TextSettingViewModel(settings, "visual_alerts_title"),
            SwitchSettingViewModel(settings, alertsSubscription, "visual_alerts_in_background"),
            SettingOptionsViewModel(settings, SYSTEM_NOTIFICATION_OPTIONS, systemNotificationSetting, "system_notifications_title", null)))

        // Published here, and again if an active plugin arrives later.
        this.items.value = scope
        commitChanges()
    }

    /**
     * Passed on to each row; for sound rows, applying also detaches their setting listeners.
     */
    override fun applySettings() {
        super.applySettings()
        items.value?.forEach { it.applySettings() }
    }

    /**
     * Each row reverts and then commits so its LiveData shows the restored values; sound rows
     * attach their setting listeners during revert.
     */
    override fun revertSettings() {
        super.revertSettings()
        items.value?.forEach {
            it.revertSettings()
            it.commitChanges()
        }
    }

    /**
     * onLoaded on each row detaches its setting listeners; only the two entries this class reads
     * directly are released here.
     */
    override fun onCleared() {
        super.onCleared()
        items.value?.forEach { it.onLoaded() }
        alertsSubscription.release()
        systemNotificationSetting.release()
    }

    override fun loadSettings() {
        titleText.value = lookupString("options_alerts")
    }

    override fun commitChanges() {
        titleText.value = lookupString("options_alerts")
    }

    /**
     * Runs on every plugin delivery and does nothing unless the builder is still pending, a list
     * has been published and the plugin is active. Clearing the builder before posting keeps later
     * deliveries from inserting the section twice. postValue hands the new list to the main
     * thread, where the adapter observes it.
     */
    private fun showNewConversations() {
        val section = newConversationsSection ?: return
        val current = items.value ?: return
        if (currentSettings?.isActive != true) return
        newConversationsSection = null
        items.postValue(current.toMutableList().also(section))
    }

    companion object {
        private val VIBRATION_OPTIONS = arrayOf(Pair(1, "new_conversations_vibration_short"),
            Pair(2, "new_conversations_vibration_rapid"),
            Pair(3, "new_conversations_vibration_staccato"),
            Pair(-1, "new_conversations_vibration_none"))
        private val SYSTEM_NOTIFICATION_OPTIONS = arrayOf<Pair<String?, String>>(Pair("all", "system_notifications_all"),
            Pair("users", "system_notifications_users"),
            Pair("none", "system_notifications_none"))

        /**
         * Called from the onReady callback. During construction it only stores the plugin:
         * showNewConversations returns early because no builder exists yet, and the check after
         * the builder picks the plugin up instead.
         */
        private fun setSettings(viewModel: NotificationSettingsViewModel, newValue: NewConversationsPlugin?) {
            viewModel.currentSettings = newValue
            viewModel.showNewConversations()
        }
    }
}
