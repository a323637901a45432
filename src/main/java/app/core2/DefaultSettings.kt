/*
 * Supplies the built-in fallback value for each setting key through the ValueMap interface. All
 * entries live in one private map in the companion object, filled when that object is first
 * initialized, so every DefaultSettings instance reads the same data and the same value objects.
 * keys() hands out a fresh copy of the key set, and getValue() returns the stored object for an
 * exact key match or null when the key is absent. Values are of mixed kinds, including Boolean,
 * Int, String, a JSONArray and a few wrappers built from null, so a caller reading a key must
 * already know which kind it holds.
 */
package app.core2

import app.bluetooth.BleConnection
import app.chat.ContactListItem
import app.settings2.MutableValue
import app.settings2.ValueMap
import org.json.JSONArray

/**
 * Holds no fields of its own, and both methods only read the companion map, so creating several
 * instances adds no cost and they always report the same keys and objects. Nothing in this class
 * adds, removes or replaces map entries, so the set of keys stays fixed once the map is built.
 * Whatever code consumes the ValueMap interface can use this class as the last source to ask.
 */
class DefaultSettings : ValueMap {
    /**
     * Returns a snapshot rather than the live key view of the map. A caller that casts the result
     * back to a mutable set and edits it therefore cannot add or remove defaults. Each call builds
     * a new set, with cost growing with the number of entries, so a caller that loops over the
     * keys and calls getValue for each only needs to call this once.
     */
    override fun keys(): Iterable<String> {
        // A HashSet keeps no order, so iteration does not follow the order the entries are written
        // in the companion map, and two runs may list keys differently. Code that displays, diffs
        // or compares the key list has to sort it itself.
        val s: MutableSet<String> = HashSet()
        // addAll copies every key of the map. Map keys are already unique, so the set ends up with
        // exactly as many elements as the map has entries, and an empty map would give an empty
        // set, never null.
        s.addAll(defaults.keys)
        // The declared return type Iterable limits callers to iteration. They do not see the add
        // and remove methods of the MutableSet underneath without an explicit cast.
        return s
    }

    /**
     * Looks a key up by exact, case-sensitive match. The keys mix casings such as
     * "PresetupEnabled", "autoBusy" and "MaxAlertRepeats", so getValue("presetupEnabled") returns
     * null. A null result means only that the key is absent. Keys whose default was built from
     * null, such as "did", "masterApp" or "gcmId", still return a non-null wrapper object, so a
     * caller has to look inside the returned value to tell an unset default from a missing key.
     */
    override fun getValue(key: String): MutableValue? {
        // Returns the stored object itself, not a copy. Two calls for "alertsVolume" therefore
        // give the identical instance built from 50, and any state held inside that instance is
        // shared by every caller and every DefaultSettings object. The same holds for
        // "pttButtons", whose single JSONArray was created once together with the map and is
        // handed to everyone who asks for that key.
        return defaults[key]
    }

    /**
     * Built once, when the companion object is first initialized. Values produced by calls, such
     * as the "legacyBt" mode conversion, are computed a single time then and never refreshed.
     * "historyPlaybackSpeed" holds the saved ordinal of the normal speed.
     */
    companion object {
        /**
         * Declared as HashMap<String, MutableValue>, so every value, including each
         * ContactListItem, must be a MutableValue subtype or the file would not compile. hashMapOf
         * inserts pairs in the order written. If a key were listed twice, the later Pair would
         * silently replace the earlier one, so a new default needs a key not already present.
         * Numbers such as 230 for "snkaInterval" or -1 for "pttKey" are passed as Int literals.
         * Several sound keys share one path, for example "fileCallAlert" and "fileChannelAlert",
         * and stay separate entries that can be changed independently.
         */
        private val defaults: HashMap<String, MutableValue> = hashMapOf(
            Pair("enableNoiseSuppression", MutableValue(false)),
            Pair("playbackAutomaticGainEnabled", MutableValue(false)),
            Pair("recordingAutomaticGainEnabled", MutableValue(false)),
            Pair("PresetupEnabled", MutableValue(true)),
            Pair("AsynchronousEnabled", MutableValue(true)),
            Pair("autoBusy", MutableValue(true)),
            Pair("autoAvailable", MutableValue(true)),
            Pair("useOnlyTcpWiFi", MutableValue(false)),
            Pair("useOnlyTcp", MutableValue(false)),
            Pair("alwaysOn", MutableValue(true)),
            Pair("enableTls", MutableValue(true)),
            Pair("notificationIncoming", MutableValue(false)),
            Pair("systemNotifications", MutableValue("")),
            Pair("audioCTS", MutableValue(true)),
            Pair("audioPttUp", MutableValue(false)),
            Pair("audioPttUpOffline", MutableValue(true)),
            Pair("audioEmergencyOutgoingCountdown", MutableValue(true)),
            Pair("audioIncomingMessage", MutableValue(false)),
            Pair("audioIncomingOver", MutableValue(false)),
            Pair("audioCallAlert", MutableValue(true)),
            Pair("audioChannelAlert", MutableValue(true)),
            Pair("audioEmergencyIncoming", MutableValue(true)),
            Pair("newConversationAlertSound", MutableValue(true)),
            Pair("audioDefaultContactSelected", MutableValue(true)),
            Pair("audioConnectionLost", MutableValue(false)),
            Pair("audioConnectionRestored", MutableValue(false)),
            Pair("audioError", MutableValue(true)),
            Pair("autostart", MutableValue(true)),
            Pair("showOnIncoming", MutableValue(false)),
            Pair("showOnIncomingDisplayOn", MutableValue(false)),
            Pair("saveCameraPhotos", MutableValue(false)),
            Pair("useSystemCamera", MutableValue(false)),
            Pair("enablePush", MutableValue(true)),
            Pair("workMode", MutableValue(false)),
            Pair("startOnAudioPush", MutableValue(true)),
            Pair("setVoiceVolume", MutableValue(false)),
            Pair("backgroundRemoteControl", MutableValue(true)),
            Pair("disableAnalytics", MutableValue(false)),
            Pair("onDemandAudioMode", MutableValue(false)),
            Pair("pttScreenKeyToggle", MutableValue(false)),
            Pair("pttKeyToggle", MutableValue(false)),
            Pair("voxEnabled", MutableValue(false)),

            Pair("enableIPQoS", ContactListItem(false)),
            Pair("disablePerUserVolume", ContactListItem(false)),
            Pair("disableExitMenuItem", MutableValue(false)),
            Pair("disableContactMute", ContactListItem(false)),
            Pair("notifyAboutUnansweredMessages", ContactListItem(false)),
            Pair("offline", ContactListItem(false)),
            Pair("firstRun", ContactListItem(true)),
            Pair("alwaysShowContacts", ContactListItem(false)),
            Pair("autoConnectChannels", ContactListItem(true)),
            Pair("userWantsBluetooth", ContactListItem(false)),
            Pair("historyAutoAdvance", ContactListItem(true)),
            Pair("serverHistory", ContactListItem(false)),
            Pair("profileImagesEnabled", ContactListItem(false)),
            Pair("autoRunNoteDisplayed", ContactListItem(false)),
            Pair("batteryOptimizationShown", ContactListItem(false)),
            Pair("drawOverlaysShown", ContactListItem(false)),
            Pair("ignoreSonimPttButton", ContactListItem(false)),
            Pair("StatusLockdown", MutableValue(false)),
            Pair("sortChannelsByStatus", MutableValue(false)),
            Pair("recentsFlag", MutableValue(true)),
            Pair("usersFlag", MutableValue(true)),
            Pair("channelsFlag", MutableValue(true)),
            Pair("statusFlag", MutableValue(true)),
            Pair("badgeFlag", MutableValue(true)),
            Pair("channelInvitesEnabled", MutableValue(true)),
            Pair("notificationsEnabled", MutableValue(true)),
            Pair("reportOnly", MutableValue(false)),
            Pair("newContactsFlow", MutableValue(false)),
            Pair("channelEditingEnabled", MutableValue(true)),
            Pair("channelDeletionEnabled", MutableValue(true)),
            Pair("displayOption", MutableValue(false)),
            Pair("allowMessagesPlaybackDuringPhoneCall", ContactListItem(false)),
            Pair("geotracking", ContactListItem(false)),
            Pair("geotrackingRequirePower", ContactListItem(false)),
            Pair("geotrackingReduceAccuracy", ContactListItem(false)),
            Pair("geotrackingKeepAliveOnly", ContactListItem(false)),
            Pair("adHocConversations", ContactListItem(false)),
            Pair("forceComplexPasswords", ContactListItem(false)),
            Pair("passwordsNonAlphaNumeric", ContactListItem(false)),
            Pair("passwordsNumber", ContactListItem(false)),
            Pair("passwordsUpperAndLowerCaseLetters", ContactListItem(false)),

            Pair("incomingChatMessage", MutableValue(true)),
            Pair("incomingAlertMessage", MutableValue(true)),
            Pair("incomingChatMessageVibrate", MutableValue(true)),
            Pair("vibrateCTS", MutableValue(true)),
            Pair("vibrateIncoming", MutableValue(false)),

            Pair("audioLevelMeters", ContactListItem(true)),
            Pair("expandedNotification", ContactListItem(true)),
            Pair("recordHighQualityBluetooth", ContactListItem(true)),
            Pair("recordWorkaround", ContactListItem(false)),
            Pair("disableLockScreen", ContactListItem(true)),
            Pair("allowImageMessage", ContactListItem(true)),
            Pair("allowTextMessage", ContactListItem(true)),
            Pair("allowCallAlertMessage", ContactListItem(true)),
            Pair("enableSendLocation", ContactListItem(true)),

            Pair("restrictCreateAccounts", ContactListItem(false)),
            Pair("restrictContactRequests", ContactListItem(false)),
            Pair("restrictAddChannels", ContactListItem(false)),
            Pair("restrictAddContacts", ContactListItem(false)),
            Pair("contactImages", ContactListItem(true)),
            Pair("channelUsersImages", ContactListItem(true)),
            Pair("ProtectHistory", ContactListItem(false)),
            Pair("emergencyButtonRequireConfirmation", ContactListItem(false)),
            Pair("foregroundOnPtt", ContactListItem(true)),
            Pair("removeAccountOnExit", ContactListItem(false)),
            Pair("allowAccountRemoval", ContactListItem(true)),
            Pair("mdmMessageRestrictionActive", ContactListItem(false)),
            Pair("ainaPttSpp", MutableValue(true)),

            Pair("enableSharedDeviceAccounts", ContactListItem(false)),
            Pair("requirePhotoToStartShift", ContactListItem(false)),
            Pair("groupContactsByPosition", ContactListItem(false)),
            Pair("requireNameToStartShift", ContactListItem(true)),
            Pair("endShiftOnAppExit", ContactListItem(false)),
            Pair("endShiftOnDeviceCharging", ContactListItem(false)),

            Pair("enableNewConversationNotifications", MutableValue(true)),
            Pair("allowNonDispatchUsersToEndDispatchCall", MutableValue(false)),
            Pair("enableContentReporting", MutableValue(false)),

            Pair("language", MutableValue("")),
            Pair("activateIncoming", MutableValue("background")),
            Pair("did", ContactListItem(null)),
            Pair("masterApp", ContactListItem(null)),
            Pair("masterPackage", ContactListItem(null)),
            Pair("userWantsWearable", MutableValue("")),
            Pair("installDay", MutableValue("")),
            Pair("gcmId", ContactListItem(null)),

            // audio alerts
            Pair(
                "fileEmergencyIncoming",
                MutableValue("snd/emergency_incoming.wav")
            ),
            Pair(
                "fileEmergencyOutgoingCountdownStart",
                MutableValue("snd/emergency_outgoing_start.wav")
            ),
            Pair(
                "fileEmergencyOutgoingCountdownMiddle",
                MutableValue("snd/emergency_outgoing_middle.wav")
            ),
            Pair(
                "fileEmergencyOutgoingCountdownEnd",
                MutableValue("snd/emergency_outgoing_end.wav")
            ),
            Pair(
                "fileDispatchCallAcceptedAlert",
                MutableValue("snd/call_accepted.wav")
            ),
            Pair(
                "fileDispatchCallEndedAlert",
                MutableValue("snd/call_ended.wav")
            ),
            Pair(
                "fileDispatchCallReceivedAlert",
                MutableValue("snd/call_received.wav")
            ),
            Pair(
                "fileDispatchCallPendingAlert",
                MutableValue("snd/call_pending.wav")
            ),
            Pair(
                "fileDispatchBroadcastAlert",
                MutableValue("snd/channel_alert.wav")
            ),
            Pair("fileCTS", MutableValue("snd/outgoing.wav")),
            Pair("filePttUp", MutableValue("snd/pttup.wav")),
            Pair(
                "filePttUpOffline",
                MutableValue("snd/pttup_offline.wav")
            ),
            Pair("fileIncoming", MutableValue("snd/incoming.wav")),
            Pair("fileIncomingOver", MutableValue("snd/over.wav")),
            Pair(
                "fileIncomingBusy",
                MutableValue("snd/image.wav")
            ),
            Pair("fileCallAlert", MutableValue("snd/alert.wav")),
            Pair(
                "fileChannelAlert",
                MutableValue("snd/alert.wav")
            ),
            Pair(
                "fileUserTextMessage",
                MutableValue("snd/image.wav")
            ),
            Pair(
                "fileChannelTextMessage",
                MutableValue("snd/image.wav")
            ),
            Pair("fileImage", MutableValue("snd/image.wav")),
            Pair("fileLocation", MutableValue("snd/image.wav")),
            Pair("fileNewConversationAlert", MutableValue("snd/incoming.wav")),
            Pair(
                "fileAdhoc",
                MutableValue("snd/image.wav")
            ),
            Pair(
                "fileDefaultContactSelected",
                MutableValue("snd/default_contact_selected.wav")
            ),
            Pair(
                "fileConnectionLost",
                MutableValue("snd/connection_lost.wav")
            ),
            Pair(
                "fileConnectionRestored",
                MutableValue("snd/connection_found.wav")
            ),
            Pair(
                "fileError",
                MutableValue("snd/error.wav")
            ),

            Pair("newConversationVibration", MutableValue(2)),

            Pair("hardwareKnobMode", MutableValue("indexed")),
            Pair("PlaybackAmplifierGain", MutableValue(0)),
            Pair("legacyBt", MutableValue(BleConnection.Mode.toValue(BleConnection.Mode.AUTO))),
            Pair("snkaInterval", MutableValue(230)),
            Pair("snkaIntervalWiFi", MutableValue(230)),
            Pair("rlkaInterval", MutableValue(30)),
            Pair("rlkaIntervalWiFi", MutableValue(30)),
            Pair("alertsVolume", MutableValue(50)),
            Pair("RecordAmplifierGain", MutableValue(0)),
            Pair("historyRetention", MutableValue(-2)),
            Pair("historyVoiceSize", MutableValue(256)),
            Pair("historyImageSize", MutableValue(1000)),
            Pair("historyAlertSize", MutableValue(10000)),
            Pair("historyAdminSize", MutableValue(5000)),
            Pair("historyLocationSize", MutableValue(10000)),
            Pair("historyTextMessageSize", MutableValue(10000)),
            Pair("historyEmergencySize", MutableValue(1000)),
            Pair("theme", MutableValue(0)),
            Pair("fixed_orientation", MutableValue(-1)),
            Pair("fontBoost", MutableValue(0)),
            Pair("enableFavorites", MutableValue(true)),
            Pair("enableOverlays", MutableValue(false)),
            Pair("voiceVolume", MutableValue(100)),
            Pair("voxSensitivity", MutableValue(1)),
            Pair("voxActivationTime", MutableValue(100)),
            Pair("voxDectivationTime", MutableValue(100)),
            Pair("voxVoiceTailoring", MutableValue(2)),
            Pair("pttKey", MutableValue(-1)),
            Pair("headsetMode", MutableValue(-1)),
            Pair( "historyPlaybackSpeed", MutableValue(0)),
            Pair("MaxAlertRepeats", MutableValue(0)),
            Pair("callAlertRepeatInterval", MutableValue(60)),
            Pair("MaxChannelAlertRepeats", MutableValue(1)),
            Pair("channelAlertRepeatInterval", MutableValue(60)),
            Pair("clientListeningPort", MutableValue(0)),
            Pair("offlineUserImages", MutableValue(100)),
            Pair("offlineUserVoices", MutableValue(100)),
            Pair("offlineUserAlerts", MutableValue(100)),
            Pair("offlineUserTexts", MutableValue(100)),
            Pair("offlineChannelImages", MutableValue(0)),
            Pair("offlineChannelTexts", MutableValue(100)),
            Pair("offlineLocations", MutableValue(100)),

            Pair("jitterBufferSize", ContactListItem(800)),
            Pair("BufferThreshold", ContactListItem(96)),
            Pair("amrBitrate", ContactListItem(12200)),
            Pair("amrFramesPerPacket", MutableValue(10)),
            Pair("opusBitrate", MutableValue(-1)),
            Pair("opusFrameSize", MutableValue(60)),
            Pair("opusFramesPerPacket", MutableValue(0)),
            Pair("opusSampleRate", MutableValue(0)),
            Pair("HideOnInactivity", MutableValue(0)),
            Pair("geotrackingMinBatteryLevel", MutableValue(0)),
            Pair("geotrackingReportInterval", MutableValue(10)),
            Pair("debugLevel", MutableValue(0)),

            Pair("passwordsMinLength", ContactListItem(8)),
            Pair("maxVoiceMessageDuration", MutableValue(0)),
            Pair("reselectDefaultContact", ContactListItem(20000)),
            Pair("timeoutBetweenConversations", MutableValue(2)),
            Pair("shiftTimeoutSeconds", ContactListItem(1800)),

            Pair("autoIncreaseVolume", MutableValue(-1)),
            Pair("allowUsersToInviteCoworkers", ContactListItem(false)),
            Pair("enableCarMode", ContactListItem(false)),
            Pair("pttButtons", ContactListItem(JSONArray())),
        )
    }
}
