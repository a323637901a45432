/*
 * Hilt entry point installed in the activity component, through which the generated code calls
 * inject to fill SigninActivity's injected members.
 */
package com.seldezo.ui;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ActivityComponent.class)
@OriginatingElement(topLevelClass = SigninActivity.class)
@GeneratedEntryPoint
public interface SigninActivityInjector {
    void inject(SigninActivity signinActivity);
}
