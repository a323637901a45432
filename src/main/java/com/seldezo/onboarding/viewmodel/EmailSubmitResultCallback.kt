/*
 * Handles the result of an email submission. On success or failure it clears the loading flag on
 * the main dispatcher, then either finishes the onboarding flow or posts an error message.
 */
package com.seldezo.onboarding.viewmodel

import app.ui.CustomizationCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EmailSubmitResultCallback(private val viewModel: EmailConfirmationViewModel) : CustomizationCallback() {
    override fun onSuccess() {
        viewModel.scope.launch(Dispatchers.Main) {
            viewModel.loading.postValue(false)
            viewModel.navigator.finishFlow()
        }
    }

    override fun onFailure(error: CustomizationCallback.FetchError) {
        viewModel.scope.launch(Dispatchers.Main) {
            viewModel.loading.postValue(false)
            // Every failure shows the same generic string, whatever the error passed in.
            viewModel.postMessage(viewModel.strings.lookupString("onboarding_error_unknown"))
        }
    }
}
