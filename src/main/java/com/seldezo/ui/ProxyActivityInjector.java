package com.seldezo.ui;

import codegen.OriginatingElement;
import components.ActivityComponentInstallModule;
import components.RootMarker;

/**
 * Hilt entry point that injects ProxyActivity within the activity component.
 */
@dagger.hilt.InstallIn(ActivityComponentInstallModule.class)
@OriginatingElement(topLevelClass = ProxyActivity.class)
@RootMarker
public interface ProxyActivityInjector {
    void inject(ProxyActivity proxyActivity2);
}
