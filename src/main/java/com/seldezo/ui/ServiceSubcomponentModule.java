/*
 * Declares BaseComponent as a subcomponent and binds its builder as Hilt's
 * ServiceComponentBuilder, so service injection obtains builders through it.
 */
package com.seldezo.ui;

import dagger.Binds;
import dagger.Module;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.migration.DisableInstallInCheck;

@Module(subcomponents = BaseComponent.class)
@DisableInstallInCheck
interface ServiceSubcomponentModule {
    @Binds
    ServiceComponentBuilder createBuilder(BaseComponent.BaseBuilder builder);
}
