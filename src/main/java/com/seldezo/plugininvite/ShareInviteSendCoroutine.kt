/*
 * Applies a team invite response on the calling thread; despite its name, it does not suspend. A
 * failure writes the localized error into text and clears busy, and the window stays open. A
 * success shares the response's subject and text, with the payload URL as extra text, then clears
 * the labels and closes.
 */
package com.seldezo.plugininvite

import com.seldezo.ui.ShareHelper
import com.seldezo.ui.ShareInfo
import invite.errorKey

internal fun shareInviteSendCoroutine(success: Boolean, response: InviteResponse, payload: TeamInvitePayload, viewModel: InviteTeamViewModel) {
    if (!success) {
        // API call failed
        val key = response.errorKey(payload)
        // The error message goes into text, not errorText, which is cleared.
        viewModel.text.value = viewModel.environment.strings.getString(key)
        viewModel.errorText.value = null
        viewModel.mutableBusy.value = false
        return
    }

    // share the invite on success
    viewModel.environment.activityTracker.currentActivity?.let { activity->
        payload.url.let { extraText->
            ShareInfo(response.subject, response.text).apply {
                imageUrl = null
                this.extraText = extraText
                // The response's image URL is passed as the link, and the image itself is left
                // null.
                linkUrl = response.imageUrl
                ShareHelper.share(activity, this, false)
            }
        }
    }

    // close the window
    viewModel.errorText.value = null
    viewModel.buttonLabel.value = null
    viewModel.mutableTitle.value = ""
    viewModel.mutableBusy.value = false
    // The window closes even when no current activity existed, so nothing was shared.
    viewModel.close()
}
