/*
 * Routes observed values by kind to an input layout's error, a step screen's step, or the error
 * display of the sign-in view model.
 */
package com.seldezo.onboarding.view

import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout
import errors.SignInError
import screens.StepModel
import screens.StepScreen
import webex.WebexSignInScreen

class ErrorMessageObserver(private val target: Any, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            // An empty string becomes null, which clears the error instead of showing a blank one.
            0 -> (target as TextInputLayout).also { it.error = (value as String?)?.takeUnless { it == "" } }
            1 -> (target as StepScreen).also { StepScreen.updateStep(it, value as StepModel.Step?) }
            else -> (target as WebexSignInScreen).also { it.signInViewModel().showError(value as SignInError) }
        }
    }
}
