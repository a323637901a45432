/*
 * Declares the app's typed settings as accessors that return a SettingEntry of Boolean, Int or
 * nullable String, plus one entry of Any. Beside them sit a few getters that return plain values,
 * reads and writes by entry name, removal by key, per-permission flags, and JSON import, merge and
 * export. A caller can hold an entry and read its value or attach an Action to it, or it can go by
 * the entry's name through getBoolean, putInt and the like. Two members have default bodies that
 * only forward to another accessor. An implementation that keeps those defaults hands out one
 * entry under two names.
 */
package app.settings2

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

interface AppSettings {
    /**
     * One hundred three boolean entries, by name; SettingsStore (app.chat) implements them.
     */
    fun audioErrorEntry(): SettingEntry<Boolean>
    fun allowInviteCoworkersEntry(): SettingEntry<Boolean>
    fun sharedDeviceAccountsEntry(): SettingEntry<Boolean>
    fun audioConnectionLostEntry(): SettingEntry<Boolean>
    fun historyAutoAdvanceEntry(): SettingEntry<Boolean>
    /**
     * One of the separate password-rule entries, with passwordsNonAlphaNumericEntry,
     * passwordsUpperAndLowerCaseLettersEntry, forceComplexPasswordsEntry and the Int
     * passwordsMinLengthEntry. Each is its own entry, so a caller must read every one of them.
     */
    fun passwordsNumberEntry(): SettingEntry<Boolean>
    /**
     * Pairs with playbackAutomaticGainEnabledEntry, and by name with the Int entries
     * recordAmplifierGainEntry and playbackAmplifierGainEntry. Recording and playback are kept as
     * separate entries.
     */
    fun recordingAutomaticGainEnabledEntry(): SettingEntry<Boolean>
    fun expandedNotificationEntry(): SettingEntry<Boolean>
    fun enableTlsEntry(): SettingEntry<Boolean>
    fun passwordsNonAlphaNumericEntry(): SettingEntry<Boolean>
    fun playbackAutomaticGainEnabledEntry(): SettingEntry<Boolean>
    fun audioIncomingOverEntry(): SettingEntry<Boolean>
    /**
     * The geotracking switches are spread over several entries: this one,
     * geotrackingReduceAccuracyEntry, geotrackingKeepAliveOnlyEntry and the master-named
     * geotrackingEntry. They come with the Int entries geotrackingReportIntervalEntry and
     * geotrackingMinBatteryLevelEntry.
     */
    fun geotrackingRequirePowerEntry(): SettingEntry<Boolean>
    fun onDemandAudioModeEntry(): SettingEntry<Boolean>
    fun requirePhotoToStartShiftEntry(): SettingEntry<Boolean>
    fun enableIPQoSEntry(): SettingEntry<Boolean>
    fun statusLockdownEntry(): SettingEntry<Boolean>
    fun asynchronousEnabledEntry(): SettingEntry<Boolean>
    fun enableOverlaysEntry(): SettingEntry<Boolean>
    fun forceComplexPasswordsEntry(): SettingEntry<Boolean>
    fun presetupEnabledEntry(): SettingEntry<Boolean>
    fun foregroundOnPttEntry(): SettingEntry<Boolean>
    fun recordWorkaroundEntry(): SettingEntry<Boolean>
    fun audioEmergencyOutgoingCountdownEntry(): SettingEntry<Boolean>
    fun allowTextMessageEntry(): SettingEntry<Boolean>
    fun enableSendLocationEntry(): SettingEntry<Boolean>
    fun allowImageMessageEntry(): SettingEntry<Boolean>
    fun autoBusyEntry(): SettingEntry<Boolean>
    fun sortChannelsByStatusEntry(): SettingEntry<Boolean>
    fun enableFavoritesEntry(): SettingEntry<Boolean>
    fun audioLevelMetersEntry(): SettingEntry<Boolean>
    fun newConversationAlertSoundEntry(): SettingEntry<Boolean>
    fun audioCtsEntry(): SettingEntry<Boolean>
    fun audioEmergencyIncomingEntry(): SettingEntry<Boolean>
    fun restrictAddContactsEntry(): SettingEntry<Boolean>
    fun audioDefaultContactSelectedEntry(): SettingEntry<Boolean>
    fun startOnAudioPushEntry(): SettingEntry<Boolean>
    /**
     * First of six Boolean entries named chatMessageEntry A to F. Each letter is a distinct
     * accessor, and chatMessageEntryB through F follow further down.
     */
    fun chatMessageEntryA(): SettingEntry<Boolean>
    fun allowNonDispatchUsersToEndDispatchCallEntry(): SettingEntry<Boolean>
    fun enableCarModeEntry(): SettingEntry<Boolean>
    fun enablePushEntry(): SettingEntry<Boolean>

    /**
     * Recents rows show image thumbnails; accounts may be removed from the device.
     */
    fun getShowThumbnails(): SettingEntry<Boolean>
    fun getAccountRemovalAllowed(): SettingEntry<Boolean>
    fun getWorkModeOption(): SettingEntry<Boolean>
    fun recordHighQualityBluetoothEntry(): SettingEntry<Boolean>
    fun geotrackingReduceAccuracyEntry(): SettingEntry<Boolean>
    fun voxEnabledEntry(): SettingEntry<Boolean>
    fun vibrateIncomingEntry(): SettingEntry<Boolean>
    fun audioPttUpOfflineEntry(): SettingEntry<Boolean>
    fun chatMessageEntryB(): SettingEntry<Boolean>
    fun saveCameraPhotosEntry(): SettingEntry<Boolean>
    fun disableExitMenuItemEntry(): SettingEntry<Boolean>
    fun serverHistoryEntry(): SettingEntry<Boolean>
    fun alwaysOnEntry(): SettingEntry<Boolean>
    fun audioIncomingMessageEntry(): SettingEntry<Boolean>
    fun incomingAlertMessageEntry(): SettingEntry<Boolean>
    fun incomingChatMessageVibrateEntry(): SettingEntry<Boolean>
    fun incomingChatMessageEntry(): SettingEntry<Boolean>
    fun enableNoiseSuppressionEntry(): SettingEntry<Boolean>
    fun adHocConversationsEntry(): SettingEntry<Boolean>
    fun allowCallAlertMessageEntry(): SettingEntry<Boolean>
    fun ainaPttSppEntry(): SettingEntry<Boolean>
    /**
     * A separate entry from useOnlyTcpEntry. Each has its own name and listeners, so a caller that
     * watches one hears nothing when the other changes.
     */
    fun useOnlyTcpWiFiEntry(): SettingEntry<Boolean>
    fun showOnIncomingEntry(): SettingEntry<Boolean>
    fun userWantsBluetoothEntry(): SettingEntry<Boolean>
    fun endShiftOnDeviceChargingEntry(): SettingEntry<Boolean>
    fun endShiftOnAppExitEntry(): SettingEntry<Boolean>
    fun profileImagesEnabledEntry(): SettingEntry<Boolean>
    fun autoConnectChannelsEntry(): SettingEntry<Boolean>
    fun requireNameToStartShiftEntry(): SettingEntry<Boolean>
    fun useOnlyTcpEntry(): SettingEntry<Boolean>
    fun audioConnectionRestoredEntry(): SettingEntry<Boolean>
    fun geotrackingKeepAliveOnlyEntry(): SettingEntry<Boolean>
    fun restrictCreateAccountsEntry(): SettingEntry<Boolean>
    fun allowMessagesPlaybackDuringPhoneCallEntry(): SettingEntry<Boolean>
    fun geotrackingEntry(): SettingEntry<Boolean>
    fun notifyAboutUnansweredMessagesEntry(): SettingEntry<Boolean>
    fun backgroundRemoteControlEntry(): SettingEntry<Boolean>
    fun disableLockScreenEntry(): SettingEntry<Boolean>
    fun enableContentReportingEntry(): SettingEntry<Boolean>
    fun channelUsersImagesEntry(): SettingEntry<Boolean>
    fun passwordsUpperAndLowerCaseLettersEntry(): SettingEntry<Boolean>
    fun groupContactsByPositionEntry(): SettingEntry<Boolean>
    fun disableContactMuteEntry(): SettingEntry<Boolean>
    fun enableNewConversationNotificationsEntry(): SettingEntry<Boolean>
    fun showOnIncomingDisplayOnEntry(): SettingEntry<Boolean>
    fun autoAvailableEntry(): SettingEntry<Boolean>
    fun notificationIncomingEntry(): SettingEntry<Boolean>
    fun restrictAddChannelsEntry(): SettingEntry<Boolean>
    fun disablePerUserVolumeEntry(): SettingEntry<Boolean>
    fun emergencyButtonRequireConfirmationEntry(): SettingEntry<Boolean>
    fun autostartEntry(): SettingEntry<Boolean>
    fun contactImagesEntry(): SettingEntry<Boolean>
    fun restrictContactRequestsEntry(): SettingEntry<Boolean>
    fun audioPttUpEntry(): SettingEntry<Boolean>
    fun useSystemCameraEntry(): SettingEntry<Boolean>
    fun setVoiceVolumeEntry(): SettingEntry<Boolean>
    fun vibrateCTSEntry(): SettingEntry<Boolean>
    fun disableAnalyticsEntry(): SettingEntry<Boolean>
    /**
     * Target of getLoginResponse's default body. Renaming or removing this breaks that default,
     * and overriding it changes what both names return.
     */
    fun booleanEntryAlias(): SettingEntry<Boolean>
    /** The night-mode entry under the name the plug-in dialog reads it by. */
    fun getLoginResponse(): SettingEntry<Boolean> = booleanEntryAlias()
    /**
     * Distinct from incomingAlertMessageEntry above. incomingAlertMessageEntryB is the third entry
     * of this family.
     */
    fun incomingAlertMessageEntryA(): SettingEntry<Boolean>
    fun chatMessageEntryC(): SettingEntry<Boolean>
    fun chatMessageEntryD(): SettingEntry<Boolean>
    fun chatMessageEntryE(): SettingEntry<Boolean>
    fun chatMessageEntryF(): SettingEntry<Boolean>
    fun incomingAlertMessageEntryB(): SettingEntry<Boolean>

    /**
     * Boolean entries the contact lists, history rows and menus read by these names.
     */
    fun getRecentsFlag(): SettingEntry<Boolean>

    /** The recents flag under the name the history's name resolution reads. */
    val recentCallsEnabled: SettingEntry<Boolean>
        get() = getRecentsFlag()
    /**
     * Like getRecentsFlag, these return entries rather than plain Booleans. A list or menu can
     * therefore register an Action on an entry and redraw when it changes.
     */
    fun getUsersFlag(): SettingEntry<Boolean>
    fun getChannelsFlag(): SettingEntry<Boolean>
    fun getStatusFlag(): SettingEntry<Boolean>
    fun getBadgeFlag(): SettingEntry<Boolean>
    fun getChannelInvitesEnabled(): SettingEntry<Boolean>
    fun getNotificationsEnabled(): SettingEntry<Boolean>
    fun getShowCounts(): SettingEntry<Boolean>
    /**
     * A report leaves the reported user or channel in place (set by the server config).
     */
    fun isReportOnly(): Boolean
    fun getNewContactsFlow(): SettingEntry<Boolean>
    /** The camera screen takes its pictures from preview frames (CameraController's simulated mode). */
    fun getCameraOpenSetting(): SettingEntry<Boolean>
    /**
     * Kept apart from historyDeletionDisabled, so a delete check may need to consult both entries.
     */
    fun getDeleteRestricted(): SettingEntry<Boolean>
    fun getChannelEditingEnabled(): SettingEntry<Boolean>
    fun getChannelDeletionEnabled(): SettingEntry<Boolean>
    /** The account's policy keeps the message history: nothing in it may be deleted. */
    fun historyDeletionDisabled(): SettingEntry<Boolean>
    /** The shift timeout (shiftTimeoutSecondsEntry) is sent with subscribe. */
    fun getShiftTimeoutEnabled(): SettingEntry<Boolean>
    fun getDisplayOption(): SettingEntry<Boolean>

    /**
     * Forty-five int entries.
     */
    fun offlineChannelImagesEntry(): SettingEntry<Int>
    fun maxVoiceMessageDurationEntry(): SettingEntry<Int>

    /**
     * The largest upload the server takes, in bytes.
     */
    fun getMaxUploadBytes(): Int
    /**
     * One of the offline* Int entries, alongside channel images and texts, user texts, voices and
     * alerts, and locations. Unlike getMaxUploadBytes, each of these is an entry that can be
     * observed.
     */
    fun offlineUserImagesEntry(): SettingEntry<Int>
    fun geotrackingReportIntervalEntry(): SettingEntry<Int>
    /**
     * Opus encoder numbers; opusFrameSizeEntry and opusBitrateEntry belong with these. The Boolean
     * encoder flags declared just below are read by the same codec factory.
     */
    fun opusFramesPerPacketEntry(): SettingEntry<Int>
    fun opusSampleRateEntry(): SettingEntry<Int>
    /** Encoder settings the codec factory reads: DTX, a fixed Opus sample rate, and adapting the rate on Bluetooth. */
    fun isDtxEnabled(): SettingEntry<Boolean>
    fun isFixedSampleRate(): SettingEntry<Boolean>
    fun isBluetoothAdaptive(): SettingEntry<Boolean>
    fun playbackAmplifierGainEntry(): SettingEntry<Int>
    fun opusFrameSizeEntry(): SettingEntry<Int>
    /**
     * rlkaIntervalWiFiEntry is a separate entry from this one. The same split holds for
     * snkaIntervalEntry and snkaIntervalWiFiEntry.
     */
    fun rlkaIntervalEntry(): SettingEntry<Int>
    fun jitterBufferSizeEntry(): SettingEntry<Int>
    fun offlineLocationsEntry(): SettingEntry<Int>
    fun newConversationVibrationEntry(): SettingEntry<Int>
    fun emergencyButtonHardwarePressDurationEntry(): SettingEntry<Int>
    fun autoIncreaseVolumeEntry(): SettingEntry<Int>
    fun snkaIntervalEntry(): SettingEntry<Int>
    fun maxChannelAlertRepeatsEntry(): SettingEntry<Int>
    fun snkaIntervalWiFiEntry(): SettingEntry<Int>
    fun opusBitrateEntry(): SettingEntry<Int>
    fun geotrackingMinBatteryLevelEntry(): SettingEntry<Int>
    fun offlineUserVoicesEntry(): SettingEntry<Int>
    /**
     * AMR counterparts to the Opus bitrate and frames-per-packet entries.
     */
    fun amrBitrateEntry(): SettingEntry<Int>
    fun legacyBtEntry(): SettingEntry<Int>
    fun amrFramesPerPacketEntry(): SettingEntry<Int>
    fun rlkaIntervalWiFiEntry(): SettingEntry<Int>
    fun hideOnInactivityEntry(): SettingEntry<Int>
    fun offlineChannelTextsEntry(): SettingEntry<Int>
    fun headsetModeEntry(): SettingEntry<Int>
    fun offlineUserTextsEntry(): SettingEntry<Int>
    fun callAlertRepeatIntervalEntry(): SettingEntry<Int>
    fun debugLevelEntry(): SettingEntry<Int>
    /**
     * The count that getShiftTimeoutEnabled decides whether to send.
     */
    fun shiftTimeoutSecondsEntry(): SettingEntry<Int>
    /**
     * The alert repeat entries come as count/interval pairs: this with
     * callAlertRepeatIntervalEntry, and maxChannelAlertRepeatsEntry with
     * channelAlertRepeatIntervalEntry.
     */
    fun maxAlertRepeatsEntry(): SettingEntry<Int>
    fun channelAlertRepeatIntervalEntry(): SettingEntry<Int>
    fun recordAmplifierGainEntry(): SettingEntry<Int>
    fun pttKeyEntry(): SettingEntry<Int>
    fun reselectDefaultContactEntry(): SettingEntry<Int>
    fun timeoutBetweenConversationsEntry(): SettingEntry<Int>
    fun bufferThresholdEntry(): SettingEntry<Int>
    fun passwordsMinLengthEntry(): SettingEntry<Int>
    fun offlineUserAlertsEntry(): SettingEntry<Int>
    /**
     * An Int entry, separate from the Boolean setVoiceVolumeEntry. alertsVolumeEntry below is a
     * separate volume entry as well.
     */
    fun voiceVolumeEntry(): SettingEntry<Int>
    fun alertsVolumeEntry(): SettingEntry<Int>
    fun clientListeningPortEntry(): SettingEntry<Int>
    /**
     * Two alias-named Int entries that have no default forwarding body, unlike getLoginResponse.
     */
    fun intEntryAAlias(): SettingEntry<Int>
    fun intEntryBAlias(): SettingEntry<Int>

    /**
     * From here on the entries are typed String?, so their value, defaultValue and serverValue may
     * each be null.
     */
    fun fileCtsEntry(): SettingEntry<String?>
    fun fileDispatchBroadcastAlertEntry(): SettingEntry<String?>
    fun emergencyButtonChannelNameEntry(): SettingEntry<String?>
    fun fileDispatchCallReceivedAlertEntry(): SettingEntry<String?>
    fun fileDefaultContactSelectedEntry(): SettingEntry<String?>
    fun systemNotificationsEntry(): SettingEntry<String?>
    fun fileEmergencyOutgoingCountdownStartEntry(): SettingEntry<String?>
    fun fileConnectionRestoredEntry(): SettingEntry<String?>
    fun fileErrorEntry(): SettingEntry<String?>
    fun fileDispatchCallEndedAlertEntry(): SettingEntry<String?>
    fun filePttUpEntry(): SettingEntry<String?>
    fun fileIncomingOverEntry(): SettingEntry<String?>
    fun fileDispatchCallPendingAlertEntry(): SettingEntry<String?>
    fun fileEmergencyIncomingEntry(): SettingEntry<String?>
    fun fileConnectionLostEntry(): SettingEntry<String?>
    fun fileEmergencyOutgoingCountdownMiddleEntry(): SettingEntry<String?>
    fun fileEmergencyOutgoingCountdownEndEntry(): SettingEntry<String?>
    fun hardwareKnobModeEntry(): SettingEntry<String?>
    fun gcmIdEntry(): SettingEntry<String?>
    fun filePttUpOfflineEntry(): SettingEntry<String?>
    fun fileUserTextMessageEntry(): SettingEntry<String?>
    fun fileChannelTextMessageEntry(): SettingEntry<String?>
    fun fileLocationEntry(): SettingEntry<String?>
    fun userWantsWearableEntry(): SettingEntry<String?>
    fun languageEntry(): SettingEntry<String?>
    fun activateIncomingEntry(): SettingEntry<String?>
    fun fileIncomingEntry(): SettingEntry<String?>
    fun fileNewConversationAlertEntry(): SettingEntry<String?>
    fun fileCallAlertEntry(): SettingEntry<String?>
    fun fileChannelAlertEntry(): SettingEntry<String?>
    fun fileDispatchCallAcceptedAlertEntry(): SettingEntry<String?>
    /**
     * Five String? entries named userTextEntry A to E, each addressed by its own accessor.
     */
    fun userTextEntryA(): SettingEntry<String?>
    fun userTextEntryB(): SettingEntry<String?>
    fun userTextEntryC(): SettingEntry<String?>
    fun userTextEntryD(): SettingEntry<String?>
    fun userTextEntryE(): SettingEntry<String?>
    /**
     * Declared apart from fileCallAlertEntry. Nothing in this interface makes the two return the
     * same entry.
     */
    fun fileCallAlertAlias(): SettingEntry<String?>
    /**
     * The only entry typed Any, so a caller must check or cast its value before use.
     */
    fun alwaysNeverSettingEntry(): SettingEntry<Any>

    // looks up a string setting by its key
    fun findStringSetting(key: String?): SettingEntry<String?>?

    fun store(): SettingsStore
    /**
     * Exposes the raw store as keys, each mapped to a MutableValue holder. The reader supplies the
     * type parameter when reading a holder.
     */
    fun values(): ValueMap
    fun describe(): String

    //get
    fun getBoolean(entryName: String): Boolean
    /**
     * Reads by name take no default and no SettingSource, unlike the SettingsStore methods of the
     * same names. The implementation picks both.
     */
    fun getInt(entryName: String): Int
    /**
     * Long values are reached only by name, since no SettingEntry<Long> accessor is declared here.
     */
    fun getLong(entryName: String): Long
    fun getString(entryName: String): String?
    fun getJsonArray(entryName: String): JSONArray?
    fun isSet(entryName: String): Boolean

    // runtime permissions, by the name that PermissionChecker maps them to
    fun isAllowed(permission: String): Boolean
    /**
     * A requested flag, kept per permission name and separate from isAllowed. setRequested writes
     * it.
     */
    fun isRequested(permission: String): Boolean
    fun setRequested(permission: String, requested: Boolean)

    //set
    fun putBoolean(key: String, value: Boolean)
    /**
     * Writes by key, mirroring the getters. putString and putJsonArray accept null.
     */
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun putString(key: String, value: String?)
    fun putJsonArray(key: String, value: JSONArray?)

    //remove
    fun remove(key: String)

    //json
    fun importJson(json: JSONObject)
    /**
     * Accepts null, unlike importJson, which requires a JSONObject.
     */
    fun mergeJson(json: JSONObject?)

    /**
     * Declared for Java callers, which must catch or pass on the checked JSONException.
     */
    @Throws(JSONException::class)
    fun exportJson(): JSONObject
}
