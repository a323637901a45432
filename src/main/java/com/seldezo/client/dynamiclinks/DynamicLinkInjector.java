package com.seldezo.client.dynamiclinks;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt entry point that injects DynamicLinkActivity from the activity component.
 */
@InstallIn(ActivityComponent.class)
@OriginatingElement(topLevelClass = DynamicLinkActivity.class)
@GeneratedEntryPoint
public interface DynamicLinkInjector {
    void injectDynamicLink(DynamicLinkActivity activity);
}
