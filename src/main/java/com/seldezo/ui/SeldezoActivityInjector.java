package com.seldezo.ui;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt entry point installed in the activity component. inject fills the injected members of
 * SeldezoActivityBase.
 */
@InstallIn(ActivityComponent.class)
@OriginatingElement(topLevelClass = SeldezoActivityBase.class)
@GeneratedEntryPoint
public interface SeldezoActivityInjector {
    void inject(SeldezoActivityBase activity);
}
