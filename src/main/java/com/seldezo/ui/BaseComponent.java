/*
 * Dagger subcomponent in Hilt's service scope, exposing Hilt's `ServiceComponent`. Its nested
 * builder is the type a parent component uses to create instances.
 */
package com.seldezo.ui;

import dagger.Subcomponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.internal.GeneratedComponent;

@Subcomponent
@ServiceScoped
public abstract class BaseComponent implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface BaseBuilder extends ServiceComponentBuilder {
    }
}
