/*
 * Dagger subcomponent for which Hilt generates the implementation; bindings marked @ViewScoped
 * live as long as one instance of it.
 */
package com.seldezo.ui;

import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.internal.GeneratedComponent;

/**
 * View-with-fragment component (Hilt's ViewWithFragmentComponent) whose builder contract is declared by ComponentModule.
 */
@dagger.Subcomponent
@ViewScoped
public abstract class ActivityComponent implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * Declares no methods of its own; every builder method comes from
     * ViewWithFragmentComponentBuilder.
     */
    @dagger.Subcomponent.Builder
    interface ComponentModule extends ViewWithFragmentComponentBuilder {
    }
}
