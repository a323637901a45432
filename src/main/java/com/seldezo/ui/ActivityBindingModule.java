/*
 * Dagger module that declares HiltActivityBase as a subcomponent and binds its Builder as the
 * activity component builder.
 */
package com.seldezo.ui;

@dagger.Module(subcomponents = HiltActivityBase.class)
@dagger.hilt.migration.DisableInstallInCheck
interface ActivityBindingModule {
    /**
     * Wherever dagger.hilt.android.internal.builders.ActivityComponentBuilder is injected, HiltActivityBase.Builder is supplied.
     */
    @dagger.Binds
    dagger.hilt.android.internal.builders.ActivityComponentBuilder bindActivity(HiltActivityBase.Builder builder);
}
