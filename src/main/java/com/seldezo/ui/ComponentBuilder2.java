/*
 * Hilt ViewModelComponent builder that records the saved-state handle and view-model lifecycle,
 * then builds a ViewModelFactoryMap from the shared app component and service module.
 */
package com.seldezo.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.internal.Preconditions;

final class ComponentBuilder2 implements ViewModelComponentBuilder {
    private final AppComponent2 component;
    private SavedStateHandle savedState;
    private ViewModelLifecycle lifecycle;
    private final ServiceComponent module;

    ComponentBuilder2(AppComponent2 component, ServiceComponent module) {
        this.component = component;
        this.module = module;
    }

    @Override
    public final ViewModelComponentBuilder savedStateHandle(SavedStateHandle savedState) {
        // Calling getClass() on null throws NullPointerException, so a null handle fails here
        // rather than later in build.
        savedState.getClass();
        this.savedState = savedState;
        return this;
    }

    @Override
    public final ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle lifecycle) {
        // Same null check as in savedStateHandle.
        lifecycle.getClass();
        this.lifecycle = lifecycle;
        return this;
    }

    @Override
    public final ViewModelComponent build() {
        // build requires savedStateHandle and viewModelLifecycle to have been called first. The handle itself is not passed
        // to the factory map.
        Preconditions.checkBuilderRequirement(savedState, SavedStateHandle.class);
        Preconditions.checkBuilderRequirement(lifecycle, ViewModelLifecycle.class);
        // The recorded lifecycle is not passed on either; only component and module reach the
        // factory map.
        return new ViewModelFactoryMap(component, module);
    }
}
