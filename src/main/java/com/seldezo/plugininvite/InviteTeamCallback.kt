package com.seldezo.plugininvite

import com.seldezo.ui.ShareInfo
import app.contactpicker.ContactPickerStatus
import app.contacts.DisplayInfo
import invite.errorMessageKey

/**
 * Handles the server reply to a picked contact's team invite and reports the outcome to the
 * picker.
 */
internal class InviteTeamCallback(
  private val contact: DisplayInfo,
  private val viewModel: InviteTeamViewModel,
  private val onResult: (ContactPickerStatus) -> Unit,
  private val payload: TeamInvitePayload
) : (InviteResponse) -> Unit {
  override fun invoke(response: InviteResponse) {
    val token = response.token
    // A null or empty token means failure. The error text key is chosen from the response and the
    // payload.
    if (token.isNullOrEmpty()) {
      viewModel.user.logger.info("(InviteTeamViewModel) Error ${response.code}: ${response.error ?: "unknown"}")
      onResult(ContactPickerStatus(false, viewModel.user.language.getString(response.errorMessageKey(payload))))
      return
    }
    val message = contact.email
    val picture = contact.phone
    val shareInfo = ShareInfo(response.subject, response.text).apply {
      imageUrl = picture
      extraText = message
      linkUrl = response.link
    }
    when {
      // A contact with no phone is invited by email. Any phone number means SMS.
      contact.phone.isNullOrEmpty() -> {
        viewModel.user.logger.warn("(InviteTeamViewModel) invite email $contact")
        viewModel.user.shareManager.shareByEmail(viewModel.user.uiManager.currentActivity!!, shareInfo, false)
      }

      else -> {
        viewModel.user.logger.warn("(InviteTeamViewModel) invite phone $contact")
        viewModel.user.shareManager.shareBySms(viewModel.user.uiManager.currentActivity, shareInfo)
      }
    }
    // Success is reported once the share call returns.
    onResult(ContactPickerStatus(
      true, viewModel.user.language.getString("invite_team_generated")
    ))
  }
}
