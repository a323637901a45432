package com.seldezo.onboarding.viewmodel

import androidx.lifecycle.MutableLiveData
import app.ui.AccountSettings
import app.core2.FeatureFlags
import app.language.TextFormatter
import com.seldezo.onboarding.api.OnboardingPendingTeamInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import onboarding.FormValidator
import onboarding.OnboardingListener
import onboarding.OnboardingRouter
import onboarding.TeamInformation
import onboarding2.OnboardingApi
import onboarding4.PendingTeamStore

/**
 * The team creation screen: the creator's name, e-mail and the team name. submit checks them and
 * asks the server for a pending team; on success the team is stored and the e-mail confirmation
 * screen follows.
 */
class TeamCreationViewModel(
    strings: TextFormatter,
    navigator: OnboardingRouter,
    private val flags: FeatureFlags,
    private val validator: FormValidator,
    private val store: PendingTeamStore,
    private val api: OnboardingApi,
    private val scope: CoroutineScope,
    private val customization: AccountSettings
) : EmailViewModelBase(strings, navigator) {
    /** The onboarding analytics; set by the view-model factory after construction. */
    lateinit var analytics: OnboardingListener

    val creatorName = MutableLiveData<String>()
    val email = MutableLiveData<String>()
    val teamName = MutableLiveData<String>()
    val creatorNameError = MutableLiveData<String>()
    val emailError = MutableLiveData<String>()
    val teamNameError = MutableLiveData<String>()
    val loading = MutableLiveData(false)

    private var pendingTeam: OnboardingPendingTeamInfo? = null

    override fun refreshData() = Unit

    fun submit() {
        val name = creatorName.value?.trim()
        val address = email.value?.trim()
        val team = teamName.value?.trim()
        creatorNameError.value = validator.validateRequired(name)?.let { strings.lookupString(it.messageKey) } ?: ""
        emailError.value = validator.validateEmail(address)?.let { strings.lookupString(it.messageKey) } ?: ""
        teamNameError.value = validator.validateTeamName(team)?.let { strings.lookupString(it.messageKey) } ?: ""
        if (creatorNameError.value != "" || emailError.value != "" || teamNameError.value != "") return
        val info = TeamInformation(name!!, address!!, team!!)
        loading.value = true
        scope.launch {
            val result = api.requestPendingTeam(info)
            launch(Dispatchers.Main) {
                loading.value = false
                val created = result.data
                if (result.success && created != null) {
                    pendingTeam = created
                    launch { TeamApiResultCoroutine(this@TeamCreationViewModel, info).invoke() }
                } else {
                    postMessage(result.message ?: strings.lookupString("onboarding_error_unknown"))
                }
            }
        }
    }

    /** Keeps the pending team the server created, so the confirmation screen finds it. */
    fun saveTeam(info: TeamInformation) {
        val created = pendingTeam ?: return
        scope.launch { store.saveTeam(info, created) }
    }
}
