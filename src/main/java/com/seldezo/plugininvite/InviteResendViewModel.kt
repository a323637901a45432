package com.seldezo.plugininvite

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.analytics.core.PropertySink
import app.contacts.model.Contact
import app.invite.InviteFormState
import app.json.JsonParser
import app.language.TextFormatter
import app.ui.AccountRepositoryImpl
import contacts.ContactsStore
import invite.errorKey
import javax.inject.Provider
import org.json.JSONObject
import team.AccountPlanResolver

/**
 * Sends a contact's stored invitation again (the resend dialog). sendState is true while the
 * invitation is on its way and false once the reply is in; bodyText then tells the outcome.
 */
class InviteResendViewModel(
    private val texts: TextFormatter,
    private val inviter: InviterImpl,
    contacts: ContactsStore,
    analytics: PropertySink,
    accounts: AccountRepositoryImpl,
    loggedIn: Boolean,
    history: Provider<*>,
    plans: AccountPlanResolver
) : ViewModel() {
    private val mutableSendState = MutableLiveData<Boolean>()
    private val mutableBodyText = MutableLiveData<String?>(texts.getString("invite_sending"))
    val sendState: LiveData<Boolean> = mutableSendState
    val bodyText: LiveData<String?> = mutableBodyText
    val buttonText: LiveData<String?> = MutableLiveData(texts.getString("button_ok"))

    /**
     * payload is the stored invitation as JSON: a team invitation when it names a coworker.
     */
    fun setup(contact: Contact, payload: String) {
        val type = if (JSONObject(payload).has("coworker")) TeamInvitePayload::class.java else SeldezoWorkInvitePayload::class.java
        val form: InviteFormState = JsonParser().fromJson(arrayOf(payload.toByteArray()), type) ?: return
        mutableSendState.value = true
        inviter.invite(form, contact.getName()) { response ->
            val text = if (response.token.isNullOrEmpty()) texts.getString(response.errorKey(form)) else texts.getString("invite_sent")
            mutableBodyText.postValue(text)
            mutableSendState.postValue(false)
        }
    }
}
