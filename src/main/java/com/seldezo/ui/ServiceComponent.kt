/*
 * Builds the onboarding and team objects of one activity-retained scope by combining static
 * providers with bindings read from the singleton component. Objects come either from factory
 * methods, which build a fresh instance on every call, or from a SwitchingProvider that maps a
 * numeric id to one construction. Wrapping a SwitchingProvider in DoubleCheck.provider makes it
 * build on the first get and return that instance for the rest of this component's life. The
 * companion accessors and the view-model factory only forward to these methods and providers. The
 * factory methods call one another, so one teamMembershipService call also builds its own
 * authenticator, analytics-free Customizations provider and parsers.
 */
package com.seldezo.ui

import app.chat.SessionManager
import app.core2.AppState
import app.core2.AppStorage
import app.core2.ProviderFactory
import dagger.internal.DoubleCheck
import app.di2.BackgroundScopeProvider
import app.di2.ClientProvider
import app.di2.ConfigProvider
import app.di2.ContactsStoreProvider
import app.di2.OnboardingConsumerSignUpProvider
import app.di2.OnboardingInviteCoworkerProvider
import app.crypto.Crypto
import app.crypto.RsaKeyService
import app.json.JsonParser
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.ui.AccountRepositoryImpl
import app.ui.AccountSettings
import app.ui.AppGlobals
import app.ui.Customizations
import com.seldezo.ui.ActivityComponentBuilder
import com.seldezo.ui.webview.DefaultWebViewUrlBuilder
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
import javax.inject.Provider
import onboarding.FragmentOnboardingRouter
import onboarding.OnboardingListener
import onboarding2.OnboardingApi
import onboarding2.OnboardingClient
import onboarding.OnboardingAnalyticsReporter
import onboarding4.PendingTeamStore
import onboarding4.PrefsPendingTeamStore
import team.TeamAdminActions
import team.TeamAdministrationImpl
import team.api.TeamMembershipService
import team.api.TeamSessionAuthenticator

/**
 * Activity-retained component (Hilt's ActivityRetainedComponent): builds the onboarding and team
 * objects from the app-wide bindings in singleton and from static providers.
 */
internal class ServiceComponent(private val singleton: AppComponent2) :
    dagger.hilt.android.components.ActivityRetainedComponent,
    ActivityComponentManager.ActivityComponentBuilderEntryPoint,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
    dagger.hilt.internal.GeneratedComponent {
    /**
     * This self reference is passed with the singleton to every ActivityComponentBuilder this
     * component returns.
     */
    private val serviceComponent: ServiceComponent = this
    /**
     * DoubleCheck keeps the first lifecycle, so getActivityRetainedLifecycle returns the same
     * object on every call.
     */
    private val lifecycleProvider: Provider<ActivityRetainedLifecycle> = DoubleCheck.provider(SwitchingProvider(this, 0))
    /**
     * Not wrapped in DoubleCheck, so each get goes back to SessionManager.getOrCreateKeyPair.
     */
    private val keyPairProvider: Provider<RsaKeyService> = SwitchingProvider(this, 1)
    /**
     * Scoped to this component: one onboarding API for all screens of the retained activity.
     */
    internal val onboardingApiProvider: Provider<OnboardingApi> = DoubleCheck.provider(SwitchingProvider(this, 2))
    /**
     * Unscoped: each get builds a new TeamAdministrationImpl with its own authenticator; only the
     * DoubleCheck wrapper below limits it to one instance per component.
     */
    private val teamAdministrationImplProvider: Provider<TeamAdministrationImpl> = SwitchingProvider(this, 3)
    /**
     * Exposes the implementation only through the TeamAdminActions interface.
     */
    internal val teamAdministrationProvider: Provider<out TeamAdminActions> =
        DoubleCheck.provider(teamAdministrationImplProvider)
    /**
     * Unscoped like the team provider; reads go through the cached pendingTeamStoreProvider.
     */
    private val pendingTeamStoreImplProvider: Provider<PrefsPendingTeamStore> = SwitchingProvider(this, 4)
    internal val pendingTeamStoreProvider: Provider<out PendingTeamStore> =
        DoubleCheck.provider(pendingTeamStoreImplProvider)

    /**
     * The onboarding analytics listener, built on every call from the singleton's property sink,
     * event scope and active config.
     */
    internal fun onboardingAnalytics(): OnboardingListener {
        // The analytics and scope providers are resolved here, while the config provider is passed
        // as a provider, not as a value.
        return OnboardingAnalyticsReporter(AppComponent2.getAnalyticsProvider(singleton).get(),
            AppComponent2.getScopeProvider(singleton).get(), AppComponent2.getConfigProvider(singleton))
    }

    /**
     * Routes the onboarding screens: consumer sign-up on the choice screen, inviting coworkers
     * when the team is made.
     */
    internal fun onboardingRouter(): FragmentOnboardingRouter {
        // onboardingAnalytics builds a new reporter, so the router's listener is a separate object
        // from the one any other caller gets.
        return FragmentOnboardingRouter(OnboardingConsumerSignUpProvider.provide(), OnboardingInviteCoworkerProvider.provide(),
            onboardingAnalytics())
    }

    /**
     * Each call builds a new client; only onboardingApiProvider, through SwitchingProvider id 2,
     * keeps a single one.
     */
    internal fun onboardingClient(): OnboardingClient {
        val config = ConfigProvider.provide()
        val analytics = onboardingAnalytics()
        return OnboardingClient(JsonParser(), config, analytics, ClientProvider.provide(), ProviderFactory.provide())
    }

    /**
     * Builds its own TeamSessionAuthenticator and Customizations provider on each call, separate
     * from those inside the cached team administration.
     */
    internal fun teamMembershipService(): TeamMembershipService {
        return TeamMembershipService(teamSessionAuthenticator(), AccountRepositoryImpl(),
            AppComponent2.createDeepLinkHandler(singleton), ConfigProvider.provide(), customizationsProvider(), JsonParser())
    }

    internal fun webViewUrlBuilder(): DefaultWebViewUrlBuilder {
        // Both the singleton's current AccountSettings and AppState.getConfig() are read once,
        // when the builder is made.
        return DefaultWebViewUrlBuilder(AppComponent2.getConfigProvider(singleton).get(), AppState.getConfig(),
            AccountRepositoryImpl(), ClientProvider.provide())
    }

    /**
     * The key pair is handed over as a provider, so it is fetched only when a token is signed.
     */
    internal fun teamSessionAuthenticator(): TeamSessionAuthenticator {
        // A fresh scope, Crypto and JsonParser per authenticator; none of them are shared with
        // other authenticators.
        val scope = BackgroundScopeProvider.provide()
        val crypto = Crypto()
        return TeamSessionAuthenticator(ConfigProvider.provide(), customizationsProvider(), AccountRepositoryImpl(),
            JsonParser(), AppComponent2.createDeepLinkHandler(singleton), keyPairProvider, scope, crypto)
    }

    /**
     * The team API names the team by the network of the account in use (AppGlobals.activeConfig):
     * the app's customizations give only default settings as their current config.
     */
    private fun customizationsProvider(): Provider<Customizations> = Provider {
        // The delegate AppGlobals.customizations is read each time this provider's get runs, and
        // every member but currentConfig is forwarded to it.
        object : Customizations by AppGlobals.customizations {
            /**
             * A getter, so activeConfig is read on every access, not fixed when the object is
             * created.
             */
            override val currentConfig get() = AppGlobals.activeConfig
        }
    }

    /**
     * Each call returns a new builder bound to the singleton and this component.
     */
    override fun activityComponentBuilder(): ActivityComponentBuilder {
        return ActivityComponentBuilder(singleton, serviceComponent)
    }

    /**
     * Reads through the DoubleCheck cache, so it is the same lifecycle on every call.
     */
    override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle {
        return lifecycleProvider.get()
    }

    companion object {
        /**
         * These accessors let the activity injector and the view-model map read this component's
         * bindings.
         */
        @JvmStatic
        fun createRecorderModule(component: ServiceComponent): OnboardingListener = component.onboardingAnalytics()

        /**
         * Builds a new router, with a new reporter, on every call.
         */
        @JvmStatic
        fun createGatewayModule(component: ServiceComponent): FragmentOnboardingRouter = component.onboardingRouter()

        @JvmStatic
        fun createWebViewModule(component: ServiceComponent): DefaultWebViewUrlBuilder = component.webViewUrlBuilder()

        /**
         * Hands out the provider itself, so every caller shares the one cached OnboardingApi.
         */
        @JvmStatic
        fun getPlayerProvider(component: ServiceComponent): Provider<OnboardingApi> = component.onboardingApiProvider

        /**
         * The cast only narrows the out-projection; it holds because the provider only returns
         * values, never accepts them.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun getFeatureProvider(component: ServiceComponent): Provider<PendingTeamStore> =
            component.pendingTeamStoreProvider as Provider<PendingTeamStore>

        /**
         * A fresh authenticator on every call.
         */
        @JvmStatic
        fun getCryptoModel(component: ServiceComponent): TeamSessionAuthenticator = component.teamSessionAuthenticator()

        /**
         * A view-model factory over this component's view-model providers; each call makes a new
         * one. A class the component does not build is refused.
         */
        @JvmStatic
        fun createViewModelFactory(component: ServiceComponent): ViewModelProvider.Factory {
            // The map is taken once per factory; each create then calls get on the matching
            // provider, so whether it returns a new or a kept view model depends on that provider.
            val providers = ViewModelFactoryMap(component.singleton, component).getHiltViewModelMap()
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    (providers[modelClass] ?: throw IllegalArgumentException("No view model " + modelClass.name)).get() as T
            }
        }

        /**
         * Forwards the singleton's config provider as it is.
         */
        @JvmStatic
        fun getSettingsProvider(component: ServiceComponent): Provider<AccountSettings> =
            AppComponent2.getConfigProvider(component.singleton)
    }

    /**
     * Maps an id to one construction; ids 0 to 4 match the providers declared above, and any other
     * id throws AssertionError.
     */
    private class SwitchingProvider<T>(private val component: ServiceComponent, private val id: Int) : Provider<T> {
        @Suppress("UNCHECKED_CAST")
        override fun get(): T {
            when (id) {
                // Cached by lifecycleProvider's DoubleCheck, so this runs once per component.
                0 -> return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle() as T
                1 -> {
                    // Runs on every get, since keyPairProvider has no DoubleCheck.
                    val keyPair = SessionManager.getOrCreateKeyPair()
                    return keyPair as T
                }
                // Goes through onboardingClient, so each get builds a new client;
                // onboardingApiProvider keeps only the first.
                2 -> return component.onboardingClient() as T
                // Each team administration gets a newly built authenticator of its own.
                3 -> return TeamAdministrationImpl(ClientProvider.provide(), ConfigProvider.provide(),
                    component.teamSessionAuthenticator(), ContactsStoreProvider.provide(), ProviderFactory.provide()) as T
                // Backed by the shared AppStorage instance.
                4 -> return PrefsPendingTeamStore(AppStorage.getInstance()) as T
                else -> throw AssertionError(id)
            }
        }
    }
}
