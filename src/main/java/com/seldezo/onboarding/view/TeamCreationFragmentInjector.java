package com.seldezo.onboarding.view;

import codegen.OriginatingElement;
import components.FragmentScopeComponent;
import dagger.hilt.InstallIn;
import components.RootMarker;

@InstallIn(FragmentScopeComponent.class)
@OriginatingElement(topLevelClass = TeamCreationFragment.class)
@RootMarker
public interface TeamCreationFragmentInjector {

    /**
     * Called once per fragment instance from OnboardingHiltFragment.onAttach to fill its injected
     * members.
     */
    void inject(TeamCreationFragment fragment);
}
