package com.seldezo.ui;

import builders.GraphBuilder;
import com.seldezo.ui.webview.WebViewEntryPoint;
import components.GraphRoot;
import entry.ApplicationInjector;
import features.AppFeatureModule;
import inject.ModuleGraph;
import invite.InviteModule;
import livedata.LiveDataBindingModule;
import livedata.LiveDataEventModule;
import livedata.LiveDataFactoryModule;
import livedata.LiveDataModule;
import livedata.LiveDataStateModule;
import media.AppMediaModule;
import app.di2.OnboardingModule;
import scope.AppScoped;
import di.module.ServiceModule;
import team.TeamUpgradeModule;
import viewmodel.ViewModelModule;

/**
 * Root application graph. Every module listed here is installed into a single app-scoped graph, so
 * each binding must come from exactly one of them.
 */
@ModuleGraph(
        modules = {
                OnboardingModule.class,
                LiveDataModule.class,
                LiveDataBindingModule.class,
                dagger.hilt.android.internal.managers.j_2.class,
                InviteModule.class,
                LiveDataStateModule.class,
                LiveDataEventModule.class,
                WebViewEntryPoint.class,
                ServiceModule.class,
                ViewModelModule.class,
                AppFeatureModule.class,
                AppMediaModule.class,
                LiveDataFactoryModule.class,
                TeamUpgradeModule.class,
                ActivityBindingModule.class,
                SubcomponentModule2.class
        }
)
@AppScoped
public abstract class HiltAppComponent implements ApplicationInjector, dagger.hilt.android.internal.managers.a_2.a_3,
        dagger.hilt.android.internal.managers.i_2, GraphRoot {

    // Builder through which the root graph is created.
    @ModuleGraph.Builder
    interface HiltComponentEntryPoint extends GraphBuilder {
    }
}
