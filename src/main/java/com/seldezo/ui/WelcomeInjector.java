/*
 * Hilt entry point in the activity component through which a WelcomeActivity instance receives its
 * injected dependencies.
 */
package com.seldezo.ui;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ActivityComponent.class)
@OriginatingElement(topLevelClass = WelcomeActivity.class)
@GeneratedEntryPoint
public interface WelcomeInjector {
    void inject(WelcomeActivity instance);
}
