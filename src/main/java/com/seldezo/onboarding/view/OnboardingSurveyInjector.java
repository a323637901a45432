/*
 * Hilt entry point in the fragment component, through which the survey base fragment requests
 * injection of an OnboardingSurveyFragment's fields.
 */
package com.seldezo.onboarding.view;

import dagger.hilt.InstallIn;

@InstallIn({dagger.hilt.android.components.FragmentComponent.class})
@dagger.hilt.codegen.OriginatingElement(topLevelClass = OnboardingSurveyFragment.class)
@dagger.hilt.internal.GeneratedEntryPoint
public interface OnboardingSurveyInjector {
    void injectFragment(OnboardingSurveyFragment onboardingSurveyFragment);
}
