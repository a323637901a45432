/*
 * Collects a fragment on top of three parent injection components and produces a
 * `FragmentInjector` from all four. Calls go `fragment()`, which returns this builder for
 * chaining, then `build()`.
 */
package com.seldezo.ui;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import dagger.internal.Preconditions;

/**
 * Builds a FragmentInjector. The fragment must be set through fragment() before build().
 */
final class FragmentComponentBuilder implements SeldezoComponent.Builder {
    private Fragment fragment;
    /**
     * The three parent components are fixed at construction and passed unchanged to every injector
     * built.
     */
    private final AppComponent2 appComponent;
    private final ServiceComponent serviceComponent;
    private final ActivityInjector activityInjector;

    FragmentComponentBuilder(AppComponent2 appComponent, ServiceComponent serviceComponent, ActivityInjector activityInjector) {
        this.appComponent = appComponent;
        this.serviceComponent = serviceComponent;
        this.activityInjector = activityInjector;
    }

    @Override
    public final dagger.hilt.android.internal.builders.FragmentComponentBuilder fragment(Fragment fragment) {
        // A null fragment is rejected at this point, so `build()` only ever has to catch the case
        // where `fragment()` was never called.
        Objects.requireNonNull(fragment);
        this.fragment = fragment;
        return this;
    }

    @Override
    public final dagger.hilt.android.components.FragmentComponent build() {
        // Fails when fragment() was never called.
        Preconditions.checkBuilderRequirement(this.fragment, Fragment.class);
        return new FragmentInjector(this.appComponent, this.serviceComponent, this.activityInjector, this.fragment);
    }
}
