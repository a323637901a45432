/*
 * Dagger entry point installed in the fragment component; OnboardingHiltFragment casts its
 * generated component to it and calls inject on first attach.
 */
package com.seldezo.onboarding.view;

import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.InstallIn;
import components.RootMarker;

@InstallIn(FragmentComponent.class)
@OriginatingElement(topLevelClass = TeamCreationFragment.class)
@RootMarker
public interface TeamCreationFragmentInjector {

    void inject(TeamCreationFragment fragment);
}
