/*
 * Declares the Hilt entry point through which the app component injects dependencies into
 * SeldezoBaseApplication.
 */
package com.seldezo.ui;

import components.AppComponent;
import components.RootMarker;

@dagger.hilt.InstallIn(
        AppComponent.class
)
@dagger.hilt.codegen.OriginatingElement(
        topLevelClass = SeldezoBaseApplication.class
)
@RootMarker
public interface ApplicationInjector {
    void injectApplication(SeldezoBaseApplication app);
}
