package com.seldezo.ui;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.modules.ApplicationContextModule;

import components.ParentProvider;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class InjectedApplication extends Application implements ParentProvider {
    private boolean injected = false;
    /**
     * The manager builds the component on first request, with an ApplicationContextModule bound to this
     * application.
     */
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
        @Override // dagger.hilt.android.internal.managers.ComponentSupplier
        public final Object get() {
            ComponentBuilder builder = new ComponentBuilder();
            builder.setModule(new ApplicationContextModule(InjectedApplication.this));
            return builder.build();
        }
    });

    @Override // components.ParentProvider
    public final GeneratedComponentManager getParent() {
        return this.componentManager;
    }

    @Override // dagger.hilt.internal.GeneratedComponentManager
    public final Object generatedComponent() {
        return this.componentManager.generatedComponent();
    }

    @Override
    @CallSuper
    public void onCreate() {
        // Injection runs at most once and before super.onCreate(). The cast requires every
        // subclass to be a SeldezoBaseApplication.
        if (!this.injected) {
            this.injected = true;
            ((ApplicationInjector) generatedComponent()).injectApplication((SeldezoBaseApplication) this);
        }
        super.onCreate();
    }
}
