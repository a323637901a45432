/*
 * Declares a Dagger component in Hilt's ViewModel scope that joins the listed modules and exposes
 * Hilt's ViewModel factories entry point. Dagger generates its implementation from these
 * annotations, and instances are built only through the nested Builder.
 */
package com.seldezo.ui;

import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;

import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.components.ViewModelComponent;
import app.core2.RemoteConfigModule;
import app.di2.InviteModule;
import app.di2.WebViewModule;
import dagger.hilt.internal.GeneratedComponent;
import dagger.Component;
import invite.InviteFlowModule;
import livedata.ActivityModule;
import livedata.LifecycleModule;
import livedata.LiveDataModule;
import livedata.ObservableModule;
import livedata.ViewModelModule;
import dagger.hilt.android.scopes.ViewModelScoped;
import services.ServicesModule;
import midatro.MidaTroModule;
import viewmodel.ViewModelFactoryModule;

@Component(modules = {ActivityModule.class, LifecycleModule.class, RemoteConfigModule.class, InviteModule.class,
        dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule.class, WebViewModule.class, InviteFlowModule.class,
        LiveDataModule.class, ObservableModule.class, MidaTroModule.class, ViewModelFactoryModule.class,
        ViewModelModule.class, ServicesModule.class})
@ViewModelScoped
public abstract class AppComponent3 implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    // Dagger uses this builder to create the component; all its methods come from
    // ViewModelComponentBuilder.
    @Component.Builder
    interface Builder extends ViewModelComponentBuilder {}
}
