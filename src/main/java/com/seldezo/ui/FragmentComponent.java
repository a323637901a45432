package com.seldezo.ui;

import builders.ComponentBuilderApi;
import injection.BindsDef;
import injection.ModuleDef;
import modules.UncheckedModule;

/**
 * Exposes the SeldezoComponent builder as the generic ComponentBuilderApi.
 */
@ModuleDef(
        subcomponents = {SeldezoComponent.class}
)
@UncheckedModule
interface FragmentComponent {
    @BindsDef
    ComponentBuilderApi createBuilder(SeldezoComponent.Builder builder);
}
