/*
 * Hilt entry point in the fragment component, used by the flow-choice base fragment to inject
 * fields into an OnboardingFlowChoiceFragment.
 */
package com.seldezo.onboarding.view;

import dagger.hilt.InstallIn;

@InstallIn({dagger.hilt.android.components.FragmentComponent.class})
@dagger.hilt.codegen.OriginatingElement(topLevelClass = OnboardingFlowChoiceFragment.class)
@dagger.hilt.internal.GeneratedEntryPoint
public interface OnboardingFlowChoiceInjector {
    void injectFragment(OnboardingFlowChoiceFragment onboardingFlowChoiceFragment);
}
