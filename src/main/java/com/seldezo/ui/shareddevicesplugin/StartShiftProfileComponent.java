/*
 * Hilt entry point installed in the view component. Hilt_StartShiftProfile casts its generated
 * component to this interface and calls inject to fill the fields of a StartShiftProfile.
 */
package com.seldezo.ui.shareddevicesplugin;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ViewComponent.class)
@OriginatingElement(
    topLevelClass = StartShiftProfile.class
)
@GeneratedEntryPoint
public interface StartShiftProfileComponent {
  void inject(StartShiftProfile viewComponent);
}
