/*
 * Maps onboarding, team administration and web authentication interfaces to concrete classes, so
 * that injecting an interface yields its implementation. Two bindings, the onboarding API client
 * and the pending-team store, are scoped to the retained activity component. Every injection
 * within one retained scope, which outlives configuration changes, shares that one object. The
 * other bindings add no scope here and keep whatever scope their implementation declares.
 */
package app.di2

import onboarding.FragmentOnboardingRouter
import onboarding.OnboardingAnalyticsReporter
import onboarding.OnboardingListener
import onboarding.OnboardingRouter
import onboarding.FormValidator
import onboarding.OnboardingValidator
import onboarding2.OnboardingApi
import onboarding2.OnboardingClient
import onboarding4.PendingTeamStore
import onboarding4.PrefsPendingTeamStore
import team.TeamAdminActions
import team.TeamAdministrationImpl
import team.api.TeamMembershipApi
import team.api.TeamMembershipService
import team.api.TeamSessionAuthenticator
import com.seldezo.ui.webview.AuthTokenProvider
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn

/**
 * Binds onboarding interfaces to their implementations for the dagger.hilt.android.components.ActivityRetainedComponent component.
 */
@Module
@InstallIn(dagger.hilt.android.components.ActivityRetainedComponent::class)
internal interface OnboardingModule {

    @Binds
    fun bindOnboardingFragmentNavigator(
        onboardingFragmentNavigator: FragmentOnboardingRouter,
    ): OnboardingRouter

    /**
     * One OnboardingClient per retained scope, so every OnboardingApi injected in that scope is
     * the same object.
     */
    @Binds
    @dagger.hilt.android.scopes.ActivityRetainedScoped
    fun bindOnboardingApi(
        onboardingApiConnectionImpl: OnboardingClient,
    ): OnboardingApi

    /**
     * Only injection points that ask for a WebViewQualifier AuthTokenProvider receive the team
     * session authenticator through this binding.
     */
    @Binds
    @WebViewQualifier
    fun bindTeamAuthenticator(
        teamAuthenticator: TeamSessionAuthenticator,
    ): AuthTokenProvider

    @Binds
    fun bindAnalytics(
        analytics: OnboardingAnalyticsReporter,
    ): OnboardingListener

    @Binds
    fun bindAdminApi(
        adminApiImpl: TeamMembershipService,
    ): TeamMembershipApi

    @Binds
    fun bindTeamAdministration(
        teamAdministrationImpl: TeamAdministrationImpl,
    ): TeamAdminActions

    /**
     * Scoped like the API client, so one PrefsPendingTeamStore instance holds pending team data
     * for the whole retained scope.
     */
    @Binds
    @dagger.hilt.android.scopes.ActivityRetainedScoped
    fun bindStorage(
        storageImpl: PrefsPendingTeamStore,
    ): PendingTeamStore

    @Binds
    fun bindOnboardingValidator(
        onboardingValidatorImpl: FormValidator,
    ): OnboardingValidator

    /**
     * Exposes the companion itself as a static field for Java callers. The companion declares no
     * providers.
     */
    companion object {
        @JvmField
        val instance: Companion = this
    }

}
