package com.seldezo.onboarding.viewmodel

import androidx.lifecycle.MutableLiveData
import app.language.TextFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import onboarding.FormValidator
import onboarding.OnboardingRouter
import onboarding2.OnboardingApi
import onboarding4.PendingTeamStore

/**
 * The dialog that changes the pending team's e-mail address: the server takes the new address,
 * sends a new code to it, and the stored team follows.
 */
class EmailEditViewModel(
    strings: TextFormatter,
    navigator: OnboardingRouter,
    private val validator: FormValidator,
    private val api: OnboardingApi,
    private val scope: CoroutineScope,
    private val store: PendingTeamStore
) : EmailViewModelBase(strings, navigator) {
    /** The confirmation screen behind the dialog; it reloads the team once the address changed. */
    var confirmationViewModel: EmailConfirmationViewModel? = null
    val email = MutableLiveData<String>()
    val emailError = MutableLiveData<String>()
    /** True once the address was changed; the dialog then closes. */
    val result = MutableLiveData(false)

    override fun refreshData() = Unit

    fun submit() {
        val address = email.value?.trim()
        val error = validator.validateEmail(address)
        emailError.value = error?.let { strings.lookupString(it.messageKey) } ?: ""
        if (error != null) return
        scope.launch {
            val changed = api.changeEmail(address!!)
            // The API's change has requested the new code itself.
            if (changed.success) {
                store.loadTeam()?.let { it.email = address; store.storeTeam(it) }
                launch(Dispatchers.Main) { EmailChangeResultCoroutine(this@EmailEditViewModel).invoke() }
            } else {
                postMessage(changed.message ?: strings.lookupString("onboarding_error_unknown"))
            }
        }
    }
}
