package com.seldezo.plugininvite

import android.os.Bundle
import app.contactpicker.ContactPickerManager
import app.contactpicker.ContactPickerStatus
import app.contacts.DisplayInfo
import app.core.ServerClock
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInViewModel
import invite.InviteServerApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * View model of the team invite screen: a picked contact is invited through the team API, and the
 * invitation link is shared by e-mail or SMS.
 */
class InviteTeamViewModel(
    environment: PlugInEnvironment, bundle: Bundle?
) : PlugInViewModel(environment, bundle) {
    override fun isEnabledByDefault(): Boolean = true

    internal val inviter = InviterImpl(
        InviteServerApi(environment.accountRepository, environment.serializer, CoroutineScope(Dispatchers.IO), environment.logger),
        environment)

    init {
        mutableTitle.value = environment.strings.getString("invite_title_team")
    }

    fun onPick() {
        ContactPickerManager.pick { contact: DisplayInfo?, onResult: (ContactPickerStatus) -> Unit ->
            // A contact is invited by its e-mail address (label) or phone number (description).
            if (contact == null || (contact.label == null && contact.description == null)) {
                onResult(ContactPickerStatus(false, environment.strings.getString("invite_error_unknown")))
            } else {
                val payload = TeamInvitePayload(
                    environment.account?.getUsername() ?: "",
                    fullName = contact.name,
                    phone = contact.description,
                    email = contact.label,
                    serverTimeSeconds = ServerClock.getDeviceTime() / 1000
                )
                inviter.invite(payload, null, InviteTeamCallback(contact, this, onResult, payload))
            }
        }
    }
}
