package com.seldezo.ui

import androidx.fragment.app.Fragment
import android.view.ContextThemeWrapper
import app.chat.ChatModule
import app.dialogs.ThemedDialog
import app.ui.AppGlobals
import app.handlers.ServiceHandler
import app.handlers.StatefulHandler
import app.injection.ThemeModule
import app.injection.SeldezoDispatcherFeatureFlagFacadeImpl
import app.providers.SingletonDependency
import app.provision.ServiceProvider
import app.targets.InjectionTarget
import app.targets.InjectionTargetInjector
import app.web.WebViewContext
import com.seldezo.onboarding.view.EmailEditFragment
import com.seldezo.onboarding.view.OnboardingFlowChoiceFragment
import com.seldezo.onboarding.view.OnboardingSurveyFragment
import com.seldezo.onboarding.view.TeamCreationFragment
import com.seldezo.team.channelcreation.TeamChannelCreationFragment
import com.seldezo.team.upgrade.MidaTroFragment
import com.seldezo.ui.webview.ErrorAwareWebViewClient
import com.seldezo.ui.webview.WebViewChromeClient
import com.seldezo.ui.webview.WebViewHostFragment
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
     * Handed to each new view component builder so it shares this fragment's injector.
     */
    private val self: FragmentInjector
        get() = this

    /**
     * Fragments reuse the view-model factory of the activity injector instead of creating their
     * own.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
        contextProvider.getHiltInternalFactoryFactory()

    /**
     * Each call returns a new builder sharing the activity provider, service module and this
     * injector.
     */
    override fun viewWithFragmentComponentBuilder(): ViewWithFragmentComponentBuilder =
        ContactViewComponentBuilder(
            activityComponentProvider,
            serviceModule,
            contextProvider,
            self
        )

    override fun inject(fragment: TeamCreationFragment) {
    }

    /**
     * Every injected fragment gets its own web view client, chrome client and web view; none are
     * shared between fragments.
     */
    override fun inject(fragment: MidaTroFragment) {
        fragment.webViewClient = ErrorAwareWebViewClient()
        fragment.chromeClient = newWebViewBridge()
        fragment.webView = newSeldezoWebView()
        fragment.featureFlags = SeldezoDispatcherFeatureFlagFacadeImpl.provide()
    }

    override fun inject(fragment: TeamChannelCreationFragment) {
        fragment.webViewClient = ErrorAwareWebViewClient()
        fragment.chromeClient = newWebViewBridge()
        fragment.webView = newSeldezoWebView()
        fragment.featureFlags = SeldezoDispatcherFeatureFlagFacadeImpl.provide()
    }

    override fun inject(dialog: ThemedDialog) {
        // The cast throws ClassCastException if the provider returns anything other than
        // SingletonDependency.
        dialog.singletonDependency = activityComponentProvider.singletonDependencyProvider.get() as SingletonDependency
        // requireActivity throws IllegalStateException if the fragment is not attached, so this
        // must run after attach. The wrapper and themeResId use the same dialog theme.
        dialog.themedContext = ContextThemeWrapper(fragment.requireActivity(), ThemeModule.dialogTheme)
        dialog.themeResId = ThemeModule.dialogTheme
    }

    override fun inject(target: InjectionTarget) {
        // The activity service is set on the target before the handlers and services below.
        InjectionTargetInjector.injectActivityService(target, contextProvider.activityService)
        val service = ServiceProvider.provide()
        val stateStore = AppGlobals.stateStore
        target.statefulHandler = StatefulHandler(service, stateStore)
        target.serviceHandler = ServiceHandler(ServiceProvider.provide())
        target.service = ServiceProvider.provide()
        target.chatDependency = ChatModule.provide()
    }

    override fun inject(host: WebViewHostFragment) {
        host.webViewClient = ErrorAwareWebViewClient()
        host.chromeClient = newWebViewBridge()
        host.webView = newSeldezoWebView()
        host.featureFlags = SeldezoDispatcherFeatureFlagFacadeImpl.provide()
    }

    override fun injectFragment(fragment: OnboardingSurveyFragment) {
        fragment.featureFlags = SeldezoDispatcherFeatureFlagFacadeImpl.provide()
    }

    override fun injectFragment(fragment: EmailEditFragment) {
    }

    override fun injectFragment(fragment: OnboardingFlowChoiceFragment) {
    }

    /**
     * The chrome client is bound to the global UI manager, not to this fragment.
     */
    private fun newWebViewBridge(): WebViewChromeClient =
        WebViewChromeClient(AppGlobals.uiManager)

    /**
     * The web view is built on the activity context, so it can outlive the fragment but not the
     * activity.
     */
    private fun newSeldezoWebView(): SeldezoWebView =
        SeldezoWebView(
            contextProvider.activity,
            SeldezoDispatcherFeatureFlagFacadeImpl.provide(),
            activityComponentProvider.singletonDependencyProvider.get() as SingletonDependency,
            WebViewContext(contextProvider.activity)
        )
}
