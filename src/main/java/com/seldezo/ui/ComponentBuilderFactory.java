package com.seldezo.ui;

/**
 * Creates a new service component for the given application component.
 */
final class ComponentBuilderFactory implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
{
	/**
	 * The retained component this builds keeps no saved state, so the holder is not used.
	 */
	@Override
	public final dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder savedStateHandleHolder(dagger.hilt.android.internal.managers.SavedStateHandleHolder holder)
	{
		return this;
	}

	@Override
	public final dagger.hilt.android.components.ActivityRetainedComponent build()
	{
		// Each call returns a new component that wraps the same application component.
		return new ServiceComponent(this.component);
	}

	private final AppComponent2 component;

	ComponentBuilderFactory(AppComponent2 component)
	{
		this.component = component;
	}
}
