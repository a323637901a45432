package com.seldezo.onboarding.viewmodel

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import app.ui.AppGlobals
import app.language.TextFormatter
import app.signin.SignInContext
import app.signin.SignInMethod
import app.sort.LinkHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import onboarding.FormValidator
import onboarding.OnboardingRouter
import onboarding2.OnboardingApi
import onboarding4.PendingTeamStore
import team.TeamServer

/**
 * The e-mail confirmation screen: the code sent to the creator's address verifies the pending
 * team, and the app then signs in to the new team through its sign-in link.
 */
class EmailConfirmationViewModel(
    strings: TextFormatter,
    navigator: OnboardingRouter,
    private val validator: FormValidator,
    private val linkHandler: LinkHandler,
    val api: OnboardingApi,
    val scope: CoroutineScope,
    val pendingTeamStore: PendingTeamStore
) : EmailViewModelBase(strings, navigator) {
    val code = MutableLiveData<String>()
    val codeError = MutableLiveData<String>()
    val loading = MutableLiveData(false)

    /** Restores the stored pending team into the API (EmailConfirmationInitCoroutine). */
    override fun refreshData() {
        scope.launch { EmailConfirmationInitCoroutine(this@EmailConfirmationViewModel).invoke() }
    }

    fun handleConfirmEmailClick() {
        val entered = code.value?.trim()
        val error = validator.validateCode(entered)
        codeError.value = error?.let { strings.lookupString(it.messageKey) } ?: ""
        if (error != null) return
        loading.value = true
        scope.launch {
            val result = api.verifyTeamCode(entered!!)
            val team = result.data
            if (result.success && team != null) {
                // The created team signs in like a team sign-in link: its code is in message.
                val base = "https://" + TeamServer.getApiHost() + "/teams/" + team.networkName + "/aso/" + team.message
                linkHandler.openLink(base + "/credentials", base + "/config", team.networkHost,
                    SignInContext(SignInMethod.LINK), EmailSubmitResultCallback(this@EmailConfirmationViewModel))
            } else {
                launch(Dispatchers.Main) {
                    loading.value = false
                    // The message is a key of the pack (OnboardingClient's "not_found") or the server's words.
                    postMessage(strings.lookupString(result.message ?: "onboarding_error_unknown"))
                }
            }
        }
    }

    /** Opens the device's mail app, where the code arrived. */
    fun handleOpenEmailAppClick() {
        val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            AppGlobals.appContext.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            postMessage(strings.lookupString("onboarding_error_unknown"))
        }
    }

    /** Asks the server to send the code again. */
    fun handleResendClick() {
        scope.launch {
            val result = api.requestVerification()
            if (!result.success) {
                postMessage(result.message ?: strings.lookupString("onboarding_error_unknown"))
            }
        }
    }
}
