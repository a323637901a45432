package com.seldezo.ui;

import dagger.Binds;
import dagger.Module;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

@Module(
        subcomponents = {ActivityComponent.class}
)
@DisableInstallInCheck
interface NnSubcomponentModule {
    // Binds ActivityComponent's builder as Hilt's view-with-fragment builder for the declared
    // subcomponent.
    @Binds
    ViewWithFragmentComponentBuilder bindSubcomponentBuilder(ActivityComponent.ComponentModule builder);
}
