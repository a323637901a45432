package com.seldezo.ui;

import di.BindAs;
import di.ModuleDeclaration;
import injection.InjectorFactory;
import migration.NoInstallCheck;

@ModuleDeclaration(
        subcomponents = {ActivityComponent.class}
)
@NoInstallCheck
interface NnSubcomponentModule {
    // Binds ActivityComponent's builder as the InjectorFactory for the declared subcomponent.
    @BindAs
    InjectorFactory bindSubcomponentBuilder(ActivityComponent.Builder builder);
}
