package com.seldezo.plugininvite

import app.invite.InviteFormState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 *  When the server responds to an invite request, this class processes the response
 */
internal class InviteSendResponseHandler(private val viewModel: InviteViewModel,
                                         private val code: String,
                                         private val payload: InviteFormState) : (InviteResponse) -> Unit {
    /**
     * UI state is not touched here; it changes only inside the coroutine launched on the main
     * dispatcher below.
     */
    override fun invoke(response: InviteResponse) {
        // Success means a non-null, non-empty token. The response code is only logged.
        val success = !response.token.isNullOrEmpty()
        // The link is reported with the invite code and the "invite_page" source.
        if (success) {
            // success
            viewModel.sendInviteLink(code, "invite_page")
            viewModel.environment.logger.debug("(InviteViewModel) Success")
        } else {
            viewModel.environment.logger.info("(InviteViewModel) Error ${response.code}: ${response.error ?: "unknown"}")
        }

        // update the UI on the main thread
        GlobalScope.launch(Dispatchers.Main) { inviteSendCoroutine(success, response, payload, viewModel) }
    }
}
