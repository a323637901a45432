package com.seldezo.ui;

/**
 * Creates a new service component for the given application component.
 */
final class ComponentBuilderFactory implements HiltAppComponent.HiltComponentEntryPoint
{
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
