package com.seldezo.plugininvite

import app.invite.InviteFormState
import com.ibnux.banten.R.id as ViewIds
import invite.errorKey
import kotlinx.coroutines.delay
import plugin.MenuButton

/**
 * Writes UI state, so it runs on the main dispatcher. On failure the form fields are left as
 * entered and only the error state is set.
 */
internal suspend fun inviteSendCoroutine(success: Boolean, response: InviteResponse, payload: InviteFormState, viewModel: InviteViewModel) {
    if (!success) {
        // API call failed
        val key = response.errorKey(payload)
        viewModel.errorText.value = viewModel.environment.strings.getString(key)
        viewModel.userError.value = null
        viewModel.inviter.value = false
        return
    }

    // Did actually send invite, do UI tweaks

    viewModel.userError.value = viewModel.environment.strings.getString("invite_sent")
    viewModel.buttonLabel.value = viewModel.services.icons.getIcon("ic_accept")

    if (viewModel.showSkip) {
        // add a done button to replace skip button
        viewModel.pickerLabelData.value = listOf(MenuButton(ViewIds.menu_skip,
                text = viewModel.environment.strings.getString("button_done"),
                onClick = { viewModel.teamMode.value = true }))
    }

    // Keeps the sent confirmation and accept icon on screen for one second before the form is
    // cleared.
    delay(1000)

    if (success && viewModel.resendUsername != null) {
        viewModel.teamMode.value = true
        return
    }

    viewModel.userError.value = null
    viewModel.buttonLabel.value = null

    // Reset the form to its initial state
    viewModel.email.value  = ""
    viewModel.phoneNumber.value  = ""
    viewModel.prepopulatedName.value  = ""
    viewModel.inviter.value = false

}
