package com.seldezo.ui;

import dagger.hilt.android.internal.lifecycle.c_2;

import builders.ComponentBuilder;
import components.ComponentMarker;
import app.core2.RemoteConfigModule;
import app.di2.InviteModule;
import app.di2.WebViewModule;
import hooks.Hook;
import dagger.Component;
import invite.InviteFlowModule;
import livedata.ActivityModule;
import livedata.LifecycleModule;
import livedata.LiveDataModule;
import livedata.ObservableModule;
import livedata.ViewModelModule;
import scopes.ComponentScope;
import services.ServicesModule;
import midatro.MidaTroModule;
import viewmodel.ViewModelFactoryModule;

/**
 * Each listed module contributes its bindings to this component. Removing a module here removes
 * its bindings from the graph.
 */
@Component(modules = {ActivityModule.class, LifecycleModule.class, RemoteConfigModule.class, InviteModule.class,
        dagger.hilt.android.internal.lifecycle.g_2.class, WebViewModule.class, InviteFlowModule.class,
        LiveDataModule.class, ObservableModule.class, MidaTroModule.class, ViewModelFactoryModule.class,
        ViewModelModule.class, ServicesModule.class})
@ComponentScope
public abstract class AppComponent3 implements ComponentMarker, c_2.c_3, Hook {
    // Builder used to create instances of this component.
    @Component.Builder
    interface Builder extends ComponentBuilder {}
}
