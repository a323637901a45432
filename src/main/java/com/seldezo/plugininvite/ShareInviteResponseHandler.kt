package com.seldezo.plugininvite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Parses a response from the server indicating whether the invite call was successful
 */
internal class ShareInviteResponseHandler(private val viewModel: InviteTeamViewModel,
                                          private val payload: TeamInvitePayload) : (InviteResponse) -> Unit {
    /**
     * Only logs here. All view model changes happen in the coroutine launched on the main
     * dispatcher.
     */
    override fun invoke(response: InviteResponse) {
        // Success depends only on a non-empty token. The response code is logged but not checked.
        val success = !response.token.isNullOrEmpty()
        if (success) {
            // success
            viewModel.environment.logger.debug("(ShareInviteViewModel) Success")
        } else {
            viewModel.environment.logger.info("(ShareInviteViewModel) Error ${response.code}: ${response.error ?: "unknown"}")
        }

        // update the UI on the main thread
        GlobalScope.launch(Dispatchers.Main) { shareInviteSendCoroutine(success, response, payload, viewModel) }
    }
}
