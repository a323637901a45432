/*
 * Turns an invite response into one ContactPickerStatus per call. A token that is neither null nor
 * empty means success: the invite link goes out for the payload's phone number under
 * "address_book", and the status carries the localized sent text. Otherwise the code and error are
 * logged, and the status carries the message that errorKey picks.
 */
package com.seldezo.plugininvite

import app.contactpicker.ContactPickerStatus
import app.invite.InviteFormState
import invite.errorKey

/**
 * when the server responds to an invite call, this class handles it and handles success / errors appropriately
 */
internal class InviteSendResultHandler(
        private val viewModel: InviteViewModel,
        private val payload: InviteFormState,
        private val callback: (ContactPickerStatus) -> Unit) : ((InviteResponse) -> Unit) {

    override fun invoke(response: InviteResponse) {
        val token = response.token
        // A null token and an empty token both count as failure.
        val success = !token.isNullOrEmpty()
        if (success) {
            // success
            viewModel.sendInviteLink(payload.getPhoneNumber(), "address_book")
            callback.invoke(ContactPickerStatus(true, viewModel.environment.strings.getString("invite_sent")))
        } else {
            // failure
            viewModel.environment.logger.info("(InviteViewModel) Error ${response.code}: ${response.error ?: "unknown"}")
            val key = response.errorKey(payload)
            callback.invoke(ContactPickerStatus(false, viewModel.environment.strings.getString(key)))
        }
    }
}
