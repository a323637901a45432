/*
 * Hilt entry point installed in the activity component. Hilt_PlugInActivity calls its inject
 * method to fill PlugInActivity's injected members.
 */
package com.seldezo.platform.plugins;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(
    ActivityComponent.class
)
@OriginatingElement(
    topLevelClass = PlugInActivity.class
)
@GeneratedEntryPoint
public interface PlugInActivityInjector {
  void inject(PlugInActivity activity);
}
