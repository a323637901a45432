/*
 * Declares the activity-scoped Dagger subcomponent, from whose annotations Dagger generates the
 * concrete component. Because it implements the many injector and entry-point interfaces, one
 * component serves each of them. ActivityComponentBuilder in this package implements the nested
 * Builder and returns an ActivityInjector.
 */
package com.seldezo.ui;

import com.seldezo.client.dynamiclinks.DynamicLinkInjector;
import com.seldezo.platform.plugins.PlugInActivityInjector;
import com.seldezo.ui.dispatch.DispatchCallHistoryComponent;
import com.seldezo.ui.viewmodel.AdvancedViewModelInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import app.di3.AppModuleIncludes;
import team.TeamDeletionModule;

/**
 * Installs these modules for each activity component, including ConnectionManagerFactory, which
 * binds SvcConnectionManager as the ConnectionController.
 */
@dagger.Subcomponent(modules = {AppModuleIncludes.class, dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule.class, dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule.class,
        SvcConnectionManager.ConnectionManagerFactory.class, TeamDeletionModule.class, FragmentComponent.class, DaggerModule.class})
@dagger.hilt.android.scopes.ActivityScoped
public abstract class HiltActivityBase implements DynamicLinkInjector, PlugInActivityInjector, SeldezoActivityInjector,
        ProxyActivityInjector, MainActivityInjector, SigninActivityInjector, WelcomeInjector, AddAccountComponent,
        DispatchCallHistoryComponent, AdvancedViewModelInjector, dagger.hilt.android.components.ActivityComponent,
        DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
        FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint,
        dagger.hilt.internal.GeneratedComponent {

   // Extends Hilt's activity component builder, so it takes the Activity before build() is called.
   @dagger.Subcomponent.Builder
   interface Builder extends dagger.hilt.android.internal.builders.ActivityComponentBuilder {}
}
