package com.seldezo.onboarding.viewmodel

/**
 * Restores the pending registration, if one is available, into the team handler.
 */
private class EmailConfirmationInitCoroutine(
    private val viewModel: EmailConfirmationViewModel
) : suspend () -> Unit {
    override suspend fun invoke() {
        val registration = viewModel.pendingTeamStore.load()
        // When nothing was saved, the team handler keeps its current state.
        if (registration != null) {
            viewModel.teamHandler.restore(registration)
        }
    }
}
