/*
 * Turns account history settings and storage status into LiveData for an options screen, and
 * writes the user's choices back into those settings. Four setting entries come from the
 * controller's account: auto delete, the history limit, the voice size cap and the image count
 * cap. refreshState recomputes the storage messages, the selected indexes and which rows are
 * visible. loadSettings rebuilds the localized labels and option lists, and commitChanges runs
 * both, in that order. Listeners registered in init call refreshState when settings, status or any
 * entry changes. The select and set methods map a list index back to a setting value and return
 * false instead of writing when the change needs confirmation or falls below current usage.
 */
package app.history

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEvents
import app.audio.settings.SettingsViewModel
import app.chat.ConstantEntry
import app.settings2.SettingEntry
import app.settings2.SettingObserver
import java.text.NumberFormat

/**
 * Passing true to the base constructor is its own flag; the controller is kept as environment and
 * used for storage status, localization, session and history lookups.
 */
class HistoryOptionsViewModel(environment: HistoryController) : SettingsViewModel<HistoryController>(environment, true) {
    /**
     * When the controller has no account, each of the four entries falls back to a ConstantEntry
     * holding the literal shown.
     */
    private val autoDelete: SettingEntry<Boolean> =
        environment.account?.getEnabledSetting() ?: ConstantEntry(false)
    /**
     * The fallback is -2, and selectLimit writes -2 directly without any warning.
     */
    private val limit: SettingEntry<Int> =
        environment.account?.getErrorSetting() ?: ConstantEntry(-2)
    private val voiceSizeLimit: SettingEntry<Int> =
        environment.account?.getTotalSetting() ?: ConstantEntry(0)
    private val imageCountLimit: SettingEntry<Int> =
        environment.account?.getStateSetting() ?: ConstantEntry(0)

    /**
     * These are mutable holders that refreshState and loadSettings fill; the screen reads them
     * through the LiveData getters below.
     */
    private val optionsTitle = MutableLiveData<String>()
    private val status = MutableLiveData<StorageStatus>()
    private val unavailable = MutableLiveData<Boolean>()
    private val historyMessage = MutableLiveData<String>()
    private val hasHistoryMessage = MutableLiveData<Boolean>()
    private val permissionDescription = MutableLiveData<String>()
    private val hasPermissionDescription = MutableLiveData<Boolean>()
    private val permissionLink = MutableLiveData<String>()
    private val hasPermissionLink = MutableLiveData<Boolean>()
    private val autoDeleteLabel = MutableLiveData<String>()
    private val limitText = MutableLiveData<String>()
    private val limitOptions = MutableLiveData<List<String>>()
    private val limitIndex = MutableLiveData<Int>()
    private val limitChecked = MutableLiveData<Boolean>()
    private val limitVisible = MutableLiveData<Boolean>()
    private val limitTitle = MutableLiveData<String>()
    private val limitSubtitle = MutableLiveData<String>()
    private val voiceSizeLabel = MutableLiveData<String>()
    private val voiceSizeOptions = MutableLiveData<List<String>>()
    private val voiceSizeIndex = MutableLiveData<Int>()
    private val voiceSizeChecked = MutableLiveData<Boolean>()
    private val voiceSizeVisible = MutableLiveData<Boolean>()
    private val imageCountLabel = MutableLiveData<String>()
    private val imageCountOptions = MutableLiveData<List<String>>()
    private val imageCountIndex = MutableLiveData<Int>()
    private val imageCountChecked = MutableLiveData<Boolean>()
    private val imageCountVisible = MutableLiveData<Boolean>()
    private val totalClearLabel = MutableLiveData<String>()
    private val clearVisible = MutableLiveData<Boolean>()
    private val clearEnabled = MutableLiveData<Boolean>()

    init {
        (environment as HistoryControllerImpl).addEventListener(object : SettingsEvents {
            override fun onAccountChanged() {}
            override fun onLanguageChanged() {}
            override fun onConnectionChanged() {}
            // Only settings and status changes refresh state; the rest are ignored.
            override fun onSettingsChanged() { refreshState() }
            override fun onServerChanged() {}
            override fun onStatusChanged() { refreshState() }
        })
        (environment as HistoryControllerImpl).setListener { commitChanges() }

        // This is the initial fill, done before any entry listener is attached, so the screen has
        // values immediately.
        commitChanges()

        autoDelete.addListener(createRefreshListener(AutoDeleteRefreshAction(this)))
        // Each of the three limit entries gets an analytics observer plus a refresh callback,
        // while autoDelete gets only the refresh.
        limit.addListener(SettingObserver(environment.analytics, limit))
        limit.addListener(createRefreshListener(HistoryLimitRefreshAction(this)))
        voiceSizeLimit.addListener(SettingObserver(environment.analytics, voiceSizeLimit))
        voiceSizeLimit.addListener(createRefreshListener(VoiceSizeLimitRefreshAction(this)))
        imageCountLimit.addListener(SettingObserver(environment.analytics, imageCountLimit))
        imageCountLimit.addListener(createRefreshListener(ImageCountLimitRefreshAction(this)))
        // Whenever limitIndex is reported, PreferenceChangeAction recomputes limitText; this
        // covers writes from selectLimit and the sync methods.
        observeLiveData(limitIndex, PreferenceChangeAction(this))
    }

    fun setCallback(callback: (() -> Unit)?) {
        environment.requestStorageAccess(callback)
    }

    internal fun refreshState() {
        val enabled = autoDelete.value
        val storage = environment.getStorageStatus()
        val hasFeature = storage == StorageStatus.AVAILABLE
        // hasAnyLimit is false only for a limit of exactly 0; the fallback -2 counts as a limit.
        val hasAnyLimit = limit.value != 0

        setIfChanged(status, storage)
        // unavailable is true for every status other than AVAILABLE, including both permission
        // cases.
        setIfChanged(unavailable, storage != StorageStatus.AVAILABLE)
        setIfChanged(historyMessage, when (storage) {
            StorageStatus.AVAILABLE -> ""
            StorageStatus.NO_STORAGE_PERMISSION, StorageStatus.NO_STORAGE_PERMISSION_SILENT -> lookupString("details_history_error")
            else -> lookupString("details_history_unavailable")
        })
        // This reads back the value written just above, so it must stay after that call.
        setIfChanged(hasHistoryMessage, historyMessage.getValue()?.isNotEmpty() == true)
        setIfChanged(permissionDescription, when (storage) {
            StorageStatus.NO_STORAGE_PERMISSION, StorageStatus.NO_STORAGE_PERMISSION_SILENT -> lookupString("details_history_unavailable_permission_description")
            else -> ""
        })
        setIfChanged(hasPermissionDescription, permissionDescription.getValue()?.isNotEmpty() == true)
        // Unlike the description, statuses outside the two permission cases still get link text,
        // namely the unavailable string.
        setIfChanged(permissionLink, when (storage) {
            StorageStatus.AVAILABLE -> ""
            StorageStatus.NO_STORAGE_PERMISSION -> lookupString("details_history_grant_permission_link")
            StorageStatus.NO_STORAGE_PERMISSION_SILENT -> lookupString("details_history_unavailable_permission_link")
            else -> lookupString("details_history_unavailable")
        })
        setIfChanged(hasPermissionLink, permissionLink.getValue()?.isNotEmpty() == true)

        // The index becomes -1 when the stored limit matches no entry in historyLimits.
        bindConfigValue(limitIndex, limitChecked, limit) { findLimitIndex(it.value) }
        // The limit row needs available storage, an unlocked entry and auto delete off. The voice
        // and image rows also need a nonzero limit.
        setIfChanged(limitVisible, hasFeature && !limit.isLocked() && !enabled)
        bindConfigValue(voiceSizeIndex, voiceSizeChecked, voiceSizeLimit) { findVoiceSizeIndex(it.value) }
        setIfChanged(voiceSizeVisible, hasFeature && hasAnyLimit && !voiceSizeLimit.isLocked() && !enabled)
        bindConfigValue(imageCountIndex, imageCountChecked, imageCountLimit) { findImageCountIndex(it.value) }
        setIfChanged(imageCountVisible, hasFeature && hasAnyLimit && !imageCountLimit.isLocked() && !enabled)

        // Clear also requires the controller to report existing entries, but clearEnabled depends
        // only on auto delete.
        setIfChanged(clearVisible, hasFeature && hasAnyLimit && environment.hasEntries() && !enabled)
        setIfChanged(clearEnabled, !enabled)
    }

    fun syncLimitIndex() {
        // This resets the index to match the stored value, or to -1 when no option matches.
        limitIndex.value = findLimitIndex(limit.value)
    }

    /**
     * Yields empty text when there is no localization, no index, or an index outside
     * historyLimits; otherwise it uses the chosen option's explanation.
     */
    internal fun updateLimitText() {
        val index = limitIndex.getValue()
        val locale = environment.localization
        val text = if (locale != null && index != null && index >= 0) {
            if (index < historyLimits.size) {
                historyLimits[index].getExplanation(locale)
            } else {
                ""
            }
        } else {
            ""
        }
        setIfChanged(limitText, text)
    }

    /**
     * Linear scan that returns the first option whose value equals the argument, or -1.
     */
    private fun findLimitIndex(value: Int): Int {
        for (i in historyLimits.indices) {
            if (historyLimits[i].value == value) {
                return i
            }
        }
        return -1
    }

    /**
     * A null value never matches and yields -1; for example, 256 yields 2.
     */
    internal fun findVoiceSizeIndex(value: Int?): Int {
        for (i in voiceSizeSteps.indices) {
            if (value != null && voiceSizeSteps[i] == value) {
                return i
            }
        }
        return -1
    }

    /**
     * For example, 500 yields 4, and 123 yields -1.
     */
    internal fun findImageCountIndex(value: Int?): Int {
        for (i in imageCountSteps.indices) {
            if (value != null && imageCountSteps[i] == value) {
                return i
            }
        }
        return -1
    }

    private fun imageCountFromIndex(i: Int): Int {
        // An index out of range, including -1, falls back to the entry's default value.
        return if (i in imageCountSteps.indices) imageCountSteps[i] else imageCountLimit.defaultValue
    }

    fun syncVoiceSizeIndex() {
        voiceSizeIndex.value = findVoiceSizeIndex(voiceSizeLimit.value)
    }

    fun syncImageCountIndex() {
        imageCountIndex.value = findImageCountIndex(imageCountLimit.value)
    }

    /**
     * Rebuilds only the localized text; selection and visibility come from refreshState.
     */
    override fun loadSettings() {
        setIfChanged(optionsTitle, lookupString("options_history"))
        setIfChanged(autoDeleteLabel, lookupString("history_automatically_delete"))

        // Without localization each option becomes an empty string, so the list keeps the same
        // length and positions as historyLimits.
        setIfChanged(limitOptions, historyLimits.map { option ->
            val locale = environment.localization
            locale?.let { option.getOptionText(it) } ?: ""
        })
        updateLimitText()

        setIfChanged(voiceSizeLabel, lookupString("options_history_voice_size_max"))
        // Steps are in megabytes, so 256 becomes 268435456 bytes passed to formatFileSize.
        setIfChanged(voiceSizeOptions, voiceSizeSteps.map { size ->
            lookupString("options_history_voice_size_item").replace(
                "%size%",
                environment.localization?.formatFileSize(size * 1024L * 1024L, 0) ?: "",
            )
        })
        setIfChanged(imageCountLabel, lookupString("options_history_image_count_max"))
        // Counts are formatted with the default locale's integer grouping.
        setIfChanged(imageCountOptions, imageCountSteps.map { count ->
            lookupString("options_history_image_count_item").replace("%count%", NumberFormat.getIntegerInstance().format(count))
        })
        setIfChanged(totalClearLabel, lookupString("options_history_total_clear"))
    }

    fun refreshLimit() {
        // With no index yet, this only syncs the index from the setting and writes nothing.
        val index = limitIndex.getValue() ?: return run { syncLimitIndex() }
        val value = if (index in historyLimits.indices) {
            historyLimits[index].value
        } else {
            // An index out of range writes the entry's default value.
            limit.defaultValue
        }
        limit.value = value
    }

    /**
     * Stores the index first, then returns true if the limit was applied or was already equal. It
     * returns false with limitTitle and limitSubtitle set to the warning, leaving the setting
     * untouched, so the caller can confirm.
     */
    fun selectLimit(index: Int): Boolean {
        limitIndex.value = index
        // An index out of range is treated as HistoryOptionUnlimited.
        val option = if (index in historyLimits.indices) historyLimits[index] else HistoryOptionUnlimited()

        if (option.value == limit.value) {
            return true
        }
        // The values -1 and -2 apply at once without any history check.
        if (option.value == -1 || option.value == -2) {
            limit.value = option.value
            return true
        }
        // A zero limit or one that would drop existing history needs confirmation first
        if (option.value != 0 && environment.getHistory()?.hasHistoryOlderThan(option.value) != true) {
            limit.value = option.value
            return true
        }

        val locale = environment.localization
        limitTitle.value = locale?.let { option.getWarningTitle(it) } ?: ""
        val locale2 = environment.localization
        limitSubtitle.value = locale2?.let { option.getWarning(it) } ?: ""
        return false
    }

    /**
     * The index moves even on failure. For example, index 6 means 16 MB, or 16777216 bytes, which
     * is refused when session storage usage is 20000000; the setting then stays as it was.
     */
    fun setVoiceSize(index: Int): Boolean {
        val size = if (index in voiceSizeSteps.indices) voiceSizeSteps[index] else voiceSizeLimit.defaultValue
        voiceSizeIndex.value = index
        val session = environment.getSession()
        // Without a session there is nothing to compare, so the size is always written.
        if (session != null && size * 1024L * 1024L < session.storageUsage) {
            return false
        }

        voiceSizeLimit.value = size
        return true
    }

    /**
     * Same pattern as setVoiceSize but counting images: index 5 means 100, which is refused when
     * the session already holds 150 images.
     */
    fun setImageCount(index: Int): Boolean {
        val count = imageCountFromIndex(index)
        imageCountIndex.value = index
        val session = environment.getSession()
        if (session != null && count < session.imageCount) {
            return false
        }

        imageCountLimit.value = count
        return true
    }

    fun refreshImageCount() {
        // With no index this only syncs from the setting; otherwise it writes the mapped count, or
        // the default when the index is out of range.
        val index = imageCountIndex.getValue() ?: return run { syncImageCountIndex() }
        imageCountLimit.value = imageCountFromIndex(index)
    }

    override fun revertSettings() {
        super.revertSettings()
        // Recomputes everything so the screen shows the restored values.
        commitChanges()
    }

    /**
     * Order matters: loadSettings calls updateLimitText, which reads the limitIndex that
     * refreshState has just bound.
     */
    override fun commitChanges() {
        refreshState()
        loadSettings()
    }

    /**
     * Detaches the controller listener and releases each of the four entries.
     */
    override fun onCleared() {
        super.onCleared()
        environment.clearListener()
        autoDelete.release()
        limit.release()
        voiceSizeLimit.release()
        imageCountLimit.release()
    }

    fun getTitle(): LiveData<String> = optionsTitle
    fun getStatus(): LiveData<StorageStatus> = status
    fun getUnavailable(): LiveData<Boolean> = unavailable
    fun getPermissionLink(): LiveData<String> = permissionLink
    fun getHistoryMessage(): LiveData<String> = historyMessage
    fun getPermissionDescription(): LiveData<String> = permissionDescription
    fun getAutoDeleteLabel(): LiveData<String> = autoDeleteLabel
    fun getLimitIndex(): LiveData<Int> = limitIndex
    fun getLimitCheckedEffective(): LiveData<Boolean> = limitChecked
    fun getVoiceSizeOptions(): LiveData<List<String>> = voiceSizeOptions
    fun getVoiceSizeLabel(): LiveData<String> = voiceSizeLabel
    fun getVoiceSizeCheckedEffective(): LiveData<Boolean> = voiceSizeChecked
    fun getVoiceSizeVisible(): LiveData<Boolean> = voiceSizeVisible
    fun getVoiceSizeIndex(): LiveData<Int> = voiceSizeIndex
    fun getImageCountOptions(): LiveData<List<String>> = imageCountOptions
    fun getImageCountLabel(): LiveData<String> = imageCountLabel
    fun getImageCountCheckedEffective(): LiveData<Boolean> = imageCountChecked
    fun getImageCountVisible(): LiveData<Boolean> = imageCountVisible
    fun getImageCountIndex(): LiveData<Int> = imageCountIndex
    fun getTotalClearLabel(): LiveData<String> = totalClearLabel
    fun getClearVisible(): LiveData<Boolean> = clearVisible
    fun getLimitSubtitle(): LiveData<String> = limitSubtitle
    fun getLimitTitle(): LiveData<String> = limitTitle
    fun getLimitOptions(): LiveData<List<String>> = limitOptions
    fun getLimitVisible(): LiveData<Boolean> = limitVisible
    fun getLimitText(): LiveData<String> = limitText
    fun getClearEnabled(): LiveData<Boolean> = clearEnabled

    companion object {
        /**
         * Positions in this list are the values held in limitIndex and the order of limitOptions.
         */
        private val historyLimits: List<HistoryOption> = listOf(
            HistoryOptionUnlimited(),
            HistoryOptionSignOut(),
            HistoryOptionDays(30),
            HistoryOptionDays(21),
            HistoryOptionDays(14),
            HistoryOptionDays(7),
            HistoryOptionDays(1),
            HistoryOptionHours(8),
            HistoryOptionHours(4),
            HistoryOptionImmediate(),
        )

        // Megabytes
        private val voiceSizeSteps = arrayOf(1024, 512, 256, 128, 64, 32, 16)

        /**
         * Descending counts; the position in this array is the value held in imageCountIndex.
         */
        private val imageCountSteps = arrayOf(10000, 5000, 2000, 1000, 500, 100)
    }
}
