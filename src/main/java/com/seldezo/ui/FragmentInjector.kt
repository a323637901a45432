/*
 * Fragment-level dependency component that fills fields on fragments and dialogs. It builds
 * nothing itself for view models: the view-model factory comes from the activity injector. Views
 * get a ContactViewComponentBuilder that chains the app, service and activity parents with this
 * component. MidaTroFragment, TeamChannelCreationFragment and WebViewFragment receive the same
 * four web-view fields. TeamCreationFragment, EmailEditFragment and OnboardingFlowChoiceFragment
 * receive nothing.
 */
package com.seldezo.ui

import androidx.fragment.app.Fragment
import android.view.ContextThemeWrapper
import app.chat.ConfigHolder
import app.core2.FeatureFlags
import app.core2.ProviderFactory
import app.di2.ClientProvider
import app.di2.InviteModule
import app.invite.ResendDialogFragment
import app.navigation.ActivityNavigator
import app.signin2.SignInWebViewFragment
import app.ui.AppGlobals
import webex.WebexAuthBridgeImpl
import webex.WebexWebViewClientImpl
import com.seldezo.onboarding.view.EmailEditFragment
import com.seldezo.onboarding.view.OnboardingFlowChoiceFragment
import com.seldezo.onboarding.view.OnboardingSurveyFragment
import com.seldezo.onboarding.view.TeamCreationFragment
import com.seldezo.team.channelcreation.TeamChannelCreationFragment
import com.seldezo.team.upgrade.MidaTroFragment
import com.seldezo.ui.webview.ErrorAwareWebViewClient
import com.seldezo.ui.webview.WebViewChromeClient
import com.seldezo.ui.webview.WebViewFragment
import com.seldezo.ui.webview.SeldezoWebView
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories

/** Fragment-scoped component that injects dependencies into fragments and dialogs. */
internal class FragmentInjector(
    private val activityComponentProvider: AppComponent2,
    private val serviceModule: ServiceComponent,
    private val contextProvider: ActivityInjector,
    private val fragment: Fragment
) : SeldezoComponent() {
    /**
     * Gives the builder below this component as its fragment-level parent.
     */
    private val self: FragmentInjector
        get() = this

    /**
     * View-model factories are delegated to the activity-level injector.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
        contextProvider.getHiltInternalFactoryFactory()

    /**
     * A new view component builder is created on each call, carrying all three parents plus this
     * component.
     */
    override fun viewWithFragmentComponentBuilder(): ViewWithFragmentComponentBuilder =
        ContactViewComponentBuilder(
            activityComponentProvider,
            serviceModule,
            contextProvider,
            self
        )

    /**
     * Nothing is set on this fragment type.
     */
    override fun inject(fragment: TeamCreationFragment) {
    }

    /**
     * Each call creates new client, bridge and web-view objects, so fragments never share them.
     */
    override fun injectMidaTroFragment(fragment: MidaTroFragment) {
        fragment.webViewClient = ErrorAwareWebViewClient()
        fragment.webChromeClient = newWebViewBridge()
        fragment.webviewInterface = newSeldezoWebView()
        fragment.languageManager = ClientProvider.provide()
    }

    override fun injectTeamChannelCreationFragment(fragment: TeamChannelCreationFragment) {
        fragment.webViewClient = ErrorAwareWebViewClient()
        fragment.webChromeClient = newWebViewBridge()
        fragment.webviewInterface = newSeldezoWebView()
        fragment.languageManager = ClientProvider.provide()
    }

    override fun inject(dialog: ResendDialogFragment) {
        // The contact list comes from the same history provider that newSeldezoWebView uses.
        dialog.contactList = AppComponent2.getHistoryProvider(activityComponentProvider).get()
        // requireActivity throws if the fragment is not attached, so this must run while the
        // fragment is attached. The wrapper and themeResId use the same dialog theme.
        dialog.themeWrapper = ContextThemeWrapper(fragment.requireActivity(), InviteModule.dialogTheme())
        dialog.themeResId = InviteModule.dialogTheme()
    }

    override fun inject(target: SignInWebViewFragment) {
        // ProviderFactory.provide resolves its type from the field or parameter it is assigned to,
        // so each call here may yield a different object.
        val service = ProviderFactory.provide()
        val stateStore = AppGlobals.customizations
        // The auth bridge combines the provided service with the app-wide customizations store.
        target.webViewInterface = WebexAuthBridgeImpl(service, stateStore)
        target.webViewClient = WebexWebViewClientImpl(ProviderFactory.provide())
        target.logger = ProviderFactory.provide()
        target.config = ConfigHolder.provideConfig()
    }

    override fun inject(host: WebViewFragment) {
        host.webViewClient = ErrorAwareWebViewClient()
        host.webChromeClient = newWebViewBridge()
        host.webviewInterface = newSeldezoWebView()
        host.languageManager = ClientProvider.provide()
    }

    /**
     * This fragment's only dependency is the feature-flag singleton.
     */
    override fun injectFragment(fragment: OnboardingSurveyFragment) {
        fragment.featureFlags = FeatureFlags.getInstance()
    }

    /**
     * Nothing is set on this fragment type.
     */
    override fun injectFragment(fragment: EmailEditFragment) {
    }

    override fun injectFragment(fragment: OnboardingFlowChoiceFragment) {
    }

    /**
     * A new chrome client is created per fragment, backed by the global UI manager.
     */
    private fun newWebViewBridge(): WebViewChromeClient =
        WebViewChromeClient(AppGlobals.uiManager)

    /**
     * The web-view interface is bound to the injector's activity and a navigator for that same
     * activity.
     */
    private fun newSeldezoWebView(): SeldezoWebView =
        SeldezoWebView(
            contextProvider.activity,
            ActivityNavigator(contextProvider.activity),
            AppComponent2.getHistoryProvider(activityComponentProvider).get()
        )
}
