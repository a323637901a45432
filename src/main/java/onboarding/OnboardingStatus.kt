/*
 * Read-only flags describing progress through onboarding, from sign-in to completion.
 */
package onboarding

interface OnboardingStatus {
    val isSignedIn: Boolean
    val isAccountReady: Boolean
    val isNetworkSelected: Boolean
    val isTeamNameValid: Boolean
    val isComplete: Boolean
}
