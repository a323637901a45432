package com.seldezo.ui;

import com.seldezo.ui.webview.WebViewEntryPoint;
import app.di2.InviteModule;
import app.di2.OnboardingModule;
import team.TeamUpgradeModule;

/**
 * Activity-retained graph (Hilt's ActivityRetainedComponent). Every module listed here is installed
 * into this one graph, so each binding must come from exactly one of them. The view-model key
 * modules that Hilt's processor writes are not listed: no processor runs for this tree.
 */
@dagger.Subcomponent(
        modules = {
                OnboardingModule.class,
                dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
                InviteModule.class,
                WebViewEntryPoint.class,
                TeamUpgradeModule.class,
                ActivityBindingModule.class,
                SubcomponentModule2.class
        }
)
@dagger.hilt.android.scopes.ActivityRetainedScoped
public abstract class HiltAppComponent implements dagger.hilt.android.components.ActivityRetainedComponent,
        dagger.hilt.android.internal.managers.ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
        dagger.hilt.internal.GeneratedComponent {

    // Builder through which the root graph is created.
    @dagger.Subcomponent.Builder
    interface HiltComponentEntryPoint extends dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
    }
}
