package com.seldezo.ui;

/**
 * Binds the builder of {@link HiltAppComponent}.
 */
@i8.h_2(
	subcomponents = HiltAppComponent.class
)
@e9.b_2
interface SubcomponentModule
{
	/**
	 * Declared only, and the dependency framework supplies the binding for this builder.
	 */
	@i8.a_2
	n8.b_2 bindSubcomponent(HiltAppComponent.HiltComponentEntryPoint builder);
}
