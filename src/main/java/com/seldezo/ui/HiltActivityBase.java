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
@i8.k_2(modules = {ComponentModule.class, dagger.hilt.android.internal.lifecycle.e_2.class, ActivityModule.class,
        SvcConnectionManager.ConnectionManagerFactory.class, TeamDeletionModule.class, FragmentModule.class, DaggerModule.class})
@u8.b_2
public abstract class HiltActivityBase implements DynamicLinkInjector, PlugInActivityInjector, SeldezoActivityInjector,
        ProxyActivityInjector, MainActivityInjector, SigninActivityInjector, WelcomeInjector, ButtonListener,
        DispatchCallHistoryComponent, AdvancedViewModelInjector, k8.a_2,
        dagger.hilt.android.internal.lifecycle.a_2.a_3, dagger.hilt.android.internal.lifecycle.f_2,
        dagger.hilt.android.internal.managers.g_2.a_2, ViewComponentManager.a_2, x8.b_2 {

   // Builder type implemented by ActivityComponentBuilder.
   @i8.k_2.a_2
   interface Builder extends n8.a_2 {}
}
