package com.seldezo.plugininvite

import com.seldezo.ui.ShareInfo
import invite.errorKey

/**
 * On failure the message goes to text rather than errorText, busy is cleared, and the window stays
 * open.
 */
internal fun shareInviteSendCoroutine(success: Boolean, response: InviteResponse, payload: TeamInvitePayload, viewModel: ShareInviteViewModel) {
    if (!success) {
        // API call failed
        val key = response.errorKey(payload)
        viewModel.text.value = viewModel.environment.strings.getString(key)
        viewModel.errorText.value = null
        viewModel.busy.value = false
        return
    }

    // share the invite on success
    viewModel.services.mainUi.activity?.let { activity->
        payload.url.let { extraText->
            ShareInfo(response.subject, response.text).apply {
                imageUrl = null
                this.extraText = extraText
                // The response imageUrl is passed as linkUrl while imageUrl stays null, and the
                // payload URL becomes the extra text.
                linkUrl = response.imageUrl
                viewModel.services.sharing.show(activity, this, false)
            }
        }
    }

    // close the window
    viewModel.errorText.value = null
    viewModel.buttonLabel.value = null
    viewModel.title.value = ""
    viewModel.busy.value = false
    // The window closes even when no activity was available to show the share sheet.
    viewModel.close()
}
