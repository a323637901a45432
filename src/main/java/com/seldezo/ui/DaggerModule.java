package com.seldezo.ui;

@dagger.Module(subcomponents = SeldezoComponent2.class)
@dagger.hilt.migration.DisableInstallInCheck
interface DaggerModule {
    /**
     * Takes a SeldezoComponent2.Subcomponent and returns it as an dagger.hilt.android.internal.builders.ViewComponentBuilder.
     */
    @dagger.Binds
    dagger.hilt.android.internal.builders.ViewComponentBuilder createSubcomponent(SeldezoComponent2.Subcomponent impl);
}
