package com.seldezo.plugininvite

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.contactpicker.ContactPickerManager
import app.contactpicker.ContactPickerStatus
import app.contacts.DisplayInfo
import app.core.ServerClock
import app.core.StringUtils
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInViewModel
import invite.InviteServerApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * View model of the team invite screen (layout activity_invite_team, ShareInviteBindingImpl): the
 * address or number typed, or a contact picked from the input, is invited through the team API,
 * and the invitation link is shared.
 */
class InviteTeamViewModel(
    environment: PlugInEnvironment, bundle: Bundle?
) : PlugInViewModel(environment, bundle) {
    override fun isEnabledByDefault(): Boolean = true

    internal val inviter = InviterImpl(
        InviteServerApi(environment.accountRepository, environment.serializer, CoroutineScope(Dispatchers.IO), environment.logger),
        environment)

    /** The screen's text (a failed invitation's message), error, send label and input. */
    internal val text = MutableLiveData<String?>()
    internal val errorText = MutableLiveData<CharSequence?>()
    internal val buttonLabel = MutableLiveData<String?>(environment.strings.getString("invite_button"))
    private val input = MutableLiveData<String>()
    private val inputHint = MutableLiveData(environment.strings.getString("invite_email_hint"))
    private val hintVisible = errorText.map { !it.isNullOrEmpty() }

    init {
        mutableTitle.value = environment.strings.getString("invite_title_team")
    }

    fun getSendButtonText(): LiveData<String?> = buttonLabel
    fun getTitleText(): LiveData<String?> = text
    fun getHintText(): LiveData<CharSequence?> = errorText
    fun getHintVisible(): LiveData<Boolean> = hintVisible
    fun getInputHint(): LiveData<String> = inputHint
    fun getInputText(): LiveData<String> = input
    fun getToolbarTitle(): LiveData<String> = title
    fun getInProgress(): LiveData<Boolean> = busy

    fun onInputTextChanged(value: CharSequence) {
        input.value = value.toString()
    }

    /** A click on the input picks the coworker from the contacts. */
    fun onInputClick() = onPick()

    /** Invites the text typed: an e-mail address by e-mail, anything else as a phone number. */
    fun onSendClick() {
        val address = (input.value ?: "").trim()
        val email = StringUtils.isEmailAddress(address)
        val payload = TeamInvitePayload(environment.account?.getUsername() ?: "", fullName = address,
            phone = if (email) null else address, email = if (email) address else null,
            serverTimeSeconds = ServerClock.getDeviceTime() / 1000)
        errorText.value = null
        mutableBusy.value = true
        inviter.invite(payload, null, ShareInviteResponseHandler(this, payload))
    }

    /** Closes the screen, as its actionEnabled does. */
    fun close() {
        mutableActionEnabled.value = true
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
