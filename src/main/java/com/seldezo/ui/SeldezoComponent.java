/*
 * Declares a fragment-scoped Hilt subcomponent whose graph uses the web view, invite and
 * subcomponent modules. Implementing the injector interfaces makes Dagger generate injection for
 * each onboarding, invite, sign-in, web view and view target. The Hilt entry points let fragments
 * reach the default view model factories and build view components.
 */
package com.seldezo.ui;

import com.seldezo.onboarding.view.EmailEditInjector;
import com.seldezo.onboarding.view.OnboardingFlowChoiceInjector;
import com.seldezo.onboarding.view.OnboardingSurveyInjector;
import com.seldezo.onboarding.view.TeamCreationFragmentInjector;
import com.seldezo.ui.webview.WebViewInjector;

import app.di2.InviteModule;
import app.di2.WebViewModule;
import injection.ViewInjector;
import invite.InviteInjector;
import app.signin2.SignInInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ViewComponentManager;

@dagger.Subcomponent(modules = {WebViewModule.class, InviteModule.class, SubcomponentModule.class})
@dagger.hilt.android.scopes.FragmentScoped
public abstract class SeldezoComponent implements EmailEditInjector, OnboardingFlowChoiceInjector, OnboardingSurveyInjector, InviteInjector, app.midatro.FragmentInjector, TeamCreationFragmentInjector, ViewInjector, SignInInjector, WebViewInjector, dagger.hilt.android.components.FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, dagger.hilt.internal.GeneratedComponent {

    // Hilt gets this builder through the fragment component builder contract, and it adds no
    // methods of its own.
    @dagger.Subcomponent.Builder
    interface Builder extends dagger.hilt.android.internal.builders.FragmentComponentBuilder {
    }
}
