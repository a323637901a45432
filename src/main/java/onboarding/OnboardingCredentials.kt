/*
 * Immutable value holding credential and config URLs, network name and optional host.
 */
package onboarding

data class OnboardingCredentials(
    val credentialsUrl: String,
    val configDownloadUrl: String,
    val networkName: String,
    val networkHost: String?,
)
