/*
 * Builds and hands out application-wide dependencies as Dagger Provider objects. Each field wraps
 * a ComponentProvider carrying an integer id, and its get() switches on that id. It either reads a
 * current value from AppState, AppServices or AppGlobals, or assembles a DeepLinkHandler from
 * other providers through the companion helpers. Two providers are wrapped in DoubleCheck, so each
 * produces one instance and reuses it; the rest re-evaluate on every get(). The companion exposes
 * the private fields and the context-module casts to other code.
 */
package com.seldezo.ui

import accounts.Account2
import app.account.EmptyAccount
import app.buttons.KeyEventListener
import contacts.ContactList
import app.chat.AppServices
import app.core.Scheduler
import app.core2.AppState
import app.sort.LinkHandler
import app.status.StatusCodeSource
import app.analytics.core.PropertySink
import app.ui.AccountRepositoryImpl
import app.ui.AccountSettings
import app.ui.AppGlobals
import account.session.AuthController
import com.seldezo.client.dynamiclinks.DeepLinkHandler
import javax.inject.Provider
import scope.ApplicationScope
import app.media.MediaSink
import team.AccountPlanResolver
import team.TeamWebUrls
import java.util.Collections
import java.util.Objects

/**
 * Holds the application-context module passed at construction; the instances it provides come from
 * the providers below or from that module's context.
 */
@Suppress("MemberVisibilityCanBePrivate", "CanBePrivate", "kotlin:S1172")
internal class AppComponent2 internal constructor(private val holder: dagger.hilt.android.internal.modules.ApplicationContextModule) :
    AppComponent() {

        /**
         * Ids are tied to the when branches in ComponentProvider.get, not to declaration order:
         * chatProvider uses 6 and dynamicLinksProvider uses 5, so an id change must be made in
         * both places.
         */
        private val configProvider: Provider<AccountSettings> = ComponentProvider(this, 0)
        private val accountProvider: Provider<MediaSink> = ComponentProvider(this, 1)
        private val contactsProvider: Provider<KeyEventListener> = ComponentProvider(this, 2)
        private val historyProvider: Provider<app.contacts.model.ContactList> = ComponentProvider(this, 3)
        private val connectionProvider: Provider<Account2> = ComponentProvider(this, 4)
        private val chatProvider: Provider<AuthController> = ComponentProvider(this, 6)
        /**
         * Re-read on each get(): false when there is no client, otherwise the client's
         * isLoggedIn().
         */
        private val loggedInProvider: Provider<Boolean> = ComponentProvider(this, 7)
        /**
         * Not cached, so each get() builds a new DeepLinkHandler; appStateProvider below wraps it
         * to reuse the first one.
         */
        private val dynamicLinksProvider: Provider<DeepLinkHandler> = ComponentProvider(this, 5)
        /**
         * DoubleCheck calls the wrapped provider once, on the first get(), and returns that same
         * object afterwards.
         */
        @Suppress("UNCHECKED_CAST")
        private val appStateProvider: Provider<LinkHandler> = dagger.internal.DoubleCheck.provider(dynamicLinksProvider as Provider<LinkHandler>)
        private val analyticsProvider: Provider<PropertySink> = ComponentProvider(this, 8)
        /**
         * Cached through DoubleCheck, so ApplicationScope is checked for null only on the first
         * get().
         */
        private val scopeProvider: Provider<StatusCodeSource> = dagger.internal.DoubleCheck.provider(ComponentProvider<StatusCodeSource>(this, 9))

    /**
     * Both builders receive self, which is this component.
     */
    override fun retainedComponentBuilder(): dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder = ComponentBuilderFactory(self)
    override fun serviceComponentBuilder(): dagger.hilt.android.internal.builders.ServiceComponentBuilder = ServiceComponentBuilderImpl(self)
    /**
     * Contributes no values: the returned set is always empty.
     */
    override fun getDisableFragmentGetContextFix(): Set<Boolean> = Collections.emptySet()

    private val self: AppComponent2 = this

    // Definition of injected instance provider factory
    internal class ComponentProvider<T>(
        private val component: AppComponent2,
        private val id: Int
    ) : Provider<T> {

        /**
         * Evaluated on each call, so ids that read AppState.getClient() reflect whichever client
         * is current at that moment; the result is cast unchecked to T.
         */
        override fun get(): T {
            @Suppress("UNCHECKED_CAST")
            return when (id) {
                // Ids 0, 4 and 9 throw NullPointerException with this message if the value is
                // null.
                0 -> Objects.requireNonNull(
                    AppGlobals.activeConfig,
                    "Cannot return null from a non-@Nullable @Provides method"
                )
                1 -> AppServices.getMediaSink()
                2 -> AppServices.getSessionStore()
                // Falls back to a new, empty ContactList when there is no client or its
                // conversation is null.
                3 -> AppState.getClient()?.conversation ?: ContactList()
                // Falls back to EmptyAccount when there is no client or no current user.
                4 -> Objects.requireNonNull(
                    AppState.getClient()?.currentUser ?: EmptyAccount,
                    "Cannot return null from a non-@Nullable @Provides method"
                )
                // Wires the chat provider and a fresh TeamWebUrls chain into a new handler on
                // every call.
                5 -> DeepLinkHandler(getChatProvider(component), createDeepLinkHandler(component))
                6 -> AppState.getClient()
                7 -> AppState.getClient()?.isLoggedIn() ?: false
                8 -> AppServices.getLogger()
                9 -> Objects.requireNonNull(
                    ApplicationScope,
                    "Cannot return null from a non-@Nullable @Provides method"
                )
                else -> throw AssertionError(id)
            } as T
        }
    }

    companion object {

        internal fun getHolder(component: AppComponent2): dagger.hilt.android.internal.modules.ApplicationContextModule {
            return component.holder
        }

        // region bindings
        internal fun getChatProvider(component: AppComponent2): Provider<AuthController> {
            return component.chatProvider
        }

        internal fun getScopeProvider(component: AppComponent2): Provider<StatusCodeSource> {
            return component.scopeProvider
        }

        internal fun getContactsProvider(component: AppComponent2): Provider<KeyEventListener> {
            return component.contactsProvider
        }

        @JvmStatic
        fun getLoggedInProvider(component: AppComponent2): Provider<Boolean> {
            return component.loggedInProvider
        }

        @JvmStatic
        fun getConfigProvider(component: AppComponent2): Provider<AccountSettings> {
            return component.configProvider
        }

        @JvmStatic
        fun getHistoryProvider(component: AppComponent2): Provider<app.contacts.model.ContactList> {
            return component.historyProvider
        }

        internal fun getAccountProvider(component: AppComponent2): Provider<MediaSink> {
            return component.accountProvider
        }

        @JvmStatic
        fun getAnalyticsProvider(component: AppComponent2): Provider<PropertySink> {
            return component.analyticsProvider
        }

        internal fun getConnectionProvider(component: AppComponent2): Provider<Account2> {
            return component.connectionProvider
        }

        @JvmStatic
        fun getAppStateProvider(component: AppComponent2): Provider<LinkHandler> {
            return component.appStateProvider
        }

        /**
         * Builds a new resolver on each call; it receives the logged-in provider itself, not a
         * Boolean, so login state is read whenever the resolver calls get() on it.
         */
        @JvmStatic
        fun createDeepLinkSource(component: AppComponent2): AccountPlanResolver {
            return AccountPlanResolver(
                getLoggedInProvider(component),
                AccountRepositoryImpl()
            )
        }

        /**
         * Each call creates two separate AccountRepositoryImpl instances: one inside the resolver
         * and one passed here.
         */
        @JvmStatic
        fun createDeepLinkHandler(component: AppComponent2): TeamWebUrls {
            return TeamWebUrls(createDeepLinkSource(component), AccountRepositoryImpl())
        }

        /**
         * Each of these three accessors casts the dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(holder) result to a different type; a
         * result lacking that type throws ClassCastException.
         */
        internal fun getActivityContext(component: AppComponent2): StateCallbacks {
            return dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(component.holder) as StateCallbacks
        }

        internal fun getNavigator(component: AppComponent2): Scheduler {
            return dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(component.holder) as Scheduler
        }

        internal fun getRootActivity(component: AppComponent2): ItemListener {
            return dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(component.holder) as ItemListener
        }

        // endregion bindings
    }

    override fun injectApplication(obj: SeldezoBaseApplication) {
        // nothing to inject
    }
}
