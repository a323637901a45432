package com.seldezo.ui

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
import app.ui.ClientApi
import app.ui.TimeSource
import com.seldezo.ui.ActivityComponentBuilder
import com.seldezo.ui.webview.DefaultWebViewUrlBuilder
import core.Client
import core.ClientInfo
import core.Services
import crypto.Crypto
import crypto.RsaKeyPair
import javax.inject.Provider
import onboarding.OnboardingFlow
import onboarding2.OnboardingClient
import onboarding2.OnboardingRepository
import onboarding.OnboardingAnalyticsReporter
import onboarding4.PendingTeamStore
import onboarding4.PrefsPendingTeamStore
import team.TeamAdministration
import team.TeamAdministrationImpl
import team.api.TeamMembershipService
import team.api.TeamSessionAuthenticator

/**
 * Service-scoped component that builds onboarding and team objects from app-wide bindings in
 * singleton and from static providers.
 */
internal class ServiceComponent(private val singleton: AppComponentImpl) : RetainedComponent() {
    private val serviceComponent: ServiceComponent = this
    private val lifecycleProvider: Provider<dagger.hilt.android.a_2> = DoubleCheck.provider(SwitchingProvider(this, 0))
    /**
     * The numbers passed to SwitchingProvider must match the branches in SwitchingProvider.get.
     */
    private val keyPairProvider: Provider<RsaKeyPair> = SwitchingProvider(this, 1)
    /**
     * Not wrapped in DoubleCheck.provider, so each get reads AppState.getClient() again.
     */
    internal val clientProvider: Provider<ClientApi> = SwitchingProvider(this, 2)
    private val teamAdministrationImplProvider: Provider<TeamAdministrationImpl> = SwitchingProvider(this, 3)
    /**
     * Exposes the implementation only through the TeamAdministration interface.
     */
    internal val teamAdministrationProvider: Provider<out TeamAdministration> =
        DoubleCheck.provider(teamAdministrationImplProvider)
    private val pendingTeamStoreImplProvider: Provider<PrefsPendingTeamStore> = SwitchingProvider(this, 4)
    internal val pendingTeamStoreProvider: Provider<out PendingTeamStore> =
        DoubleCheck.provider(pendingTeamStoreImplProvider)

    /**
     * Builds a new flow, repository and client on every call. The two TimeSource arguments are
     * separate instances.
     */
    internal fun onboardingFlow(): OnboardingFlow {
        return OnboardingFlow(
            OnboardingRepository(onboardingClient(), TimeSource(), singleton.onboardingAnalytics, ConfigProvider.provide(),
                singleton.accountProvider, ClientProvider.provide()),
            BackgroundScopeProvider.provide(), singleton.onboardingRouter, singleton.onboardingSettings, TimeSource(),
            ProviderFactory.create(), OnboardingAnalyticsReporter(singleton.propertySinkProvider))
    }

    /**
     * The key pair is handed over as a provider, so it is fetched only when the client asks for
     * it.
     */
    internal fun onboardingClient(): OnboardingClient {
        val config = ConfigProvider.provide()
        val accountProvider = singleton.accountProvider
        val timeSource = TimeSource()
        val client = ClientProvider.provide()
        val analytics = singleton.onboardingAnalytics
        val keyPairProvider = this.keyPairProvider
        val scope = BackgroundScopeProvider.provide()
        val crypto: Crypto = Services.getCrypto()
        return OnboardingClient(config, accountProvider, timeSource, client, analytics, keyPairProvider, scope, crypto)
    }

    internal fun teamMembershipService(): TeamMembershipService {
        return TeamMembershipService(OnboardingConsumerSignUpProvider.provide(), OnboardingInviteCoworkerProvider.provide(),
            teamSessionAuthenticator())
    }

    internal fun webViewUrlBuilder(): DefaultWebViewUrlBuilder {
        return DefaultWebViewUrlBuilder(singleton.accountProvider.get(), ClientInfo.get(), TimeSource(),
            ContactsStoreProvider.provide())
    }

    internal fun teamSessionAuthenticator(): TeamSessionAuthenticator {
        // Property sink and status are resolved now, while the account provider is passed for
        // later lookup.
        return TeamSessionAuthenticator(singleton.propertySinkProvider.get(), singleton.statusProvider.get(),
            singleton.accountProvider)
    }

    override fun a(): ActivityComponentBuilder {
        return ActivityBuilder(singleton, serviceComponent)
    }

    override fun b(): dagger.hilt.android.a_2 {
        return lifecycleProvider.get()
    }

    /**
     * Selects what to build by id. The cast to T is unchecked, so the declared type must match the
     * branch, and an unknown id throws AssertionError carrying the id.
     */
    private class SwitchingProvider<T>(private val component: ServiceComponent, private val id: Int) : Provider<T> {
        @Suppress("UNCHECKED_CAST")
        override fun get(): T {
            when (id) {
                0 -> return dagger.hilt.android.internal.managers.d_2.a() as T
                1 -> {
                    val keyPair: RsaKeyPair = Client.getRSAKeyPair()
                    return keyPair as T
                }
                // Throws NullPointerException if no client exists at the time of the call.
                2 -> return AppState.getClient()!! as T
                3 -> return TeamAdministrationImpl(ClientProvider.provide(), ConfigProvider.provide(),
                    component.teamSessionAuthenticator(), ContactsStoreProvider.provide(), ProviderFactory.create()) as T
                4 -> return PrefsPendingTeamStore(AppStorage.get()) as T
                else -> throw AssertionError(id)
            }
        }
    }
}
