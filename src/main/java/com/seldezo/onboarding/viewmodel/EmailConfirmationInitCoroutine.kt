package com.seldezo.onboarding.viewmodel

/**
 * Restores the pending registration, if one is available, into the onboarding API.
 */
internal class EmailConfirmationInitCoroutine(
    private val viewModel: EmailConfirmationViewModel
) : suspend () -> Unit {
    override suspend fun invoke() {
        val registration = viewModel.pendingTeamStore.loadTeam()
        // When nothing was saved, the API keeps its current pending team.
        if (registration != null) {
            viewModel.api.setPendingInfo(registration)
        }
    }
}
