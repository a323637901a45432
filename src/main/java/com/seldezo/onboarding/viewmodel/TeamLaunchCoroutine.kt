/*
 * Chooses where onboarding goes next: it loads any saved team, then navigates on the main
 * dispatcher.
 */
package com.seldezo.onboarding.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TeamLaunchCoroutine(private val viewModel: OnboardingFlowChoiceViewModel):
        suspend () -> Unit {
    override suspend fun invoke() {
        val possibleNetwork = viewModel.store.loadTeam()
        viewModel.scope.launch(Dispatchers.Main) {
            // The survey opens only when no team is saved and teams are supported. Otherwise the
            // flow goes to team creation.
            if (possibleNetwork == null && viewModel.hasTeamSupport) {
                viewModel.navigator.showIndustrySurvey(viewModel.surveys.getIndustryQuestion())
            } else {
                viewModel.navigator.showTeamCreation()
            }
        }
    }
}
