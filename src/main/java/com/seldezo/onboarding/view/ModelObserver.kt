/*
 * Observer where kind 0 passes a nullable String to handleEmailFilled on
 * EmailConfirmationFragment's wrapper view model, skipped when getWrapperModel returns null, and
 * other kinds pass a nullable Int to SpinnerHolder.onSelectionChanged.
 */
package com.seldezo.onboarding.view

import androidx.lifecycle.Observer
import app.caldalor.SpinnerHolder
import com.seldezo.onboarding.viewmodel.OnboardingWrapperViewModel

class ModelObserver(val target: Any, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                val fragment: OnboardingFragment<*> = target as EmailConfirmationFragment
                val model: OnboardingWrapperViewModel? = fragment.getWrapperModel()
                model?.handleEmailFilled(value as String?)
            }
            else -> (target as SpinnerHolder).onSelectionChanged(value as Int?)
        }
    }
}
