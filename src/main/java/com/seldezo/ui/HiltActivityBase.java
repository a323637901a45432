package com.seldezo.ui;

import com.seldezo.client.dynamiclinks.DynamicLinkInjector;
import com.seldezo.platform.plugins.PlugInActivityInjector;
import com.seldezo.ui.dispatch.DispatchCallHistoryComponent;
import com.seldezo.ui.viewmodel.AdvancedViewModelInjector;

import dagger.hilt.android.internal.managers.ViewComponentManager;
import di.ComponentModule;
import di.module.ActivityModule;
import team.TeamDeletionModule;

/**
 * Abstract base that gathers the activity injector interfaces into one component. The annotation
 * lists the modules that component draws on.
 */
@dagger.Subcomponent(modules = {ComponentModule.class, dagger.hilt.android.internal.lifecycle.e_2.class, ActivityModule.class,
        SvcConnectionManager.ConnectionManagerFactory.class, TeamDeletionModule.class, FragmentModule.class, DaggerModule.class})
@dagger.hilt.android.scopes.ActivityScoped
public abstract class HiltActivityBase implements DynamicLinkInjector, PlugInActivityInjector, SeldezoActivityInjector,
        ProxyActivityInjector, MainActivityInjector, SigninActivityInjector, WelcomeInjector, ButtonListener,
        DispatchCallHistoryComponent, AdvancedViewModelInjector, dagger.hilt.android.components.ActivityComponent,
        dagger.hilt.android.internal.lifecycle.a_2.a_3, dagger.hilt.android.internal.lifecycle.f_2,
        dagger.hilt.android.internal.managers.g_2.a_2, ViewComponentManager.a_2, dagger.hilt.internal.GeneratedComponent {

   // Builder type implemented by ActivityComponentBuilder.
   @dagger.Subcomponent.Builder
   interface Builder extends dagger.hilt.android.internal.builders.ActivityComponentBuilder {}
}
