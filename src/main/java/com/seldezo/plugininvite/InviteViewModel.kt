/*
 * Backs the invite screen. The view writes name, email, phone, country code, phone validity and
 * the selected tab through the setters, and reads labels, errors and sending state through
 * read-only LiveData views of the same holders. invite() validates the typed input, builds a team
 * or standard payload depending on the account type, and hands it to the inviter. onPick() routes
 * a picked contact through sendInvite(), which builds the same kind of payload from the contact's
 * fields. Errors are shown by writing userError, and every user-facing string comes from the
 * environment's string table.
 */
package com.seldezo.plugininvite

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInViewModel
import app.contactpicker.ContactPickerManager
import app.contactpicker.ContactPickerStatus
import app.contacts.DisplayInfo
import app.core.ServerClock
import app.core.StringUtils
import app.di2.InstanceProvider
import app.dialogs.IconState
import invite.InviteServerApi
import invite.NotificationCallback
import com.ibnux.banten.R.id as ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import team.AccountPlanResolver

class InviteViewModel(
  environment: PlugInEnvironment, bundle: Bundle?
) : PlugInViewModel(environment, bundle) {
  override fun isEnabledByDefault(): Boolean = true

  internal val userError: MutableLiveData<CharSequence> = MutableLiveData()
  internal val email: MutableLiveData<String> = MutableLiveData()
  internal val phoneNumber: MutableLiveData<String> = MutableLiveData()
  private val phoneValid: MutableLiveData<Boolean> = MutableLiveData()
  private val countryCode: MutableLiveData<String> = MutableLiveData()
  internal val isSending: MutableLiveData<Boolean> = MutableLiveData()
  private val selectedTab: MutableLiveData<Int> = MutableLiveData()
  /**
   * Seeded from the launch bundle, and also the holder that setName() writes and the name view
   * reads. It is null when there is no bundle or the key is absent.
   */
  internal val prepopulatedName:MutableLiveData<String> = MutableLiveData(bundle?.getString("com.seldezo.plugininvite.PREPOPULATE_NAME"))
  private val nameHintValue = MutableLiveData<String>()
  private val emailHintValue = MutableLiveData<String>()
  private val pickerLabelValue = MutableLiveData<String>()
  private val emailTabLabelValue = MutableLiveData<String>()
  private val smsTabLabelValue = MutableLiveData<String>()
  val errorText: LiveData<CharSequence> = userError
  val nameHint: LiveData<String> = nameHintValue
  val emailHint: LiveData<String> = emailHintValue
  val buttonLabel: LiveData<String> = MutableLiveData(environment.strings.getString("invite_button"))
  val name: LiveData<String> = prepopulatedName
  val emailInput: LiveData<String> = email
  val phoneInput: LiveData<String> = phoneNumber
  val sendingState: LiveData<Boolean> = isSending
  val pickerLabel: LiveData<String> = pickerLabelValue
  val tabIndex: LiveData<Int> = selectedTab
  val emailTabLabel: LiveData<String> = emailTabLabelValue
  val smsTabLabel: LiveData<String> = smsTabLabelValue
  /**
   * False when the bundle is null or lacks the key, so the skip item is then not added.
   */
  internal val showSkip = bundle?.getBoolean("com.seldezo.plugininvite.SHOW_SKIP") ?: false
  internal val resendUsername: String? = bundle?.getString("com.seldezo.plugininvite.RESEND_USERNAME")
  /**
   * Null while userError is null, as invite() leaves it after sending. False for the empty string
   * set by init and clearError(), and true for any message.
   */
  val hasError: LiveData<Boolean?> = userError.map { error ->
    error?.isNotEmpty()
  }
  /**
   * Resolved on the first read of isTeam, which happens in init, so the account type is read once
   * per view model.
   */
  private val isTeamLazy: Lazy<Boolean> = lazy(InviteViewModelSettingsProvider(environment))
  private lateinit var inviter: NotificationCallback
  private val isTeam: Boolean
  get() = isTeamLazy.value

  init {
    // Only team accounts get a server API; other accounts pass null to InviterImpl.
    inviter = InviterImpl(
      if (isTeam) InviteServerApi(environment.accountRepository, environment.serializer, CoroutineScope(Dispatchers.IO), environment.logger) else null,
      environment)
    mutableTitle.value = environment.strings.getString(if (isTeam) "invite_title_team" else "invite_title")
    userError.value = ""
    nameHintValue.value = environment.strings.getString("invite_name_hint")
    emailTabLabelValue.value = environment.strings.getString("invite_email_tab")
    smsTabLabelValue.value = environment.strings.getString("invite_sms_tab")
    emailHintValue.value = environment.strings.getString("invite_email_hint")
    pickerLabelValue.value = environment.strings.getString("invite_picker")
    mutableActionEnabled.value = false
    mutableOptionEnabled.value = true
    selectedTab.value = 0
    phoneValid.value = false
    this.countryCode.value = ""
    // The skip item's handler enables the action and returns true.
    if (showSkip) {
      mutableItems.value = listOf(IconState(
        ViewIds.menu_skip,
        label = environment.strings.getString("button_skip"),
      ) {
        mutableActionEnabled.value = true
        true
      })
    }
  }

  fun setPhoneValid(value: Boolean) {
    phoneValid.value = value
  }

  fun setSelectedTab(value: Int) {
    selectedTab.value = value
  }

  fun setName(value: CharSequence) {
    prepopulatedName.value = value.toString()
  }

  fun setEmail(value: CharSequence) {
    email.value = value.toString()
  }

  fun setPhoneNumber(value: CharSequence) {
    phoneNumber.value = value.toString()
  }

  /**
   * Changing the country also clears any shown error.
   */
  fun setCountryCode(countryCode: String) {
    this.countryCode.value = countryCode
    clearError()
  }

  fun clearError() {
    environment.logger.warn("(InviteViewModel) clearError")
    userError.value = ""
  }

  fun onPick() {
    environment.logger.warn("(InviteViewModel) onPick")
    userError.value = ""
    // The picker calls back with the chosen contact and a result sink, and both go to sendInvite
    // together with this view model.
    ContactPickerManager.pick {
      contact: DisplayInfo?, onResult: (ContactPickerStatus) -> Unit ->
      sendInvite(this, contact, onResult)
    }
  }

  interface BooleanCallback {
    fun onResult(result: Boolean)
  }

  interface TabListener {
    fun onTabChanged(index: Int)
  }

  interface StringCallback {
    fun onCountryCode(code: String)
  }

  interface ResultCallback {
    fun onComplete(success: Boolean)
  }

  /**
   * Checks run in order: first a non-blank trimmed name, then the field of the selected tab. The
   * first failure writes userError and returns before anything is sent.
   */
  fun invite() {
    userError.value = null
    val name = name.value?.trim()
    when {
      name.isNullOrEmpty() -> {
        userError.value = environment.strings.getString("invite_name_error")
        return
      }
    }

    // Validate input.
    var emailAddress: String? = null
    var phone: String? = null
    // Tab 0 needs a valid email and tab 1 a phone marked valid. Any other tab, or a null tab,
    // leaves both email and phone null and still sends.
    when (tabIndex.value) {
      0 -> {
        emailAddress = (email.value ?: "").trim()
        when {
          !StringUtils.isEmailAddress(emailAddress) -> {
            userError.value = environment.strings.getString("invite_error_invalid_email")
            return
          }

        }
      }

      1 -> {
        // A null validity flag counts as invalid, the same as false.
        when (phoneValid.value) {
          true -> Unit
          else -> {
            userError.value = environment.strings.getString("invite_error_invalid_phone")
            return
          }

        }

        val number = (phoneNumber.value ?: "").trim()
        // Country code and number are joined and stripped to digits. For example, code "12" and
        // number "(345) 678-90" give "1234567890".
        val formattedNumber = (this.countryCode.value ?: "").trim() + number
        phone = StringBuilder().apply {
          formattedNumber.forEach { char -> if(char.isDigit()) append(char) }
        }.toString()
      }
    }

    // Do invite.
    isSending.value = true
    mutableIcon.value = null
    mutableSubtitle.value = environment.strings.getString("invite_sending")
    // Without an account, username and network fall back to empty strings.
    val username = environment.account?.getUsername() ?: ""
    val network = environment.account?.getHost() ?: ""
    environment.logger.warn("(InviteViewModel) Inviting $name $emailAddress $phone")
    // Team payloads carry the device time in whole seconds, so 12,345 ms becomes 12. Standard
    // payloads carry the account host as the network.
    val payload = when {
      isTeam -> TeamInvitePayload(
        username,
        fullName = name,
        phone = phone,
        email = emailAddress,
        serverTimeSeconds = (ServerClock.getDeviceTime() / 1000)
      )

      else -> SeldezoWorkInvitePayload(
        username = username,
        network = network,
        fullName = name,
        phone = phone,
        email = emailAddress
      )
    }
    userError.value = null
    // The result handler is keyed by the email, or by the phone when no email was collected, or by
    // an empty string.
    inviter.invite(
      payload = payload,
      resendUser = resendUsername,
      onResult = InviteSendResponseHandler(
        viewModel = this,
        code = emailAddress ?: phone ?: "",
        payload = payload
      )
    )
  }

  /**
   * Resolves the current account's plan and reports the invitation link to analytics, with the
   * kind of invitation.
   */
  fun sendInviteLink(link: String, phoneNumber: String?) {
    // The team flag both builds the plan resolver and is reported to analytics. A null phone is
    // sent as an empty string.
    val planEnabled = environment.accountType.isTeam
    val accountPlan = AccountPlanResolver(
      InstanceProvider(planEnabled), environment.accountRepository
    ).planFor(environment.account)
    environment.analytics.onInvite(link, phoneNumber ?: "", planEnabled, accountPlan)
  }

  companion object {
    fun sendInvite(
      viewModel: InviteViewModel, contact: DisplayInfo?, onResult: (ContactPickerStatus) -> Unit
    ) {
      when {
        // A contact needs a label or a description. Null contacts, and contacts with neither, fail
        // at once with a generic error and nothing is sent.
        contact == null || (contact.label == null && contact.description == null) -> {
          val error = viewModel.environment.strings.getString("invite_error_unknown")
          onResult(ContactPickerStatus(false, error))
        }

        else -> {
          // The contact's label is used as the email and its description as the phone. Unlike
          // invite(), no resend user is passed.
          val username = viewModel.environment.account?.getUsername() ?: ""
          val network = viewModel.environment.account?.getHost() ?: ""
          val payload = when {
            viewModel.isTeam -> TeamInvitePayload(
              username,
              fullName = contact.name,
              phone = contact.description,
              email = contact.label,
              serverTimeSeconds = (ServerClock.getDeviceTime() / 1000)
            )

            else -> SeldezoWorkInvitePayload(
              username = username,
              network = network,
              fullName = contact.name,
              phone = contact.description,
              email = contact.label
            )
          }
          viewModel.inviter.invite(
            payload = payload,
            resendUser = null,
            onResult = InviteSendResultHandler(
              viewModel = viewModel, payload = payload, callback = onResult
            )
          )
        }
      }
    }
  }
}
