package com.seldezo.ui;

/**
 * Creates a new service component for the given application component.
 */
final class ComponentBuilderFactory implements HiltAppComponent.HiltComponentEntryPoint
{
	@Override
	public final k8.b_2 build()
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
