/*
 * Hilt entry point installed in the fragment component. The base fragment calls it to request
 * field injection into an EmailEditFragment.
 */
package com.seldezo.onboarding.view;

import dagger.hilt.InstallIn;

@InstallIn({dagger.hilt.android.components.FragmentComponent.class})
@dagger.hilt.codegen.OriginatingElement(topLevelClass = EmailEditFragment.class)
@dagger.hilt.internal.GeneratedEntryPoint
public interface EmailEditInjector {
    void injectFragment(EmailEditFragment emailEditFragment);
}
