/*
 * A Dagger module that declares HiltAppComponent as a subcomponent and binds its entry point as
 * the retained component builder.
 */
package com.seldezo.ui;

/**
 * Binds the builder of {@link HiltAppComponent}.
 */
@dagger.Module(
	subcomponents = HiltAppComponent.class
)
@dagger.hilt.migration.DisableInstallInCheck
interface SubcomponentModule
{
	/**
	 * Binds supplies the entry point wherever the builder type is requested, without writing a
	 * factory method.
	 */
	@dagger.Binds
	dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder bindSubcomponent(HiltAppComponent.HiltComponentEntryPoint builder);
}
