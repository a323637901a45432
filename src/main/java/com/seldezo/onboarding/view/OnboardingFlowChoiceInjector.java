package com.seldezo.onboarding.view;

import dagger.hilt.InstallIn;

/**
 * Hilt entry point that injects OnboardingFlowChoiceFragment fields once, from onAttach.
 */
@InstallIn({k8.c_2.class})
@v8.a_2(topLevelClass = OnboardingFlowChoiceFragment.class)
@x8.e_2
public interface OnboardingFlowChoiceInjector {
    void injectFragment(OnboardingFlowChoiceFragment onboardingFlowChoiceFragment);
}
