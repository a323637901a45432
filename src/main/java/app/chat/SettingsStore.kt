/*
 * Holds the app's settings as two JSON objects, a local one handed to init and a server one
 * replaced by mergeJson, and serves typed reads and writes over them. Reads with SettingSource.ANY
 * prefer a key the server object has, then fall back to the local object, then to a default. Every
 * put and remove call touches only the local object. Many factory methods wrap a single key in a
 * SettingEntry bound to this store. Writes notify the change listener, per-key observers and
 * global listeners after configLock is released. Local reads and writes throw until init has run.
 */
package app.chat

import android.Manifest
import android.annotation.SuppressLint
import app.core2.DefaultSettings
import app.core2.ImageUtils
import app.settings2.Action
import app.settings2.ConfigAccess
import app.settings2.SettingEntry
import app.settings2.SettingListener
import app.settings2.SettingSource
import app.settings2.ValueMap
import app.ui.AppGlobals
import app.ui.ProxyEndpoint
import app.util2.ListUtils
import app.util2.StringUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The three injected entries are attached to this store by init. booleanEntryAlias, intEntryAAlias
 * and intEntryBAlias return them as the same instances. importJson and exportJson read and write
 * them through their own value property rather than through the put and get methods.
 */
class SettingsStore(
    private val booleanEntry: SettingEntry<Boolean>,
    private val intEntryA: SettingEntry<Int>,
    private val intEntryB: SettingEntry<Int>
) : ConfigAccess, app.settings2.SettingsStore {

    /**
     * Local settings object, replaced by init and changed in place by every put, remove and
     * login-server update. It is read and written only under configLock. While it is null, local
     * reads and writes throw Exception("Empty config").
     */
    private var localConfig: JSONObject? = null
    /**
     * Set by init. Its onChannelRemoved hears of every local write that reached the store,
     * including ones whose value did not change and login-server updates. Its onChannelAdded hears
     * of every mergeJson call. Both calls are skipped while it is null.
     */
    private var changeListener: ChannelEventListener? = null
    /**
     * Server-supplied settings, replaced whole by mergeJson without taking a lock. Readers copy it
     * into a local sc once, so has() and the following opt call see the same object even if a
     * merge swaps it meanwhile. A key present here overrides the local value for ANY and SERVER
     * reads.
     */
    private var serverConfig: JSONObject? = null
    /**
     * Per-key defaults. The put methods and the one-argument getters cast the stored default to
     * the type they handle, falling back to zero, false or an empty value when the key has none.
     * The same table goes to every entry the factories build and is returned by values().
     */
    private val defaults = DefaultSettings()
    /**
     * Alternate login servers, guarded by configLock. init keeps them sorted by host and port and
     * mirrors them into the local "loginServers" key; setLoginServers stores whatever order it is
     * given.
     */
    private val loginServers = ArrayList<ProxyEndpoint>()
    /**
     * Maps each key name to its (entry, action) pairs. A list is created on the first addObserver
     * for a key and is never taken out of the map, so emptied lists stay and are still visited by
     * mergeJson.
     */
    private val observersByName = HashMap<String, MutableList<Pair<SettingEntry<*>, Action>>>()
    /**
     * Listeners told of every named local change, with the new, old and server value. mergeJson
     * does not call them, and neither do the nameless notifications from login-server updates.
     */
    private val globalObservers = HashSet<SettingListener>()
    /**
     * Guards localConfig and loginServers only. The observer collections use their own monitors,
     * and no notification is sent while this lock is held.
     */
    private val configLock = Any()

    /**
     * Runs each action in registration order on the calling thread. A null list, meaning no
     * observer was ever added for the key, does nothing. The list is iterated in place, so an
     * action must not add or remove observers for the same key from this thread while it runs.
     */
    private fun notifyEntryObservers(list: List<Pair<SettingEntry<*>, Action>>?) {
        if (list == null) return
        for (item in list) item.second.run()
    }

    /**
     * Delivers one change in a fixed order: the change listener first, then, only for a non-null
     * name, that key's observers, then every global listener. Writers pass a null name when
     * something was stored without the value changing, or when the login-server list changed.
     */
    private fun notifyChanged(name: String?, newValue: Any?, oldValue: Any?, serverValue: Any?) {
        val l = changeListener
        // Runs even for a null name, so the change listener hears of every write that reached the
        // store.
        l?.onChannelRemoved(this)
        if (name == null) return
        // Lock order is observersByName, then globalObservers; addListener and removeListener take
        // only the inner one. Callbacks run with both monitors held, so other threads that add or
        // remove observers or listeners wait until dispatch ends.
        synchronized(observersByName) {
            notifyEntryObservers(observersByName[name])
            synchronized(globalObservers) {
                for (obs in globalObservers) {
                    obs.onSettingChanged(name, newValue, oldValue, serverValue)
                }
            }
        }
    }

    /**
     * Serializes the servers with format(true) for the local "loginServers" key and is called only
     * with configLock held. It returns null for an empty list, and JSONObject.put with a null
     * value removes the key, so an empty list leaves no key behind.
     */
    private fun loginServersToJson(): JSONArray? {
        if (loginServers.isEmpty()) return null
        val arr = JSONArray()
        val count = loginServers.size
        for (i in 0 until count) {
            val server: ProxyEndpoint? = loginServers[i]
            if (server != null) {
                arr.put(server.format(true))
            }
        }
        return arr
    }

    /**
     * Looks at the server, then local, then default, with each step gated by source. For SERVER,
     * when the server lacks the key, the local branch is skipped and default is returned. LOCAL
     * never looks at the server.
     */
    override fun getJsonArray(name: String, default: JSONArray?, source: SettingSource): JSONArray? {
        if (source == SettingSource.ANY || source == SettingSource.SERVER) {
            val sc = serverConfig
            if (sc != null && sc.has(name)) {
                // A present key whose value is not an array yields null here, not default, and
                // does not fall through to the local object.
                return sc.optJSONArray(name)
            }
        }
        if (source == SettingSource.ANY || source == SettingSource.LOCAL) {
            synchronized(configLock) {
                // Reaching the local branch before init throws instead of returning default.
                val lc = localConfig ?: throw Exception("Empty config")
                if (lc.has(name)) return lc.optJSONArray(name)
            }
        }
        return default
    }

    /**
     * Each factory call builds a new entry object bound to this store, the key and the defaults.
     * Observer removal matches entries with equals, so a fresh entry matches a registered one only
     * if their equals says so.
     */
    override fun audioErrorEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "audioError", defaults)

    override fun allowInviteCoworkersEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "allowUsersToInviteCoworkers", defaults)

    override fun sharedDeviceAccountsEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "enableSharedDeviceAccounts", defaults)

    override fun audioConnectionLostEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "audioConnectionLost", defaults)

    /**
     * Applies a flat JSON object key by key through the typed writers, so each accepted key is
     * compared, stored and notified on its own. The three injected entries are matched by name
     * first and take the value only when its type fits. For example, {"x": 5} goes through putInt,
     * while {"x": 5000000000} parsed from text arrives as a Long and goes through putLong.
     */
    override fun importJson(payload: JSONObject) {
        val it = payload.keys()
        while (it.hasNext()) {
            val key = it.next()
            val value = payload.opt(key)
            // opt gives null only for a missing key. JSONObject.NULL passes this check but matches
            // no branch below, so it is dropped.
            if (value == null) continue
            if (key == booleanEntry.name) {
                if (value is Boolean) booleanEntry.value = value as Boolean
            } else if (key == intEntryA.name) {
                if (value is Int) intEntryA.value = value as Int
            } else if (key == intEntryB.name) {
                if (value is Int) intEntryB.value = value as Int
            } else {
                // Values of any other type, such as doubles or nested objects, are dropped without
                // notice.
                when (value) {
                    is String -> putString(key, value as String?)
                    is Int -> putInt(key, value as Int)
                    is Long -> putLong(key, value as Long)
                    is Boolean -> putBoolean(key, value as Boolean)
                    is JSONArray -> putJsonArray(key, value as JSONArray?)
                }
            }
        }
    }

    override fun offlineChannelImagesEntry(): SettingEntry<Int> = IntConfigEntry(this, "offlineChannelImages", defaults)

    override fun historyAutoAdvanceEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "historyAutoAdvance", defaults)

    override fun passwordsNumberEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "passwordsNumber", defaults)

    /**
     * Uses the same lookup order as getJsonArray.
     */
    override fun getLong(name: String, default: Long, source: SettingSource): Long {
        if (source == SettingSource.ANY || source == SettingSource.SERVER) {
            val sc = serverConfig
            if (sc != null && sc.has(name)) {
                // A server value that optLong cannot read as a number gives default, not the local
                // value.
                return sc.optLong(name, default)
            }
        }
        // Any source other than ANY or LOCAL ends here, so a SERVER read of a key the server lacks
        // returns default.
        if (source != SettingSource.ANY && source != SettingSource.LOCAL) return default
        return synchronized(configLock) {
            val lc = localConfig ?: throw Exception("Empty config")
            lc.optLong(name, default)
        }
    }

    override fun recordingAutomaticGainEnabledEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "recordingAutomaticGainEnabled", defaults)

    override fun fileCtsEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileCTS", defaults)

    override fun expandedNotificationEntry(): SettingEntry<Boolean> = ServerBooleanEntry(this, "expandedNotification", defaults)

    override fun maxVoiceMessageDurationEntry(): SettingEntry<Int> = IntConfigEntry(this, "maxVoiceMessageDuration", defaults)

    override fun enableTlsEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "enableTls", defaults)

    override fun offlineUserImagesEntry(): SettingEntry<Int> = IntConfigEntry(this, "offlineUserImages", defaults)

    override fun passwordsNonAlphaNumericEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "passwordsNonAlphaNumeric", defaults)

    override fun playbackAutomaticGainEnabledEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "playbackAutomaticGainEnabled", defaults)

    override fun audioIncomingOverEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "audioIncomingOver", defaults)

    override fun geotrackingRequirePowerEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "geotrackingRequirePower", defaults)

    override fun geotrackingReportIntervalEntry(): SettingEntry<Int> = IntConfigEntry(this, "geotrackingReportInterval", defaults)

    /**
     * Drops every pair whose entry equals the given one, whatever its action; the emptied list
     * stays in the map.
     */
    override fun removeObservers(entry: SettingEntry<*>) {
        synchronized(observersByName) {
            val list = observersByName[entry.name]
            if (list != null) {
                list.removeAll { it.first == entry }
            }
        }
    }

    override fun onDemandAudioModeEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "onDemandAudioMode", defaults)

    override fun opusFramesPerPacketEntry(): SettingEntry<Int> = IntConfigEntry(this, "opusFramesPerPacket", defaults)

    override fun requirePhotoToStartShiftEntry(): SettingEntry<Boolean> = ServerBooleanEntry(this, "requirePhotoToStartShift", defaults)

    override fun getInt(name: String, default: Int, source: SettingSource): Int {
        if (source == SettingSource.ANY || source == SettingSource.SERVER) {
            val sc = serverConfig
            if (sc != null && sc.has(name)) {
                // optInt truncates a fractional server number, so 2.7 reads as 2, and a
                // non-numeric value gives default with no local fallback.
                return sc.optInt(name, default)
            }
        }
        if (source != SettingSource.ANY && source != SettingSource.LOCAL) return default
        return synchronized(configLock) {
            val lc = localConfig ?: throw Exception("Empty config")
            lc.optInt(name, default)
        }
    }

    /**
     * Only the server config is checked, so a server value locks the setting; a key present only in
     * localConfig gives false.
     */
    override fun isSet(name: String): Boolean = serverConfig?.has(name) == true

    /**
     * Runtime permissions, under the manifest permission strings as keys: the server config may
     * turn a request off, and the local config remembers which were requested.
     */
    override fun isAllowed(permission: String): Boolean = getBoolean(permission, true, SettingSource.SERVER)

    /**
     * Local only and false when unset, so a permission counts as requested only after setRequested
     * has stored true for it.
     */
    override fun isRequested(permission: String): Boolean = getBoolean(permission, false, SettingSource.LOCAL)

    /**
     * Goes through putBoolean. The first store of false on an absent key writes it and reaches
     * only the change listener, while a real change also notifies observers and listeners.
     */
    override fun setRequested(permission: String, requested: Boolean) = putBoolean(permission, requested)

    /**
     * Checks the local object only, so a key set only by the server gives false here. Throws
     * before init.
     */
    override fun contains(name: String): Boolean = synchronized(configLock) {
        val lc = localConfig ?: throw Exception("Empty config")
        lc.has(name)
    }

    override fun enableIPQoSEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "enableIPQoS", defaults)

    override fun statusLockdownEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "StatusLockdown", defaults)

    override fun opusSampleRateEntry(): SettingEntry<Int> = IntConfigEntry(this, "opusSampleRate", defaults)
    override fun isDtxEnabled(): SettingEntry<Boolean> = BooleanConfigEntry(this, "dtx", defaults)
    override fun isFixedSampleRate(): SettingEntry<Boolean> = BooleanConfigEntry(this, "fixedSampleRate", defaults)
    override fun isBluetoothAdaptive(): SettingEntry<Boolean> = BooleanConfigEntry(this, "bluetoothAdaptive", defaults)

    override fun asynchronousEnabledEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "AsynchronousEnabled", defaults)

    override fun enableOverlaysEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "enableOverlays", defaults)

    override fun forceComplexPasswordsEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "forceComplexPasswords", defaults)

    override fun presetupEnabledEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "PresetupEnabled", defaults)

    override fun fileDispatchBroadcastAlertEntry(): SettingEntry<String?> = StringConfigEntry(this, "fileDispatchBroadcastAlert", defaults)

    override fun foregroundOnPttEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "foregroundOnPtt", defaults)

    override fun emergencyButtonChannelNameEntry(): SettingEntry<String?> = TextConfigEntry(this, "emergencyButtonChannelName", defaults)

    override fun fileDispatchCallReceivedAlertEntry(): SettingEntry<String?> = StringConfigEntry(this, "fileDispatchCallReceivedAlert", defaults)

    override fun recordWorkaroundEntry(): SettingEntry<Boolean> = ServerBooleanEntry(this, "recordWorkaround", defaults)

    override fun fileDefaultContactSelectedEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileDefaultContactSelected", defaults)

    override fun playbackAmplifierGainEntry(): SettingEntry<Int> = IntConfigEntry(this, "PlaybackAmplifierGain", defaults)

    override fun audioEmergencyOutgoingCountdownEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "audioEmergencyOutgoingCountdown", defaults)

    override fun allowTextMessageEntry(): SettingEntry<Boolean> = ServerBooleanEntry(this, "allowTextMessage", defaults)

    override fun enableSendLocationEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "enableSendLocation", defaults)

    override fun allowImageMessageEntry(): SettingEntry<Boolean> = ServerBooleanEntry(this, "allowImageMessage", defaults)

    override fun systemNotificationsEntry(): SettingEntry<String?> = TextConfigEntry(this, "systemNotifications", defaults)

    override fun autoBusyEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "autoBusy", defaults)

    /**
     * Stores a local long and notifies observers only when the stored value moves. The old value
     * is the stored one, or the key's default when absent. With default 0 and an absent key,
     * putLong(k, 0) writes 0 but only the change listener hears. putLong(k, 5) writes and notifies
     * k's observers and listeners with old 0. Repeating putLong(k, 5) returns at once.
     */
    override fun putLong(name: String, value: Long) {
        var oldValue: Long = 0
        var effectiveName: String? = null
        synchronized(configLock) {
            val lc = localConfig ?: throw Exception("Empty config")
            val defaultEntry = defaults.getValue(name)
            // The default registered for name must be a Long or null, since it is cast to Long?
            // here.
            val defaultLong = if (defaultEntry != null) defaultEntry.getValue<Any>() as Long? else null
            val default: Long = defaultLong ?: 0
            oldValue = lc.optLong(name, default)
            val same = oldValue == value
            // Only an existing key with an equal value is skipped. An absent key is always
            // written, even when the value matches the default, so contains reports it afterwards.
            if (lc.has(name) && same) return
            try {
                lc.put(name, value)
            } catch (ex: JSONException) {
                // A put that JSONObject rejects leaves the store unchanged and notifies nobody.
                return
            }
            // effectiveName stays null when the value equals the old one, which turns the later
            // notification into a change-listener-only one.
            if (!same) effectiveName = name
        }
        val sc = serverConfig
        // Runs after configLock is released; the server value is optLong's reading, which is 0
        // when the server lacks the key.
        notifyChanged(effectiveName, value, oldValue, sc?.optLong(name))
    }

    override fun sortChannelsByStatusEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "sortChannelsByStatus", defaults)
    override fun getRecentsFlag(): SettingEntry<Boolean> = BooleanConfigEntry(this, "recentsFlag", defaults)
    override fun getUsersFlag(): SettingEntry<Boolean> = BooleanConfigEntry(this, "usersFlag", defaults)
    override fun getChannelsFlag(): SettingEntry<Boolean> = BooleanConfigEntry(this, "channelsFlag", defaults)
    override fun getStatusFlag(): SettingEntry<Boolean> = BooleanConfigEntry(this, "statusFlag", defaults)
    override fun getBadgeFlag(): SettingEntry<Boolean> = BooleanConfigEntry(this, "badgeFlag", defaults)
    override fun getChannelInvitesEnabled(): SettingEntry<Boolean> = BooleanConfigEntry(this, "channelInvitesEnabled", defaults)
    override fun getNotificationsEnabled(): SettingEntry<Boolean> = BooleanConfigEntry(this, "notificationsEnabled", defaults)
    // Contact request counts show while contact requests are allowed.
    override fun getShowCounts(): SettingEntry<Boolean> = restrictContactRequestsEntry()
    override fun getShowThumbnails(): SettingEntry<Boolean> = BooleanConfigEntry(this, "showThumbnails", defaults)
    /**
     * Builds a throwaway entry on each call and reads its current value.
     */
    override fun isReportOnly(): Boolean = BooleanConfigEntry(this, "reportOnly", defaults).value
    override fun getNewContactsFlow(): SettingEntry<Boolean> = BooleanConfigEntry(this, "newContactsFlow", defaults)
    // Pictures from preview frames instead of the camera's capture; off unless set.
    override fun getCameraOpenSetting(): SettingEntry<Boolean> = BooleanConfigEntry(this, "cameraPreviewCapture", defaults)
    // Gallery images can't be deleted; off unless set.
    override fun getDeleteRestricted(): SettingEntry<Boolean> = BooleanConfigEntry(this, "deleteRestricted", defaults)
    override fun getChannelEditingEnabled(): SettingEntry<Boolean> = BooleanConfigEntry(this, "channelEditingEnabled", defaults)
    override fun getChannelDeletionEnabled(): SettingEntry<Boolean> = BooleanConfigEntry(this, "channelDeletionEnabled", defaults)
    override fun historyDeletionDisabled(): SettingEntry<Boolean> = ServerBooleanEntry(this, "ProtectHistory", defaults)
    override fun getShiftTimeoutEnabled(): SettingEntry<Boolean> = BooleanConfigEntry(this, "shiftTimeoutEnabled", defaults)
    override fun getDisplayOption(): SettingEntry<Boolean> = BooleanConfigEntry(this, "displayOption", defaults)

    override fun enableFavoritesEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "enableFavorites", defaults)

    override fun fileEmergencyOutgoingCountdownStartEntry(): SettingEntry<String?> = StringConfigEntry(this, "fileEmergencyOutgoingCountdownStart", defaults)

    override fun fileConnectionRestoredEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileConnectionRestored", defaults)

    override fun opusFrameSizeEntry(): SettingEntry<Int> = IntConfigEntry(this, "opusFrameSize", defaults)

    override fun audioLevelMetersEntry(): SettingEntry<Boolean> = ServerBooleanEntry(this, "audioLevelMeters", defaults)

    override fun newConversationAlertSoundEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "newConversationAlertSound", defaults)

    override fun audioCtsEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "audioCTS", defaults)

    override fun audioEmergencyIncomingEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "audioEmergencyIncoming", defaults)

    override fun restrictAddContactsEntry(): SettingEntry<Boolean> = InvertedBooleanEntry(ServerBooleanEntry(this, "restrictAddContacts", defaults))

    override fun audioDefaultContactSelectedEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "audioDefaultContactSelected", defaults)

    /**
     * Any non-null key gets an entry, whether or not the store or the defaults know it; only null
     * yields null.
     */
    override fun findStringSetting(name: String?): SettingEntry<String?>? {
        if (name == null) return null
        return TextConfigEntry(this, name, defaults)
    }

    override fun startOnAudioPushEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "startOnAudioPush", defaults)

    override fun chatMessageEntryA(): SettingEntry<Boolean> = incomingChatMessageEntry()

    override fun allowNonDispatchUsersToEndDispatchCallEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "allowNonDispatchUsersToEndDispatchCall", defaults)

    override fun enableCarModeEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "enableCarMode", defaults)

    override fun removeListener(listener: SettingListener) {
        synchronized(globalObservers) {
            globalObservers.remove(listener)
        }
    }

    override fun rlkaIntervalEntry(): SettingEntry<Int> = IntConfigEntry(this, "rlkaInterval", defaults)

    /**
     * Removes only pairs that match both entry and action, so one registration can go while others
     * for the same entry stay. Duplicate copies of the pair are all removed.
     */
    override fun removeObserver(entry: SettingEntry<*>, action: Action) {
        synchronized(observersByName) {
            val list = observersByName[entry.name]
            if (list != null) {
                list.removeAll { it.first == entry && it.second == action }
            }
        }
    }

    override fun jitterBufferSizeEntry(): SettingEntry<Int> = IntConfigEntry(this, "jitterBufferSize", defaults)

    override fun offlineLocationsEntry(): SettingEntry<Int> = IntConfigEntry(this, "offlineLocations", defaults)

    override fun enablePushEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "enablePush", defaults)

    /**
     * The work (rather than consumer) variant of the app content, such as the upsell pages.
     */
    override fun getWorkModeOption(): SettingEntry<Boolean> = BooleanConfigEntry(this, "workMode", defaults)

    override fun getAccountRemovalAllowed(): SettingEntry<Boolean> = ServerBooleanEntry(this, "allowAccountRemoval", defaults)

    override fun fileErrorEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileError", defaults)

    override fun newConversationVibrationEntry(): SettingEntry<Int> = IntConfigEntry(this, "newConversationVibration", defaults)

    override fun recordHighQualityBluetoothEntry(): SettingEntry<Boolean> = ServerBooleanEntry(this, "recordHighQualityBluetooth", defaults)

    override fun emergencyButtonHardwarePressDurationEntry(): SettingEntry<Int> = IntConfigEntry(this, "emergencyButtonHardwarePressDuration", defaults)

    override fun geotrackingReduceAccuracyEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "geotrackingReduceAccuracy", defaults)

    override fun voxEnabledEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "voxEnabled", defaults)

    override fun vibrateIncomingEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "vibrateIncoming", defaults)

    /**
     * The set holds each listener once by equals, so adding it twice still gives one call per
     * change, and one removeListener undoes it.
     */
    override fun addListener(listener: SettingListener) {
        synchronized(globalObservers) {
            globalObservers.add(listener)
        }
    }

    override fun fileDispatchCallEndedAlertEntry(): SettingEntry<String?> = StringConfigEntry(this, "fileDispatchCallEndedAlert", defaults)

    override fun audioPttUpOfflineEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "audioPttUpOffline", defaults)

    override fun chatMessageEntryB(): SettingEntry<Boolean> = incomingChatMessageEntry()

    override fun filePttUpEntry(): SettingEntry<String?> = TextConfigEntry(this, "filePttUp", defaults)

    override fun autoIncreaseVolumeEntry(): SettingEntry<Int> = IntConfigEntry(this, "autoIncreaseVolume", defaults)

    override fun snkaIntervalEntry(): SettingEntry<Int> = IntConfigEntry(this, "snkaInterval", defaults)

    override fun maxChannelAlertRepeatsEntry(): SettingEntry<Int> = IntConfigEntry(this, "MaxChannelAlertRepeats", defaults)

    /**
     * Null or empty clears the local key through remove, notifying only if the key existed; any
     * other text is stored through putString.
     */
    override fun setBackupServer(server: String?) {
        if (server == null || server.isEmpty()) {
            remove("backupLoginServer")
        } else {
            putString("backupLoginServer", server)
        }
    }

    /**
     * There is no duplicate check: registering the same entry and action twice runs the action
     * twice per change.
     */
    override fun addObserver(entry: SettingEntry<*>, action: Action) {
        synchronized(observersByName) {
            var list = observersByName[entry.name]
            if (list == null) {
                list = ArrayList()
                observersByName[entry.name] = list
            }
            list.add(Pair(entry, action))
        }
    }

    /**
     * Follows the same compare-then-write rule as putLong, with the default cast to Int?. With a
     * default of 3 and no stored key, putInt(k, 3) is written and reaches only the change
     * listener, while putInt(k, 4) notifies with old 3.
     */
    override fun putInt(name: String, value: Int) {
        var oldValue = 0
        var effective: String? = null
        synchronized(configLock) {
            val lc = localConfig ?: throw Exception("Empty config")
            val defaultEntry = defaults.getValue(name)
            val defaultInt = if (defaultEntry != null) defaultEntry.getValue<Any>() as Int? else null
            val default = defaultInt ?: 0
            oldValue = lc.optInt(name, default)
            val same = oldValue == value
            if (lc.has(name) && same) return
            try {
                lc.put(name, value)
            } catch (ex: JSONException) {
                return
            }
            if (!same) effective = name
        }
        val sc = serverConfig
        notifyChanged(effective, (value as Int), (oldValue as Int), sc?.optInt(name))
    }

    override fun saveCameraPhotosEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "saveCameraPhotos", defaults)

    override fun fileIncomingOverEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileIncomingOver", defaults)

    /**
     * Same lookup order as getLong, with optString turning any present value into text. A null
     * default reaches optString as "", so ANY and LOCAL reads never return null. Only a SERVER
     * read of a key the server lacks hands back the raw default.
     */
    override fun getString(name: String, default: String?, source: SettingSource): String? {
        if (source == SettingSource.ANY || source == SettingSource.SERVER) {
            val sc = serverConfig
            if (sc != null && sc.has(name)) {
                return sc.optString(name, default ?: "")
            }
        }
        if (source != SettingSource.ANY && source != SettingSource.LOCAL) return default
        return synchronized(configLock) {
            val lc = localConfig ?: throw Exception("Empty config")
            lc.optString(name, default ?: "")
        }
    }

    override fun disableExitMenuItemEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "disableExitMenuItem", defaults)

    override fun snkaIntervalWiFiEntry(): SettingEntry<Int> = IntConfigEntry(this, "snkaIntervalWiFi", defaults)

    override fun serverHistoryEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "serverHistory", defaults)

    override fun opusBitrateEntry(): SettingEntry<Int> = IntConfigEntry(this, "opusBitrate", defaults)

    override fun fileDispatchCallPendingAlertEntry(): SettingEntry<String?> = StringConfigEntry(this, "fileDispatchCallPendingAlert", defaults)

    override fun geotrackingMinBatteryLevelEntry(): SettingEntry<Int> = IntConfigEntry(this, "geotrackingMinBatteryLevel", defaults)

    override fun offlineUserVoicesEntry(): SettingEntry<Int> = IntConfigEntry(this, "offlineUserVoices", defaults)

    override fun fileEmergencyIncomingEntry(): SettingEntry<String?> = StringConfigEntry(this, "fileEmergencyIncoming", defaults)

    override fun alwaysOnEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "alwaysOn", defaults)

    override fun fileConnectionLostEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileConnectionLost", defaults)

    override fun audioIncomingMessageEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "audioIncomingMessage", defaults)

    override fun incomingAlertMessageEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "incomingAlertMessage", defaults)

    override fun incomingChatMessageVibrateEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "incomingChatMessageVibrate", defaults)

    override fun incomingChatMessageEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "incomingChatMessage", defaults)

    override fun enableNoiseSuppressionEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "enableNoiseSuppression", defaults)

    /**
     * Deletes a local key and reports the old value, a null new value and the server's raw value.
     * Removing an absent key changes nothing and notifies nobody.
     */
    override fun remove(name: String) {
        val oldValue = synchronized(configLock) {
            val lc = localConfig ?: throw Exception("Empty config")
            lc.remove(name) ?: return
        }
        val sc = serverConfig
        notifyChanged(name, null, oldValue, sc?.opt(name))
    }

    override fun amrBitrateEntry(): SettingEntry<Int> = IntConfigEntry(this, "amrBitrate", defaults)

    override fun fileEmergencyOutgoingCountdownMiddleEntry(): SettingEntry<String?> = StringConfigEntry(this, "fileEmergencyOutgoingCountdownMiddle", defaults)

    override fun adHocConversationsEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "adHocConversations", defaults)

    override fun allowCallAlertMessageEntry(): SettingEntry<Boolean> = ServerBooleanEntry(this, "allowCallAlertMessage", defaults)

    override fun legacyBtEntry(): SettingEntry<Int> = IntConfigEntry(this, "legacyBt", defaults)

    override fun fileEmergencyOutgoingCountdownEndEntry(): SettingEntry<String?> = StringConfigEntry(this, "fileEmergencyOutgoingCountdownEnd", defaults)

    override fun ainaPttSppEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "ainaPttSpp", defaults)

    override fun amrFramesPerPacketEntry(): SettingEntry<Int> = IntConfigEntry(this, "amrFramesPerPacket", defaults)

    override fun hardwareKnobModeEntry(): SettingEntry<String?> = TextConfigEntry(this, "hardwareKnobMode", defaults)

    override fun useOnlyTcpWiFiEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "useOnlyTcpWiFi", defaults)

    override fun gcmIdEntry(): SettingEntry<String?> = TextConfigEntry(this, "gcmId", defaults)

    /**
     * Returns the text of the local object, or "null" before init. It is taken under configLock,
     * so it never sees a write halfway through.
     */
    override fun describe(): String = synchronized(configLock) {
        localConfig.toString()
    }

    override fun showOnIncomingEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "showOnIncoming", defaults)

    override fun rlkaIntervalWiFiEntry(): SettingEntry<Int> = IntConfigEntry(this, "rlkaIntervalWiFi", defaults)

    override fun filePttUpOfflineEntry(): SettingEntry<String?> = TextConfigEntry(this, "filePttUpOffline", defaults)

    override fun userWantsBluetoothEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "userWantsBluetooth", defaults)

    override fun fileUserTextMessageEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileUserTextMessage", defaults)

    override fun fileChannelTextMessageEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileChannelTextMessage", defaults)

    override fun fileLocationEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileLocation", defaults)

    override fun endShiftOnDeviceChargingEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "endShiftOnDeviceCharging", defaults)

    override fun endShiftOnAppExitEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "endShiftOnAppExit", defaults)

    override fun profileImagesEnabledEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "profileImagesEnabled", defaults)

    override fun autoConnectChannelsEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "autoConnectChannels", defaults)

    override fun requireNameToStartShiftEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "requireNameToStartShift", defaults)

    /**
     * Binds the store to a local settings object and a listener. The object is kept by reference,
     * so later puts also change the caller's JSONObject. The "loginServers" array is then
     * reconciled with the in-memory list.
     */
    fun init(config: JSONObject, listener: ChannelEventListener) {
        changeListener = listener
        synchronized(configLock) {
            localConfig = config
        }
        booleanEntry.attach(this)
        intEntryA.attach(this)
        intEntryB.attach(this)

        // Only entries with a host are kept as alternate login servers
        val loginServersJson = config.optJSONArray("loginServers")
        // Stays null when the array is absent or no entry has a host; that case is handled like an
        // empty list below.
        var newServers: MutableList<ProxyEndpoint>? = null
        if (loginServersJson != null) {
            val count = loginServersJson.length()
            for (i in 0 until count) {
                val res = loginServersJson.optString(i)
                val server = ProxyEndpoint(res, false)
                if (server.hasHost()) {
                    if (newServers == null) newServers = ArrayList()
                    newServers.add(server)
                }
            }
        }
        synchronized(configLock) {
            // Sorts the current list with the same comparator used on the new one, so
            // sameEndpoints compares two lists in one order.
            loginServers.sortWith(ProxyEndpoint.hostPortComparator)
        }
        if (newServers != null) {
            AppGlobals.logSink.info("(SETTINGS) Loaded " + newServers.size + " alternate login servers")
        }
        var changed: Boolean
        synchronized(configLock) {
            // If nothing usable was parsed, a previously loaded list is cleared and the key is
            // dropped. When the list was already empty, changed stays false, and a "loginServers"
            // array holding only host-less entries stays in the local object.
            if (newServers == null) {
                changed = !loginServers.isEmpty()
                if (changed) {
                    loginServers.clear()
                    val lc = localConfig
                    if (lc != null) {
                        lc.remove("loginServers")
                    }
                }
            } else {
                newServers.sortWith(ProxyEndpoint.hostPortComparator)
                // The list and the key are replaced only when sameEndpoints reports the two sorted
                // lists as different.
                changed = !ProxyEndpoint.sameEndpoints(newServers, loginServers)
                if (changed) {
                    loginServers.clear()
                    loginServers.addAll(newServers)
                    try {
                        val lc = localConfig
                        if (lc != null) {
                            // The key is rewritten from the kept servers in format(true) form, so
                            // host-less entries and the original order no longer appear in the
                            // local object.
                            lc.put("loginServers", loginServersToJson())
                        }
                    } catch (ex: JSONException) {
                    }
                }
            }
        }
        if (changed) {
            // Reaches only the change listener, since the name is null.
            notifyChanged(null, null, null, null)
        }
    }

    override fun hideOnInactivityEntry(): SettingEntry<Int> = IntConfigEntry(this, "HideOnInactivity", defaults)

    override fun offlineChannelTextsEntry(): SettingEntry<Int> = IntConfigEntry(this, "offlineChannelTexts", defaults)

    override fun headsetModeEntry(): SettingEntry<Int> = IntConfigEntry(this, "headsetMode", defaults)

    /**
     * Follows the same compare-then-write rule as putLong, with false as the fallback default. On
     * an absent key with no default, putBoolean(k, false) writes and reaches only the change
     * listener, while putBoolean(k, true) notifies with old false.
     */
    override fun putBoolean(name: String, value: Boolean) {
        var oldValue = false
        var effective: String? = null
        synchronized(configLock) {
            val lc = localConfig ?: throw Exception("Empty config")
            val defaultEntry = defaults.getValue(name)
            val defaultBool = if (defaultEntry != null) defaultEntry.getValue<Any>() as Boolean? else null
            val default = defaultBool ?: false
            oldValue = lc.optBoolean(name, default)
            val same = oldValue == value
            if (lc.has(name) && same) return
            try {
                lc.put(name, value)
            } catch (ex: JSONException) {
                return
            }
            if (!same) effective = name
        }
        val sc = serverConfig
        notifyChanged(effective, (value as Boolean?), (oldValue as Boolean?), sc?.optBoolean(name))
    }

    override fun useOnlyTcpEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "useOnlyTcp", defaults)

    override fun audioConnectionRestoredEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "audioConnectionRestored", defaults)

    /**
     * Replaces the server settings and runs the actions of each observed key whose server value
     * appeared, vanished or changed; global listeners are not called. Passing null drops all
     * server overrides, and every observed key the old object held then counts as changed.
     */
    override fun mergeJson(newConfig: JSONObject?) {
        val old = serverConfig
        serverConfig = newConfig
        // The change listener hears of every merge, before observers run and whether or not any
        // value changed.
        changeListener?.onChannelAdded(this)
        synchronized(observersByName) {
            // Only entries whose server-side presence or value changed are notified
            for (name in observersByName.keys) {
                // Presence is compared first, and only when both sides agree are the values
                // compared with equals. For old {"a":1}, a new {"a":1} skips a, while a new
                // {"a":2} or {} runs a's actions. A key absent from both is skipped.
                if (newConfig?.has(name) == old?.has(name)) {
                    val newValue = newConfig?.opt(name)
                    val oldValue = old?.opt(name)
                    if (newValue == oldValue) continue
                }
                notifyEntryObservers(observersByName[name])
            }
        }
    }

    override fun offlineUserTextsEntry(): SettingEntry<Int> = IntConfigEntry(this, "offlineUserTexts", defaults)

    override fun geotrackingKeepAliveOnlyEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "geotrackingKeepAliveOnly", defaults)

    override fun userWantsWearableEntry(): SettingEntry<String?> = TextConfigEntry(this, "userWantsWearable", defaults)

    override fun restrictCreateAccountsEntry(): SettingEntry<Boolean> = InvertedBooleanEntry(ServerBooleanEntry(this, "restrictCreateAccounts", defaults))

    override fun allowMessagesPlaybackDuringPhoneCallEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "allowMessagesPlaybackDuringPhoneCall", defaults)

    override fun geotrackingEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "geotracking", defaults)

    override fun callAlertRepeatIntervalEntry(): SettingEntry<Int> = IntConfigEntry(this, "callAlertRepeatInterval", defaults)

    override fun notifyAboutUnansweredMessagesEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "notifyAboutUnansweredMessages", defaults)

    override fun backgroundRemoteControlEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "backgroundRemoteControl", defaults)

    override fun debugLevelEntry(): SettingEntry<Int> = IntConfigEntry(this, "debugLevel", defaults)

    /**
     * A server value wins when present, then the local value, then the fixed fallback of 327680.
     */
    override fun getMaxUploadBytes(): Int = getInt("maxUploadBytes", 327680, SettingSource.ANY)

    /**
     * Local only: unlike the three-argument form with ANY, the one-argument getters never see
     * server overrides. The key's default is cast to Int? and falls back to 0.
     */
    override fun getInt(name: String): Int {
        val defaultEntry = defaults.getValue(name)
        val default = if (defaultEntry != null) defaultEntry.getValue<Any>() as Int? else null
        return getInt(name, default ?: 0, SettingSource.LOCAL)
    }

    override fun disableLockScreenEntry(): SettingEntry<Boolean> = ServerBooleanEntry(this, "disableLockScreen", defaults)

    override fun enableContentReportingEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "enableContentReporting", defaults)

    override fun languageEntry(): SettingEntry<String?> = TextConfigEntry(this, "language", defaults)

    // Device-specific, transient and private values are left out of the export
    @SuppressLint("InlinedApi")
    @Throws(JSONException::class)
    override fun exportJson(): JSONObject {
        // Copies by serializing and reparsing under the lock, so the removals below leave the live
        // object intact; before init the copy starts empty.
        val json = synchronized(configLock) {
            val lc = localConfig
            JSONObject(lc?.toString() ?: "{}")
        }
        // The injected entries' current values overwrite whatever the local object holds under
        // their names; importJson routes these names back to the entries.
        json.put(booleanEntry.name, booleanEntry.value)
        json.put(intEntryA.name, intEntryA.value)
        json.put(intEntryB.name, intEntryB.value)
        json.remove("pttButtons")
        json.remove("fileCTS")
        json.remove("filePttUp")
        json.remove("filePttUpOffline")
        json.remove("fileEmergencyOutgoingCountdownStart")
        json.remove("fileEmergencyOutgoingCountdownMiddle")
        json.remove("fileEmergencyOutgoingCountdownEnd")
        json.remove("fileDispatchCallEndedAlert")
        json.remove("fileDispatchBroadcastAlert")
        json.remove("fileDispatchCallAcceptedAlert")
        json.remove("fileDispatchCallReceivedAlert")
        json.remove("fileDispatchCallPendingAlert")
        json.remove("fileEmergencyIncoming")
        json.remove("fileIncomingOver")
        json.remove("fileCallAlert")
        json.remove("fileIncoming")
        json.remove("fileChannelAlert")
        json.remove("fileNewConversationAlert")
        json.remove("fileError")
        json.remove("fileImage")
        json.remove("fileLocation")
        json.remove("fileUserTextMessage")
        json.remove("fileChannelTextMessage")
        json.remove("fileDefaultContactSelected")
        json.remove("fileAdhoc")
        json.remove("fileConnectionLost")
        json.remove("fileConnectionRestored")
        json.remove("username")
        json.remove("networkUrl")
        json.remove("offline")
        json.remove("alwaysShowContacts")
        json.remove("dataExported")
        json.remove("loginServers")
        json.remove("backupLoginServer")
        json.remove("firstRun")
        json.remove("gcmId")
        json.remove("installDay")
        json.remove("startTrackVoiceMessagesTime")
        json.remove("hasDeepLinkBeenChecked")
        json.remove("lastProfilesGetVersion")
        json.remove("timeBeforeFirstReceivedMessage")
        json.remove("timeBeforeFirstSentMessage")
        json.remove("consumerUpsellContentLoadTime")
        json.remove("shiftStartDeviceUpTime")
        json.remove("mdmMessageRestrictionActive")
        json.remove("mdmMessageRestrictionReason")
        json.remove("mdmNetwork")
        // These are the keys setRequested stores under manifest permission strings; removing them
        // keeps requested flags out of the export.
        json.remove(Manifest.permission.CAMERA)
        json.remove(Manifest.permission.RECORD_AUDIO)
        json.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        json.remove(Manifest.permission.READ_PHONE_STATE)
        json.remove(Manifest.permission.READ_PHONE_NUMBERS)
        json.remove(Manifest.permission.READ_CONTACTS)
        json.remove(Manifest.permission.GET_ACCOUNTS)
        json.remove(Manifest.permission.ACCESS_COARSE_LOCATION)
        json.remove(Manifest.permission.ACCESS_FINE_LOCATION)
        json.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        return json
    }

    override fun shiftTimeoutSecondsEntry(): SettingEntry<Int> = IntConfigEntry(this, "shiftTimeoutSeconds", defaults)

    override fun maxAlertRepeatsEntry(): SettingEntry<Int> = IntConfigEntry(this, "MaxAlertRepeats", defaults)

    override fun channelAlertRepeatIntervalEntry(): SettingEntry<Int> = IntConfigEntry(this, "channelAlertRepeatInterval", defaults)

    /**
     * Returns a copy taken under configLock, or null rather than an empty array when there are no
     * servers.
     */
    override fun getLoginServers(): Array<ProxyEndpoint>? {
        synchronized(configLock) {
            if (!loginServers.isEmpty()) {
                return loginServers.toTypedArray()
            }
        }
        return null
    }

    override fun channelUsersImagesEntry(): SettingEntry<Boolean> = ServerBooleanEntry(this, "channelUsersImages", defaults)

    override fun passwordsUpperAndLowerCaseLettersEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "passwordsUpperAndLowerCaseLetters", defaults)

    /**
     * Like isSet, but also false for a name that ImageUtils.isEmpty reports as empty.
     */
    fun isServerEntry(name: String): Boolean {
        val sc = serverConfig
        return sc != null && !ImageUtils.isEmpty(name) && sc.has(name)
    }

    override fun activateIncomingEntry(): SettingEntry<String?> = TextConfigEntry(this, "activateIncoming", defaults)

    override fun fileIncomingEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileIncoming", defaults)

    override fun groupContactsByPositionEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "groupContactsByPosition", defaults)

    override fun recordAmplifierGainEntry(): SettingEntry<Int> = IntConfigEntry(this, "RecordAmplifierGain", defaults)

    override fun disableContactMuteEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "disableContactMute", defaults)

    override fun pttKeyEntry(): SettingEntry<Int> = IntConfigEntry(this, "pttKey", defaults)

    override fun enableNewConversationNotificationsEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "enableNewConversationNotifications", defaults)

    override fun fileNewConversationAlertEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileNewConversationAlert", defaults)

    override fun getString(name: String): String? {
        val defaultEntry = defaults.getValue(name)
        val default = if (defaultEntry != null) defaultEntry.getValue<Any>() as String? else null
        return getString(name, default, SettingSource.LOCAL)
    }

    override fun showOnIncomingDisplayOnEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "showOnIncomingDisplayOn", defaults)

    /**
     * Replaces the list as given, without the host filter or sorting that init applies, and
     * rewrites the local key. A null or empty array removes the key. Before init, only the
     * in-memory list changes.
     */
    override fun setLoginServers(endpoints: Array<ProxyEndpoint>?) {
        synchronized(configLock) {
            loginServers.clear()
            if (endpoints != null) {
                for (ep in endpoints) {
                    loginServers.add(ep)
                }
            }
            try {
                val lc = localConfig
                if (lc != null) {
                    lc.put("loginServers", loginServersToJson())
                }
            } catch (ex: JSONException) {
            }
        }
        // Notifies the change listener even when the new list equals the old one.
        notifyChanged(null, null, null, null)
    }

    override fun autoAvailableEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "autoAvailable", defaults)

    override fun getBoolean(name: String): Boolean {
        val defaultEntry = defaults.getValue(name)
        val default = if (defaultEntry != null) defaultEntry.getValue<Any>() as Boolean? else null
        return getBoolean(name, default ?: false, SettingSource.LOCAL)
    }

    /**
     * Reads the server first via optBoolean; a server value it cannot read as a boolean gives
     * default rather than falling back to local. SERVER reads never touch the local object.
     */
    override fun getBoolean(name: String, default: Boolean, source: SettingSource): Boolean {
        if (source == SettingSource.ANY || source == SettingSource.SERVER) {
            val sc = serverConfig
            if (sc != null && sc.has(name)) {
                return sc.optBoolean(name, default)
            }
        }
        if (source != SettingSource.ANY && source != SettingSource.LOCAL) return default
        return synchronized(configLock) {
            val lc = localConfig ?: throw Exception("Empty config")
            lc.optBoolean(name, default)
        }
    }

    override fun notificationIncomingEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "notificationIncoming", defaults)

    /**
     * Unlike the other writers, it stores without comparing, so every call notifies the key's
     * observers and listeners, even with an equal array. The old value is null when the key was
     * absent or held something other than an array.
     */
    override fun putJsonArray(name: String, value: JSONArray?) {
        var oldValue: JSONArray? = null
        synchronized(configLock) {
            try {
                val lc = localConfig ?: throw Exception("Empty config")
                oldValue = lc.optJSONArray(name)
                // A null value removes the key, as JSONObject.put does for null.
                lc.put(name, value)
            } catch (ex: JSONException) {
                return
            }
        }
        val sc = serverConfig
        notifyChanged(name, value, (oldValue as JSONArray?), sc?.optJSONArray(name))
    }

    override fun reselectDefaultContactEntry(): SettingEntry<Int> = IntConfigEntry(this, "reselectDefaultContact", defaults)

    /**
     * Follows the same compare-then-write rule as putLong, with "" as the fallback default.
     */
    override fun putString(name: String, value: String?) {
        var oldValue = ""
        var effective: String? = null
        synchronized(configLock) {
            val lc = localConfig ?: throw Exception("Empty config")
            val defaultEntry = defaults.getValue(name)
            val defaultStr = if (defaultEntry != null) defaultEntry.getValue<Any>() as String? else null
            val default = defaultStr ?: ""
            oldValue = lc.optString(name, default)
            // The comparison ignores letter case: with "abc" stored, putString(k, "ABC") returns
            // without writing, so the stored text stays "abc".
            val same = StringUtils.compareIgnoreCase(oldValue, value) == 0
            if (lc.has(name) && same) return
            try {
                lc.put(name, value)
            } catch (ex: JSONException) {
                return
            }
            if (!same) effective = name
        }
        val sc = serverConfig
        notifyChanged(effective, (value as String?), (oldValue as String?), sc?.optString(name))
    }

    override fun restrictAddChannelsEntry(): SettingEntry<Boolean> = InvertedBooleanEntry(ServerBooleanEntry(this, "restrictAddChannels", defaults))

    override fun fileCallAlertEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileCallAlert", defaults)

    override fun fileChannelAlertEntry(): SettingEntry<String?> = TextConfigEntry(this, "fileChannelAlert", defaults)

    override fun disablePerUserVolumeEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "disablePerUserVolume", defaults)

    override fun emergencyButtonRequireConfirmationEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "emergencyButtonRequireConfirmation", defaults)

    override fun autostartEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "autostart", defaults)

    override fun contactImagesEntry(): SettingEntry<Boolean> = ServerBooleanEntry(this, "contactImages", defaults)

    override fun restrictContactRequestsEntry(): SettingEntry<Boolean> = InvertedBooleanEntry(ServerBooleanEntry(this, "restrictContactRequests", defaults))

    override fun audioPttUpEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "audioPttUp", defaults)

    override fun timeoutBetweenConversationsEntry(): SettingEntry<Int> = IntConfigEntry(this, "timeoutBetweenConversations", defaults)

    override fun fileDispatchCallAcceptedAlertEntry(): SettingEntry<String?> = StringConfigEntry(this, "fileDispatchCallAcceptedAlert", defaults)

    override fun useSystemCameraEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "useSystemCamera", defaults)

    override fun setVoiceVolumeEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "setVoiceVolume", defaults)

    override fun vibrateCTSEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "vibrateCTS", defaults)

    override fun bufferThresholdEntry(): SettingEntry<Int> = IntConfigEntry(this, "BufferThreshold", defaults)

    override fun passwordsMinLengthEntry(): SettingEntry<Int> = IntConfigEntry(this, "passwordsMinLength", defaults)

    override fun disableAnalyticsEntry(): SettingEntry<Boolean> = BooleanConfigEntry(this, "disableAnalytics", defaults)

    override fun offlineUserAlertsEntry(): SettingEntry<Int> = IntConfigEntry(this, "offlineUserAlerts", defaults)

    override fun voiceVolumeEntry(): SettingEntry<Int> = IntConfigEntry(this, "voiceVolume", defaults)

    override fun alertsVolumeEntry(): SettingEntry<Int> = IntConfigEntry(this, "alertsVolume", defaults)

    override fun getLong(name: String): Long {
        val defaultEntry = defaults.getValue(name)
        val default = if (defaultEntry != null) defaultEntry.getValue<Any>() as Long? else null
        return getLong(name, default ?: 0, SettingSource.LOCAL)
    }

    override fun clientListeningPortEntry(): SettingEntry<Int> = IntConfigEntry(this, "clientListeningPort", defaults)

    /**
     * This is a LOCAL read with a null default; getString passes "" to optString, so an unset
     * backup server comes back as "", not null.
     */
    override fun getBackupServer(): String? {
        return getString("backupLoginServer", null, SettingSource.LOCAL)
    }

    /**
     * userTextEntryA through userTextEntryE each return a new entry for the same
     * "fileUserTextMessage" key. chatMessageEntryA through chatMessageEntryF likewise share
     * "incomingChatMessage", and both incomingAlertMessageEntry aliases share
     * "incomingAlertMessage".
     */
    override fun userTextEntryA(): SettingEntry<String?> = fileUserTextMessageEntry()

    /**
     * Returns the injected instance itself, the same object on every call, unlike the factories.
     */
    override fun booleanEntryAlias(): SettingEntry<Boolean> = booleanEntry

    override fun userTextEntryB(): SettingEntry<String?> = fileUserTextMessageEntry()

    override fun incomingAlertMessageEntryA(): SettingEntry<Boolean> = incomingAlertMessageEntry()

    override fun getJsonArray(name: String): JSONArray? = getJsonArray(name, null, SettingSource.LOCAL)

    override fun intEntryAAlias(): SettingEntry<Int> = intEntryA

    override fun chatMessageEntryC(): SettingEntry<Boolean> = incomingChatMessageEntry()

    override fun chatMessageEntryD(): SettingEntry<Boolean> = incomingChatMessageEntry()

    override fun userTextEntryC(): SettingEntry<String?> = fileUserTextMessageEntry()

    override fun userTextEntryD(): SettingEntry<String?> = fileUserTextMessageEntry()

    override fun userTextEntryE(): SettingEntry<String?> = fileUserTextMessageEntry()

    override fun chatMessageEntryE(): SettingEntry<Boolean> = incomingChatMessageEntry()

    override fun intEntryBAlias(): SettingEntry<Int> = intEntryB

    override fun chatMessageEntryF(): SettingEntry<Boolean> = incomingChatMessageEntry()

    override fun incomingAlertMessageEntryB(): SettingEntry<Boolean> = incomingAlertMessageEntry()

    override fun fileCallAlertAlias(): SettingEntry<String?> = fileCallAlertEntry()

    /**
     * Wraps the "incomingChatMessageVibrate" boolean entry in AlwaysNeverSetting.
     */
    override fun alwaysNeverSettingEntry(): SettingEntry<Any> = AlwaysNeverSetting(incomingChatMessageVibrateEntry())

    /**
     * This method and the putX2, removeEntryByName and containsEntry methods delegate directly,
     * with identical behaviour, notifications and exceptions included.
     */
    fun putString2(name: String, value: String?) {
        putString(name, value)
    }

    fun putLong2(name: String, value: Long) {
        putLong(name, value)
    }

    fun removeEntryByName(name: String) {
        remove(name)
    }

    fun containsEntry(name: String): Boolean {
        return contains(name)
    }

    /**
     * Returns the defaults table, not the current values.
     */
    override fun values(): ValueMap {
        return defaults
    }

    fun putBoolean2(name: String, value: Boolean) {
        putBoolean(name, value)
    }

    fun putInt2(name: String, value: Int) {
        putInt(name, value)
    }

    fun putJsonArray2(name: String, value: JSONArray?) {
        putJsonArray(name, value)
    }

    /**
     * The store serves as its own SettingsStore view.
     */
    override fun store(): app.settings2.SettingsStore {
        return this
    }
}
