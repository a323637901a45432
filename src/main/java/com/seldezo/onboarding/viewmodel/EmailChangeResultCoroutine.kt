package com.seldezo.onboarding.viewmodel

internal class EmailChangeResultCoroutine(
    private val viewModel: EmailEditViewModel
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Let the confirmation view model refresh its data.
        viewModel.confirmationViewModel?.refreshData()

        // Set after the refresh call so observers see updated data.
        viewModel.result.value = true
    }
}
