/*
 * Declares the injection entry point for DispatchCallHistoryActivity;
 * Hilt_DispatchCallHistoryActivity casts its generated component to this type and calls inject.
 */
package com.seldezo.ui.dispatch;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ActivityComponent.class)
@OriginatingElement(topLevelClass = DispatchCallHistoryActivity.class)
@GeneratedEntryPoint
public interface DispatchCallHistoryComponent {
    void inject(DispatchCallHistoryActivity activity);
}
