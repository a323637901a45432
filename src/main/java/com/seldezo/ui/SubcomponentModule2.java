package com.seldezo.ui;

/**
 * Module that binds the factory of the {@link AppComponent3} subcomponent.
 */
@dagger.Module(subcomponents = AppComponent3.class)
@dagger.hilt.migration.DisableInstallInCheck
interface SubcomponentModule2 {

    /**
     * Exposes the given AppComponent3 factory under the returned binding type.
     */
    @dagger.Binds
    dagger.hilt.android.internal.builders.ViewModelComponentBuilder bindSubcomponent(AppComponent3.Builder factory);
}
