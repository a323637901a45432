/*
 * Backs the appearance settings screen with LiveData for section titles, the language list and
 * choice, the theme choice, font boost steps and label, and the orientation lock. The constructor
 * wraps the theme, font boost and orientation entries in SettingObservers that receive the
 * analytics sink, and registers a settings listener that rebuilds the language list. It then fills
 * every value through commitChanges and binds the selection LiveData to their setting entries with
 * observeLiveData. Font boost is kept as steps of 25 units of the stored setting. The four setting
 * listeners added in init are removed in onCleared.
 */
package app.appearance

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.settings.SettingsEvents
import app.audio.settings.SettingsViewModel
import app.language.DisplayItem
import app.settings2.SettingEntry
import app.settings2.SettingObserver
import app.util2.StringUtils

/**
 * View model for the appearance settings screen: language, theme, font boost and screen
 * orientation lock, with their titles and current selections.
 */
class AppearanceViewModel(settings: SettingsHost) : SettingsViewModel<SettingsHost>(settings, true) {

    /**
     * updateBoost turns the stored value into steps by dividing by 25.
     */
    private val fontBoostSetting: SettingEntry<Int> = settings.config.intEntryAAlias()
    private val fontBoostProperty: SettingObserver<Int>
    /**
     * Built by createRefreshListener to run updateBoost again; added to fontBoostSetting in init
     * and removed in onCleared.
     */
    private val lifecycleHandle: SettingsViewModel.RefreshListener

    private val languageSetting: SettingEntry<String?> = settings.config.languageEntry()
    /**
     * Assigned on the first loadLanguages call, which commitChanges makes in init, before
     * getLanguageCode can read it. When not empty, it holds the automatic entry at index 0
     * followed by the localization units.
     */
    private lateinit var languageOptions: ArrayList<DisplayItem>

    private val themeSetting: SettingEntry<Boolean> = settings.config.booleanEntryAlias()
    private val themeProperty: SettingObserver<Boolean>

    private val orientationSetting: SettingEntry<Int> = settings.config.intEntryBAlias()
    private val orientationProperty: SettingObserver<Int>

    private val optionsTitleData = MutableLiveData<String>()
    private val optionsTitleView: LiveData<String> = optionsTitleData

    private val languageTitleData = MutableLiveData<String>()
    private val languageTitleView: LiveData<String> = languageTitleData
    private val languageNamesData = MutableLiveData<List<String>>()
    private val languageNamesView: LiveData<List<String>> = languageNamesData
    private val autoLanguageData = MutableLiveData<Boolean>()
    private val autoLanguageView: LiveData<Boolean> = autoLanguageData
    private val themeTitleData = MutableLiveData<String>()
    private val themeTitleView: LiveData<String> = themeTitleData
    private val themeNamesData = MutableLiveData<List<String>>()
    private val themeNamesView: LiveData<List<String>> = themeNamesData
    private val fontBoostTitleData = MutableLiveData<String>()
    private val fontBoostTitleView: LiveData<String> = fontBoostTitleData
    private val fontBoostLabelData = MutableLiveData<String>()
    private val boostLabel: LiveData<String> = fontBoostLabelData
    /**
     * updateBoost sets blackTheme and whiteTheme to opposite values, taken from
     * fontBoostSetting.isLocked().
     */
    private val blackTheme = MutableLiveData<Boolean>()
    private val blackThemeView: LiveData<Boolean> = blackTheme
    private val whiteTheme = MutableLiveData<Boolean>()
    private val whiteThemeView: LiveData<Boolean> = whiteTheme
    private val orientationTitleData = MutableLiveData<String>()
    private val orientationLabelView: LiveData<String> = orientationTitleData
    private val orientationLocked = MutableLiveData<Boolean>()
    /**
     * Exposed as MutableLiveData so the screen can write the selection back; each is bound to its
     * setting in init.
     */
    private val languageIndex = MutableLiveData<Int>()
    private val themeIndex = MutableLiveData<Int>()
    private val boostSteps = MutableLiveData<Int>()
    private val otherBoostSteps = MutableLiveData<Int>()
    /**
     * At 25 units a step, six steps reach a boost of 150.
     */
    private val maxBoostSteps: Int = 6

    init {
        // Only onLanguageChanged acts, by rebuilding the language list; the other events are
        // ignored.
        val listener = object : SettingsEvents {
            override fun onAccountChanged() = Unit

            override fun onLanguageChanged() {
                loadLanguages()
            }

            override fun onConnectionChanged() = Unit

            override fun onSettingsChanged() = Unit

            override fun onServerChanged() = Unit

            override fun onStatusChanged() = Unit
        }
        lifecycleHandle = createRefreshListener {
            updateBoost()
        } as SettingsViewModel.RefreshListener
        val themeObserver = SettingObserver(settings.analytics, themeSetting)
        // Analytics receive "White" for true and "Black" for false, which matches theme index 1
        // and 0 in loadThemes.
        themeObserver.withMutation { value: Boolean -> if (value) "White" else "Black" }
        themeProperty = themeObserver

        fontBoostProperty = SettingObserver(settings.analytics, fontBoostSetting)
        orientationProperty = SettingObserver(settings.analytics, orientationSetting)

        // commitChanges runs before the observeLiveData bindings are made, so every LiveData
        // already holds the current setting values when it is bound.
        settings.addEventListener(listener)
        commitChanges()
        observeLiveData(languageIndex, languageSetting, LanguageSelectionObserver(this))
        observeLiveData(themeIndex, themeSetting, ThemeSelectionObserver(this))
        // boostSteps is bound twice: once tied to fontBoostSetting and once on its own through
        // BoostStepsObserver.
        observeLiveData(
            boostSteps,
            fontBoostSetting,
            BoostSettingObserver(this)
        )
        observeLiveData(boostSteps, BoostStepsObserver(this))
        observeLiveData(otherBoostSteps, OtherBoostStepsObserver(this))
        observeLiveData(orientationLocked, orientationSetting, OrientationObserver(this))

        // All four listeners added here are removed again in onCleared.
        fontBoostSetting.addListener(lifecycleHandle)
        fontBoostSetting.addListener(fontBoostProperty)
        themeSetting.addListener(themeProperty)
        orientationSetting.addListener(orientationProperty)
    }

    fun getOrientationLocked(): MutableLiveData<Boolean> = orientationLocked
    fun getOrientationLabel(): LiveData<String> = orientationLabelView
    fun getWhiteThemeEnabled(): LiveData<Boolean> = whiteThemeView
    fun getBoostSteps(): MutableLiveData<Int> = boostSteps
    fun getBoostLabel(): LiveData<String> = boostLabel
    fun getOtherBoostSteps(): MutableLiveData<Int> = otherBoostSteps
    fun getMaxBoostSteps(): Int = maxBoostSteps
    fun getBlackThemeEnabled(): LiveData<Boolean> = blackThemeView
    fun getFontBoostTitle(): LiveData<String> = fontBoostTitleView
    fun getLanguageNames(): LiveData<List<String>> = languageNamesView
    fun isAutoLanguage(): LiveData<Boolean> = autoLanguageView
    fun getLanguageIndex(): MutableLiveData<Int> = languageIndex
    fun getLanguageTitle(): LiveData<String> = languageTitleView
    fun getThemeNames(): LiveData<List<String>> = themeNamesView
    fun getThemeIndex(): MutableLiveData<Int> = themeIndex
    fun getThemeTitle(): LiveData<String> = themeTitleView
    fun getOptionsTitle(): LiveData<String> = optionsTitleView

    /**
     * Integer division maps a stored 75 to 3 steps and 60 to 2 steps. When isLocked is true,
     * blackTheme is true and whiteTheme is false.
     */
    private fun updateBoost() {
        val isWhiteUi = fontBoostSetting.isLocked()
        setIfChanged(blackTheme, isWhiteUi)
        setIfChanged(whiteTheme, !isWhiteUi)
        setIfChanged(boostSteps, fontBoostSetting.value / 25)
        updateFontLabel()
    }

    /**
     * Reads otherBoostSteps when whiteTheme is true and boostSteps otherwise, with null counted as
     * 0; 3 steps give "+" followed by formatPercent(75).
     */
    internal fun updateFontLabel() {
        val boost = if (whiteTheme.value == true) otherBoostSteps.value else boostSteps.value
        val label = "+" + StringUtils.formatPercent((boost ?: 0) * 25)
        setIfChanged(fontBoostLabelData, label)
    }

    /**
     * languageOptions gets a new list first. With no localization or no units, the list stays
     * empty, autoLanguage is false and the names list is empty. Otherwise, with units [en, de] and
     * a saved setting "de", the options become [auto, en, de] and the index 2; a saved value that
     * matches no entry gives -1.
     */
    private fun loadLanguages() {
        val displayItems = ArrayList<DisplayItem>()
        val languages: Array<DisplayItem> = environment.localization?.units ?: emptyArray()
        languageOptions = displayItems
        if (languages.size > 0) {
            displayItems.add(LanguageOption(lookupString("appearance_language_auto")))
            displayItems.addAll(languages)
            val language = languageSetting.value
            val index = displayItems.indexOfFirst {
                StringUtils.compareText(it.displayText, language) == 0
            }
            setIfChanged(languageIndex, index)
            autoLanguageData.value = true
        } else {
            autoLanguageData.value = false
        }
        languageNamesData.value = displayItems.map { it.name }
    }

    /**
     * Index 0 is black and 1 is white; a themeSetting of true selects 1.
     */
    private fun loadThemes() {
        themeNamesData.value = listOf(
            lookupString("appearance_theme_black"),
            lookupString("appearance_theme_white")
        )
        themeIndex.also {
            setIfChanged(
                it,
                if (themeSetting.value) 1 else 0
            )
        }
    }

    /**
     * Sets only the section titles, from lookupString.
     */
    override fun loadSettings() {
        optionsTitleData.value = lookupString("options_appearance")
        languageTitleData.value = lookupString("appearance_language_title")
        themeTitleData.value = lookupString("appearance_theme_title")
        fontBoostTitleData.value = lookupString("appearance_font_booster")
        orientationTitleData.value = lookupString("appearance_lock_screen_orientation")
    }

    /**
     * Rebuilds every exposed value. The orientation counts as locked for any stored value other
     * than -1.
     */
    override fun commitChanges() {
        loadLanguages()
        loadThemes()
        updateBoost()
        orientationLocked.value = orientationSetting.value != -1
        loadSettings()
    }

    override fun onCleared() {
        super.onCleared()
        fontBoostSetting.removeListener(lifecycleHandle)
        fontBoostSetting.removeListener(fontBoostProperty)
        themeSetting.removeListener(themeProperty)
        orientationSetting.removeListener(orientationProperty)
    }

    /**
     * Reloads titles, languages and themes, but not the boost values or the orientation lock.
     */
    override fun onEnvironmentPaused() {
        loadSettings()
        loadLanguages()
        loadThemes()
    }

    companion object {
        /**
         * Returns the environment's fontBoost when isWhite is true, else -1.
         */
        @JvmStatic
        fun getSafeFontBoost(environment: AppearanceViewModel, isWhite: Boolean): Int =
            if (isWhite) environment.environment.fontBoost else -1

        /**
         * Indexes outside languageOptions give ""; the automatic entry at index 0 also gives "",
         * because its displayText is empty.
         */
        @JvmStatic
        fun getLanguageCode(environment: AppearanceViewModel, index: Int): String =
            if (index >= 0 && index < environment.languageOptions.size) {
                environment.languageOptions[index].displayText
            } else {
                ""
            }

        /**
         * Companion members can call the private updateBoost and loadLanguages, so these wrappers
         * make them reachable from outside the class.
         */
        @JvmStatic
        fun onBoostChanged(environment: AppearanceViewModel) = environment.updateBoost()

        @JvmStatic
        fun onFontLabelChanged(environment: AppearanceViewModel) = environment.updateFontLabel()

        @JvmStatic
        fun onLanguagesChanged(environment: AppearanceViewModel) = environment.loadLanguages()
    }
}
