package com.seldezo.ui;

import androidx.lifecycle.SavedStateHandle;

import builders.SavedStateBuilder;
import checks.BuilderChecks;
import components.ComponentInstance;
import factories.ScopedBuilder;

final class ComponentBuilder2 implements ScopedBuilder {
    private final AppComponent2 component;
    private SavedStateHandle savedState;
    private final ServiceComponent module;

    ComponentBuilder2(AppComponent2 component, ServiceComponent module) {
        this.component = component;
        this.module = module;
    }

    @Override
    public final SavedStateBuilder setSavedState(SavedStateHandle savedState) {
        // getClass() throws NullPointerException on null, so a missing handle fails here rather
        // than later in build.
        savedState.getClass();
        this.savedState = savedState;
        return this;
    }

    @Override
    public final ComponentInstance build() {
        // build requires setSavedState to have been called first. The handle itself is not passed
        // to the factory map.
        BuilderChecks.requireSet(savedState, SavedStateHandle.class);
        return new ViewModelFactoryMap(component, module);
    }
}
