/*
 * Builds a Hilt view-with-fragment component: the caller must pass a non-null View through view()
 * before calling build(), which checks that the view was set and then returns a new
 * StubMenuAdapter.
 */
package com.seldezo.ui;

import android.view.View;

import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.internal.Preconditions;

import java.util.Objects;

final class ContactViewComponentBuilder implements ActivityComponent.ComponentModule {

	private View view;
	private final AppComponent2 appComponent;
	private final ServiceComponent presenterModule;
	private final ActivityInjector viewModule;
	private final FragmentInjector dataModule;

	ContactViewComponentBuilder( AppComponent2 appComponent2, ServiceComponent presenterModule2, ActivityInjector viewModule2, FragmentInjector dataModule2 ) {
		appComponent = appComponent2;
		presenterModule = presenterModule2;
		viewModule = viewModule2;
		dataModule = dataModule2;
	}

	@Override
	public final ViewWithFragmentComponentBuilder view( View view) {
		// Rejects null right away, so the field holds null only while view() has not been called.
		this.view = Objects.requireNonNull(view);
		// Returns this builder so calls can be chained.
		return this;
	}

	@Override
	public final ViewWithFragmentComponent build() {
		// Throws if view() was never called, because the field starts as null.
		Preconditions.checkBuilderRequirement(view, View.class);
		return new StubMenuAdapter();
	}
}
