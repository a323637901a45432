/*
 * Builds the application's dependency injection component from an application context module.
 * setModule must be called before build.
 */
package com.seldezo.ui;

public final class ComponentBuilder {
    private dagger.hilt.android.internal.modules.ApplicationContextModule module;

    ComponentBuilder() {
    }

    public final AppComponent build() {
        // build throws if no module was set.
        dagger.internal.Preconditions.checkBuilderRequirement(this.module, dagger.hilt.android.internal.modules.ApplicationContextModule.class);
        return new AppComponent2(this.module);
    }

    public final ComponentBuilder setModule(dagger.hilt.android.internal.modules.ApplicationContextModule module) {
        this.module = module;
        return this;
    }
}
