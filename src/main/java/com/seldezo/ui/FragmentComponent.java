/*
 * With `@DisableInstallInCheck`, Hilt does not require an `@InstallIn` annotation on this module.
 * A component has to include the module explicitly for the binding to apply.
 */
package com.seldezo.ui;

import dagger.Binds;
import dagger.Module;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

/**
 * Exposes the SeldezoComponent builder as Hilt's generic FragmentComponentBuilder.
 */
@Module(
        subcomponents = {SeldezoComponent.class}
)
@DisableInstallInCheck
interface FragmentComponent {
    // Dagger implements this abstract binding itself: any request for the Hilt builder type
    // receives the `SeldezoComponent.Builder` instance.
    @Binds
    FragmentComponentBuilder createBuilder(SeldezoComponent.Builder builder);
}
