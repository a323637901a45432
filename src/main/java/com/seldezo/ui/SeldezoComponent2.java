/*
 * View-scoped Dagger subcomponent acting as Hilt's ViewComponent, which also exposes the
 * StartShiftProfileComponent members; bindings marked @ViewScoped are shared within one instance.
 */
package com.seldezo.ui;

@dagger.Subcomponent
@dagger.hilt.android.scopes.ViewScoped
public abstract class SeldezoComponent2 implements com.seldezo.ui.shareddevicesplugin.StartShiftProfileComponent, dagger.hilt.android.components.ViewComponent, dagger.hilt.internal.GeneratedComponent {

    /**
     * Also an dagger.hilt.android.internal.builders.ViewComponentBuilder, the type DaggerModule.createSubcomponent returns.
     */
    @dagger.Subcomponent.Builder
    interface Subcomponent extends dagger.hilt.android.internal.builders.ViewComponentBuilder {
    }
}
