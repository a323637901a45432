/*
 * Reports the result of an invite send on the view model's observable values. A failure shows a
 * localized error chosen by errorKey and stops sending. A success shows the sent subtitle and icon
 * and, where skip is shown, swaps in a done button. After one second it either enables the action
 * (when resending) or clears the subtitle and icon and empties the form.
 */
package com.seldezo.plugininvite

import app.invite.InviteFormState
import com.ibnux.banten.R.id as ViewIds
import invite.errorKey
import kotlinx.coroutines.delay
import app.dialogs.IconState
import app.icons.Icons

internal suspend fun inviteSendCoroutine(success: Boolean, response: InviteResponse, payload: InviteFormState, viewModel: InviteViewModel) {
    if (!success) {
        // API call failed
        val key = response.errorKey(payload)
        viewModel.userError.value = viewModel.environment.strings.getString(key)
        viewModel.mutableSubtitle.value = null
        viewModel.isSending.value = false
        return
    }

    // Did actually send invite, do UI tweaks

    viewModel.mutableSubtitle.value = viewModel.environment.strings.getString("invite_sent")
    viewModel.mutableIcon.value = Icons.getDrawable("ic_accept")

    // The done item enables the action when tapped, and its lambda returns true to the IconState.
    if (viewModel.showSkip) {
        // add a done button to replace skip button
        viewModel.mutableItems.value = listOf(IconState(ViewIds.menu_skip,
                label = viewModel.environment.strings.getString("button_done")) {
                viewModel.mutableActionEnabled.value = true
                true
            })
    }

    // Suspends without blocking, so the sent state stays visible for 1000 ms.
    delay(1000)

    // Only success reaches here; a resend keeps the subtitle and icon and leaves isSending set.
    if (success && viewModel.resendUsername != null) {
        viewModel.mutableActionEnabled.value = true
        return
    }

    viewModel.mutableSubtitle.value = null
    viewModel.mutableIcon.value = null

    // Reset the form to its initial state
    viewModel.email.value  = ""
    viewModel.phoneNumber.value  = ""
    viewModel.prepopulatedName.value  = ""
    viewModel.isSending.value = false

}
