/*
 * Hilt entry point in the activity component. Hilt_AdvancedViewModelActivity.inject casts its
 * generated component to this interface to inject the fields of an AdvancedViewModelActivity.
 */
package com.seldezo.ui.viewmodel;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ActivityComponent.class)
@OriginatingElement(
    topLevelClass = AdvancedViewModelActivity.class
)
@GeneratedEntryPoint
public interface AdvancedViewModelInjector {
  void inject(AdvancedViewModelActivity activity);
}
