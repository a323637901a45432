/*
 * Routes observed values by kind: 0 sets an input layout's hint, 1 shows a step on a step screen,
 * and any other kind hands a non-null auth result to the sign-in view model, ignoring null.
 */
package com.seldezo.onboarding.view

import androidx.lifecycle.Observer
import auth.AuthResult
import com.google.android.material.textfield.TextInputLayout
import screens.StepModel
import screens.StepScreen
import webex.WebexSignInScreen

class OnboardingStateObserver(private val target: Any, private val kind: Int) : Observer<Any?> {
  override fun onChanged(value: Any?) {
    when (kind) {
      0 -> (target as TextInputLayout).also { it.hint = value as String? }
      1 -> (target as StepScreen).also { StepScreen.showStep(it, value as StepModel.Step?) }
      else -> (target as WebexSignInScreen).also {
        val sendBird = value as AuthResult?
        if (sendBird != null) {
          it.signInViewModel().onAuthResult(sendBird)
        }
      }
    }
  }
}
