package features

/**
 * The remote feature flags that plug-ins and screens read: inviting coworkers, deep links and
 * Webex sign-in.
 */
interface SettingsSource {
    val isInviteCoworkersEnabled: Boolean
    val isDeepLinksEnabled: Boolean
    val isWebexLoginEnabled: Boolean
    val isManualInviteCoworkersEnabled: Boolean
}
