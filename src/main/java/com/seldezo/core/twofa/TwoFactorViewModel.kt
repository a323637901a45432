/*
 * Drives a two-factor sign-in screen. The init block reads the email, sign-in context, login mode
 * and a JSON account from the bundle, and fills the display LiveData from environment strings. It
 * also subscribes to ApplicationScope event codes 1 and 2, which log sign-in completion or failure
 * and clear the connecting state. Typed text goes into codeData, and onContinueClicked checks it
 * before submitCode passes the account, code, mode and context to signInManager. The public
 * LiveData are derived from private mutable sources, and onCleared disposes the event
 * subscriptions.
 */
package com.seldezo.core.twofa

import app.account.Account2
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import scope.ApplicationScope
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInViewModel
import app.chat.AppServices
import events.Event
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.request.MessageEntry
import io.reactivex.rxjava3.kotlin.addTo
import app.signin.SignInContext
import app.ui.AppGlobals
import app.ui.LoginMode

class TwoFactorViewModel(environment: PlugInEnvironment, bundle: Bundle?) : PlugInViewModel(environment, bundle) {

	// Public properties

	override fun isEnabledByDefault() = enabled
	val code: LiveData<String>
	val continueLabel: LiveData<String>
	val connecting: LiveData<Boolean>
	val canContinue: LiveData<Boolean>
	val resendLabel: LiveData<String>
	val userError: LiveData<CharSequence>
	val hint: LiveData<String>
	val email: LiveData<String>

	// Private properties

	private val disposables = CompositeDisposable()
	private val connectingData = MutableLiveData<Boolean>()
	private val codeData = MutableLiveData<String>()
	private val userErrorData = MutableLiveData<CharSequence>()
	private var signInContext: SignInContext? = null
	private var signInType: LoginMode? = null
	private var session: Account2? = null
	private val enabled: Boolean

	init {
		val emailData = MutableLiveData<String>()
		val bodyData = MutableLiveData<String>()
		val hintData = MutableLiveData<String>()
		val resendData = MutableLiveData<String>()
		val loggingInData = MutableLiveData<Any?>()

		// Extract main values

		bundle?.let { b ->
			emailData.value = b.getString("com.seldezo.email")
			// A missing key yields null through the nullable cast, but a value of another type
			// would throw ClassCastException.
			signInContext = b.getSerializable("com.seldezo.signInContext") as SignInContext?
			signInType = b.getSerializable("com.seldezo.signInType") as LoginMode?
			session = Account2.fromJson(b.getString("account"), AppGlobals.get())
		}

		mutableTitle.value = environment.strings.getString("2fa_title")
		bodyData.value = environment.strings.getString("2fa_body")
		userErrorData.value = ""
		hintData.value = environment.strings.getString("2fa_hint")
		resendData.value = environment.strings.getString("button_resend")
		codeData.value = ""
		mutableActionEnabled.value = false
		connectingData.value = false
		loggingInData.value = environment.client.loggingIn.value
		mutableVisible.value = true

		// Subscribe to events

		ApplicationScope.let { e ->
			e.subscribeCode(1) {
				environment.logger.info("(TwoFactorViewModel) SIGN_IN_COMPLETED")
				connectingData.value = false
				mutableActionEnabled.value = true
			}.addTo(disposables)
			e.subscribeCode(2) { event: Event ->
				environment.logger.info("(TwoFactorViewModel) SIGN_IN_FAILED ${event.code}")
				// Failure code 47 leaves any earlier error text untouched, but the connecting flag
				// is still cleared below.
				if (event.code != 47) {
					userErrorData.value = AppServices.get().getSignInError(event.code, environment.resources)
				}
				connectingData.value = false
			}.addTo(disposables)
		}

		// Apply changes and expose data to model

		enabled = true
		code = codeData
		connecting = connectingData
		resendLabel = resendData
		userError = userErrorData
		hint = hintData
		email = emailData.map { input ->
			if (input.isNullOrEmpty())
				environment.strings.getString("2fa_body")
			else
				environment.strings.getString("2fa_body_email").replace("%email%", input)
		}
		// Continue is allowed only while the error text is null or empty, so any shown error
		// blocks it.
		canContinue = userError.map { error -> error.isNullOrEmpty() }
		// The label reads as verifying while connecting is true, and as the continue button text
		// otherwise.
		continueLabel = connecting.map { input ->
			if (input)
				environment.strings.getString("2fa_verifying")
			else
				environment.strings.getString("button_continue")
		}
	}

	// Public events

	fun onCodeChanged(chars: CharSequence, start: Int, before: Int, count: Int) {
		codeData.value = chars.toString()
	}

	fun onContinueClicked() {
		// A null or empty code sets an error message instead of submitting.
		codeData.value.let {
			if (it.isNullOrEmpty()) {
				userErrorData.value = environment.strings.getString("2fa_code_empty")
			} else {
				submitCode(it)
			}
		}
	}

	fun onResendClicked() {
		environment.logger.debug("(TwoFactorViewModel)} Request 2fa code")
		environment.eventSink?.onContactUpdated(MessageEntry(46, null, null, null, 1L))
		// Passing a null code asks the sign-in manager to sign in again without a code.
		submitCode(null)
	}

	override fun onCleared() {
		super.onCleared()
		// Disposing the subscriptions stops the event handlers from writing to this model's
		// LiveData after it is cleared.
		disposables.dispose()
	}

	// Private events

	private fun submitCode(code: String?) {
		// Without a session from the bundle, nothing happens: no connecting state is set and no
		// sign-in is started.
		session?.let {
			connectingData.value = true
			// Clear the connecting state after five seconds
			GlobalScope.launch(Dispatchers.Main) {
				// The timer runs regardless of the sign-in result, so a completion or failure
				// event may clear the flag sooner.
				delay(5000L)
				connectingData.value = false
			}
			environment.signInManager.signIn(it, code, signInType, signInContext)
		}
	}
}
