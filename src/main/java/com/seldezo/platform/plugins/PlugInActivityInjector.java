package com.seldezo.platform.plugins;

import codegen.OriginatingClass;
import components.ActivityLevelComponent;
import dagger.hilt.InstallIn;
import internal.GeneratedComponentMarker;

@InstallIn(
    ActivityLevelComponent.class
)
@OriginatingClass(
    topLevelClass = PlugInActivity.class
)
@GeneratedComponentMarker
public interface PlugInActivityInjector {
  /**
   * Called once per activity instance, from injectDependencies().
   */
  void inject(PlugInActivity activity);
}
