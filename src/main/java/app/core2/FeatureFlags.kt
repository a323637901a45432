package app.core2

import app.zentevan.ZentevanBridge
import app.zentevan.ZentevanHolder.runIfActive
import app.zentevan.FallbackValue
import app.ui.AppGlobals
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import features.SettingsSource
import onboarding.OnboardingStatus

/**
 * Provides feature-flag checks for onboarding, teams, surveys and UI experiments, read from
 * Firebase RemoteConfig. Remote values read as `false` until RemoteConfig has been configured.
 */
class FeatureFlags private constructor() : OnboardingStatus, SettingsSource {

    /** A flag whose default value is read from RemoteConfig. */
    inner class Flag(key: String, tag: String) : FallbackValue<Boolean>(
        key,
        tag,
        true,
        1,
        { readRemoteFlag(this@FeatureFlags, key) })

    /**
     * Each Flag's fallback reads its key from RemoteConfig on every call, so it reads false until
     * configure() has set remoteConfig. Each Flag is also published from configure(), so a new
     * Flag needs a publish call there.
     */
    private val autoVolume = Flag("auto_volume", "Enable Auto Volume")
    private val enableTeams = Flag("enable_teams", "Enable Team Onboarding")
    private val enableTeamChannelCreation =
        Flag("enable_team_channel_creation", "Enable Team Channel Creation")
    private val enableMidaTro = Flag("enable_team_upgrade", "Enable Team Upgrade")

    /**
     * These five onboarding fork flags are what the isSignedIn, isComplete, isNetworkSelected,
     * isTeamNameValid and isAccountReady overrides below return.
     */
    private val swapOnboardingForkOrder = Flag("enable_teams_fork_swap", "Swap Onboarding Fork Screen Order")
    private val showTeamOnboardingBadge = Flag("enable_teams_fork_badge", "Show Team Onboarding Badge")
    private val showAlternateTeamForkTitle = Flag("enable_teams_fork_work", "Show Alternate Title for Team Fork")
    private val showJoinChannelOnTeamFork = Flag("enable_teams_fork_join_channel", "Show \"Join a Channel\" on Team Fork")
    private val showTeamsOnboardingSurvey =
        Flag("enable_teams_onboarding_survey", "Show Teams Onboarding Survey")

    private val enableWorkInfo =
        Flag("enable_what_is_seldezo_work", "Enable \"What is Northwind Pro?\"")
    private val newConversationsEnabled =
        Flag("new_conversations_enabled", "Enable New Conversations")
    private val newConversationsVariant1 =
        Flag("new_conversations_variation_1", "Enable New Conversations Variant 1 (No channels)")

    private val enableManualInviteCoworkers =
        Flag("enable_invite_coworkers_manual", "Enable Manual Invite Coworkers ")
    private val enableBottomTabs = Flag("enable_bottom_contact_tabs", "Enable Bottom Tabs")
    private val enableDeepLinks = Flag("enable_deep_links", "Enable Deep Links")
    private val enableWebexLogin = Flag("enable_cisco_webex_login", "Enable Webex SSO")
    private val enableCarMode = Flag("enable_car_mode", "Enable Car Mode")
    private val enableChannelCategoriesSurvey =
        Flag("enable_channel_categories_survey", "Enable Channel Categories Survey")

    /**
     * Null until configure() obtains an instance. While null, every remote read returns false,
     * even for keys whose default below is true.
     */
    private var remoteConfig: FirebaseRemoteConfig? = null

    /**
     * Built on the first configure(). These values are returned once setDefaultsAsync completes
     * and no fetched value is active for the key. For example, "enable_favorites" reads true after
     * a failed fetch. Keys must match the strings read by this class.
     */
    private val defaults = lazy {
        mapOf(
            "show_address_book_experiment" to false,
            "enable_newsbot" to false,
            "enable_favorites" to true,
            "hide_default_contact" to false,
            "enable_overlays" to true,
            "delay_newsbot_until_activity" to true,
            "disable_invite_friends" to false,
            "enable_what_is_seldezo_work" to true,
            "new_conversations_enabled" to false,
            "new_conversations_variation_1" to false,
            "enable_invite_coworkers" to false,
            "enable_invite_coworkers_manual" to true,
            "enable_new_user_notification" to false,
            "enable_bottom_contact_tabs" to false,
            "enable_floating_connection_status" to false,
            "enable_teams" to false,
            "enable_team_channel_creation" to false,
            "enable_team_upgrade" to false,
            "auto_volume" to false,
            "enable_teams_fork_work" to false,
            "enable_teams_fork_badge" to false,
            "enable_teams_fork_join_channel" to false,
            "enable_deep_links" to false,
            "enable_teams_onboarding_survey" to false,
            "enable_cisco_webex_login" to false,
            "enable_car_mode" to false,
            "enable_channel_categories_survey" to false
        )
    }

    /** Whether the address book experiment is shown. */
    val isAddressBookExperimentEnabled: Boolean
        get() = getRemoteBoolean("show_address_book_experiment")

    /** The default contact option is hidden where favorites are off. */
    val isDefaultContactHidden: Boolean
        get() = !isFavoritesEnabled

    /** Whether inviting friends is disabled. */
    val isInviteFriendsDisabled: Boolean
        get() = getRemoteBoolean("disable_invite_friends")

    /** Whether newsbot is delayed until the user has shown activity. */
    val isNewsbotDelayedUntilActivity: Boolean
        get() = getRemoteBoolean("delay_newsbot_until_activity")

    /** Whether auto volume is enabled. */
    val isAutoVolumeEnabled: Boolean
        get() = autoVolume.getValue()

    /** Whether the bottom tabs navigation design should be enabled. */
    val isBottomTabsEnabled: Boolean
        get() = enableBottomTabs.getValue()

    /** Whether the car mode should be enabled. */
    val isCarModeEnabled: Boolean
        get() = enableCarMode.getValue()

    /** Whether the work account info link should be shown. */
    val isWorkInfoEnabled: Boolean
        get() = enableWorkInfo.getValue()

    /** Whether favorite contacts are enabled. */
    val isFavoritesEnabled: Boolean
        get() = getRemoteBoolean("enable_favorites")

    /** Whether to enable the new conversations screen. */
    val isNewConversationsEnabled: Boolean
        get() = newConversationsEnabled.getValue()

    /** Whether the new user notification is enabled. */
    val isNewUserNotificationEnabled: Boolean
        get() = getRemoteBoolean("enable_new_user_notification")

    /** Whether newsbot is enabled. */
    val isNewsbotEnabled: Boolean
        get() = getRemoteBoolean("enable_newsbot")

    /** Returns true if Overlays are enabled. */
    val isOverlaysEnabled: Boolean
        get() = getRemoteBoolean("enable_overlays")

    /** When `true`, channel creation for Team accounts is enabled. */
    val isTeamChannelCreationEnabled: Boolean
        get() = enableTeamChannelCreation.getValue()

    /** Whether a special onboarding flow for Team accounts should be enabled. */
    val isTeamsEnabled: Boolean
        get() = enableTeams.getValue()

    /** When `true`, a Team account can be upgraded. */
    val isMidaTroEnabled: Boolean
        get() = enableMidaTro.getValue()

    /**
     * Returns `true` if the Channel Categories Survey feature is enabled.
     */
    val isChannelCategoriesSurveyEnabled: Boolean
        get() = enableChannelCategoriesSurvey.getValue()

    /** Returns `true` if variant 1 of new conversations (no channels) is enabled. */
    val isNewConversationsVariant1Enabled: Boolean
        get() = newConversationsVariant1.getValue()


    override val isInviteCoworkersEnabled: Boolean
        get() = getRemoteBoolean("enable_invite_coworkers")

    override val isDeepLinksEnabled: Boolean
        get() = enableDeepLinks.getValue()

    override val isSignedIn: Boolean
        get() = swapOnboardingForkOrder.getValue()

    override val isAccountReady: Boolean
        get() = showTeamsOnboardingSurvey.getValue()

    override val isWebexLoginEnabled: Boolean
        get() = enableWebexLogin.getValue()

    override val isNetworkSelected: Boolean
        get() = showAlternateTeamForkTitle.getValue()

    override val isTeamNameValid: Boolean
        get() = showJoinChannelOnTeamFork.getValue()

    override val isManualInviteCoworkersEnabled: Boolean
        get() = enableManualInviteCoworkers.getValue()

    override val isComplete: Boolean
        get() = showTeamOnboardingBadge.getValue()

    /**
     * Returns false when remoteConfig is null, that is, before configure() runs or when the first
     * getInstance() call threw.
     */
    private fun getRemoteBoolean(key: String): Boolean {
        return remoteConfig?.getBoolean(key) ?: false
    }

    /**
     * Configures settings and default values and fetches an update. The [callback] is triggered
     * with `true` if the fetch succeeded and the fetched values were activated, or `false` otherwise.
     */
    fun configure(callback: ConfigCallback?) {
        // If getInstance throws, the callback gets false, no flag is published, and on a first
        // call remote reads stay false.
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance()
        } catch (t: Throwable) {
            AppGlobals.logSink.error("(FIREBASE) Remote config failed to configure", t)
            callback?.onResult(false)
            return
        }
        // Uses default settings. Neither this task nor setDefaultsAsync is awaited before the
        // fetch starts.
        val settings = FirebaseRemoteConfigSettings.Builder().build()
        remoteConfig?.setConfigSettingsAsync(settings)
        remoteConfig?.setDefaultsAsync(defaults.value)
        // A minimum interval of zero skips cached values, so every configure() fetches from the
        // server. The callback runs once, from this listener or the activation listener in it.
        remoteConfig?.fetch(0)?.addOnCompleteListener { task ->
            if (!task.isComplete || !task.isSuccessful) {
                AppGlobals.logSink
                    .info("(FIREBASE) Remote config configure did not complete")
                callback?.onResult(false)
            } else {
                // Fetched values take effect only after activate(). On failure, the previously
                // active values or the defaults remain.
                remoteConfig?.activate()?.addOnCompleteListener { activation ->
                    callback?.onResult(activation.isSuccessful)
                }
            }
        }

        // Registers every flag with the flag registry.
        runIfActive { bridge: ZentevanBridge ->
            bridge.publish(newConversationsEnabled)
            bridge.publish(newConversationsVariant1)
            bridge.publish(enableWorkInfo)
            bridge.publish(enableTeams)
            bridge.publish(enableBottomTabs)
            bridge.publish(enableTeamChannelCreation)
            bridge.publish(enableMidaTro)
            bridge.publish(autoVolume)
            bridge.publish(swapOnboardingForkOrder)
            bridge.publish(showAlternateTeamForkTitle)
            bridge.publish(showTeamOnboardingBadge)
            bridge.publish(showJoinChannelOnTeamFork)
            bridge.publish(enableManualInviteCoworkers)
            bridge.publish(enableDeepLinks)
            bridge.publish(showTeamsOnboardingSurvey)
            bridge.publish(enableWebexLogin)
            bridge.publish(enableCarMode)
            bridge.publish(enableChannelCategoriesSurvey)
        }
    }

    companion object {

        /**
         * Created eagerly with the companion. The constructor is private, so getInstance() always
         * returns this one object.
         */
        private val instance = FeatureFlags()
        @JvmStatic
        fun getInstance(): FeatureFlags {
            return instance
        }

        /**
         * Lets each Flag's fallback read through its owning instance's private getRemoteBoolean.
         */
        private fun readRemoteFlag(outerClass: FeatureFlags, key: String): Boolean {
            return outerClass.getRemoteBoolean(key)
        }
    }

}
