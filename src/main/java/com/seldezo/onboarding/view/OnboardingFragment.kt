/*
 * Base for onboarding screens with an email view model. onCreate caches the host's wrapper model,
 * and onResume subscribes to model messages once per view lifecycle, then refreshes the model.
 */
package com.seldezo.onboarding.view

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.seldezo.onboarding.viewmodel.EmailViewModelBase
import com.seldezo.onboarding.viewmodel.OnboardingWrapperViewModel
import com.seldezo.ui.viewmodel.ViewModelHost
import androidx.lifecycle.LifecycleOwner
import observers.ModelEventObserver

abstract class OnboardingFragment<T : EmailViewModelBase> : Fragment() {
  private var wrapperModel: OnboardingWrapperViewModel? = null
  private var observedOwner: LifecycleOwner? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This stays null when the activity is not a ViewModelHost or holds another model type.
    wrapperModel = (activity as? ViewModelHost)?.model as? OnboardingWrapperViewModel
  }

  override fun onResume() {
    super.onResume()
    // An observer is added once per view, tied to the view's lifecycle, before the model
    // learns of the resume.
    val owner = viewLifecycleOwner
    if (observedOwner !== owner) {
      observedOwner = owner
      getModel().message.observe(owner, ModelEventObserver(this, 1))
    }
    getModel().refreshData()
  }

  internal fun getWrapperModel(): OnboardingWrapperViewModel? = wrapperModel

  /**
   * Subclasses supply the screen's model, and onResume calls it, so it must be ready by then.
   */
  abstract fun getModel(): T
}
