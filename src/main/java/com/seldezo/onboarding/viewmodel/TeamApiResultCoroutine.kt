/*
 * Runs after the team API returns. It saves the team first, then opens email confirmation for the
 * creator's address.
 */
package com.seldezo.onboarding.viewmodel

import onboarding.TeamInformation

internal class TeamApiResultCoroutine(
        private val viewModel: TeamCreationViewModel,
        private val apiResult: TeamInformation
):
        suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.saveTeam(apiResult)
        viewModel.navigator.showEmailConfirmation(apiResult.creatorEmail)
    }
}
