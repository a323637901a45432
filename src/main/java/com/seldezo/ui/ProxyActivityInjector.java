/*
 * Hilt entry point installed in the activity component, through which members are injected into a
 * ProxyActivity instance.
 */
package com.seldezo.ui;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ActivityComponent.class)
@OriginatingElement(topLevelClass = ProxyActivity.class)
@GeneratedEntryPoint
public interface ProxyActivityInjector {
    void inject(ProxyActivity proxyActivity);
}
