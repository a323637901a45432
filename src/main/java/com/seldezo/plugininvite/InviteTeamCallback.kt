/*
 * Handles the server's reply to a team invitation for a picked contact. A reply without a token
 * becomes a failed picker status with a localized error. Otherwise the reply's subject, text and
 * link, plus the contact's fields, go to a share sheet, and success is reported.
 */
package com.seldezo.plugininvite

import com.seldezo.ui.ShareHelper
import com.seldezo.ui.ShareInfo
import app.contactpicker.ContactPickerStatus
import app.contacts.DisplayInfo
import invite.errorMessageKey

internal class InviteTeamCallback(
  private val contact: DisplayInfo,
  private val viewModel: InviteTeamViewModel,
  private val onResult: (ContactPickerStatus) -> Unit,
  private val payload: TeamInvitePayload
) : (InviteResponse) -> Unit {
  override fun invoke(response: InviteResponse) {
    val token = response.token
    // Null and empty tokens both count as failure.
    if (token.isNullOrEmpty()) {
      viewModel.environment.logger.info("(InviteTeamViewModel) Error ${response.code}: ${response.error ?: "unknown"}")
      onResult(ContactPickerStatus(false, viewModel.environment.strings.getString(response.errorMessageKey(payload))))
      return
    }
    val message = contact.label
    val picture = contact.description
    val shareInfo = ShareInfo(response.subject, response.text).apply {
      imageUrl = picture
      extraText = message
      linkUrl = response.link
    }
    when {
      // Both branches share the same way, and the description only picks the log line. With no
      // current activity nothing is shared, but success is still reported.
      contact.description.isNullOrEmpty() -> {
        viewModel.environment.logger.warn("(InviteTeamViewModel) invite email $contact")
        viewModel.environment.activityTracker.currentActivity?.let { ShareHelper.share(it, shareInfo, false) }
      }

      else -> {
        viewModel.environment.logger.warn("(InviteTeamViewModel) invite phone $contact")
        viewModel.environment.activityTracker.currentActivity?.let { ShareHelper.share(it, shareInfo, false) }
      }
    }
    onResult(ContactPickerStatus(
      true, viewModel.environment.strings.getString("invite_team_generated")
    ))
  }
}
