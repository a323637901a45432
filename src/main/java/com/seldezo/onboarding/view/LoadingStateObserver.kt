/*
 * Forwards a loading flag by kind: 0 enables or disables an input layout, and any other kind
 * passes it to the sign-in screen's view model.
 */
package com.seldezo.onboarding.view

import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout
import webex.WebexSignInScreen

class LoadingStateObserver(private val target: Any, private val kind: Int) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        when (kind) {
            0 -> (target as TextInputLayout).also { it.isEnabled = value as Boolean }
            else -> (target as WebexSignInScreen).also { it.signInViewModel().setLoading(value as Boolean) }
        }
    }
}
