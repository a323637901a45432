/*
 * Dagger Hilt view component builder: view() records the view, and build() checks that one was
 * recorded before creating the component.
 */
package com.seldezo.ui;

import android.view.View;

import java.util.Objects;

final class ViewComponentBuilder implements SeldezoComponent2.Subcomponent {
    private final AppComponent2 activityCImpl;
    private final ServiceComponent activityRetainedCImpl;
    private final ActivityInjector singletonCImpl;
    private View view;

    ViewComponentBuilder(AppComponent2 activityCImpl, ServiceComponent activityRetainedCImpl, ActivityInjector singletonCImpl) {
        this.activityCImpl = activityCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.singletonCImpl = singletonCImpl;
    }

    @Override
    public final dagger.hilt.android.internal.builders.ViewComponentBuilder view(View view) {
        // A null view throws here at once rather than later at build time.
        Objects.requireNonNull(view);
        this.view = view;
        return this;
    }

    @Override
    public final dagger.hilt.android.components.ViewComponent build() {
        // Throws IllegalStateException when view() was never called, so callers must set the view
        // before building.
        dagger.internal.Preconditions.checkBuilderRequirement(this.view, View.class);
        return new StartShiftProfileUpdater();
    }
}
