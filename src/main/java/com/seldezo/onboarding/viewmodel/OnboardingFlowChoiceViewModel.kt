package com.seldezo.onboarding.viewmodel

import app.core2.FeatureFlags
import app.language.TextFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import onboarding.OnboardingRouter
import onboarding3.TeamsSurvey
import onboarding4.PendingTeamStore

/**
 * The first onboarding screen: the user chooses to create a team. The industry survey comes first
 * unless a pending team is stored or the app has no team support.
 */
class OnboardingFlowChoiceViewModel(
    strings: TextFormatter,
    navigator: OnboardingRouter,
    val scope: CoroutineScope,
    val store: PendingTeamStore,
    private val flags: FeatureFlags,
    val surveys: TeamsSurvey
) : EmailViewModelBase(strings, navigator) {

    /** The remote flag that shows the teams onboarding survey (isAccountReady is its getter). */
    val hasTeamSupport: Boolean
        get() = flags.isAccountReady

    override fun refreshData() = Unit

    /** The contacts path instead of a team: the flow choice callback takes over. */
    fun handleContactsImportClick() {
        navigator.onFlowChoice()
    }

    /** Importing users also leaves the team path through the flow choice callback. */
    fun handleImportUsingButtonClick() {
        navigator.onFlowChoice()
    }

    /** Reads the stored pending team on the scope, then navigates (TeamLaunchCoroutine). */
    fun onChoiceClicked() {
        scope.launch { TeamLaunchCoroutine(this@OnboardingFlowChoiceViewModel).invoke() }
    }
}
