/*
 * Fills an Activity's injected fields from an application-level and an activity-level component,
 * and hands out Dagger Hilt builders for view, fragment and view-model components tied to the same
 * two components. Every inject overload first injects the language manager with a ClientProvider
 * value. All but the AdvancedViewModelActivity one then set one fixed series of fields from static
 * providers, AppComponent2 accessors and a new SvcConnectionManager, and last set the fields only
 * that activity type has. The overloads never call one another, so that series is written out in
 * each, and a change to it must be repeated in every copy.
 */
package com.seldezo.ui

import android.app.Activity
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.internal.LazyClassKeyMap
import app.core2.AppState
import app.messaging.ScrollTracker
import com.seldezo.client.dynamiclinks.DynamicLinkActivity
import com.seldezo.platform.plugins.PlugInActivity
import com.seldezo.platform.plugins.PlugInEnvironmentHolder
import com.seldezo.ui.dispatch.DispatchCallHistoryActivity
import com.seldezo.ui.viewmodel.AdvancedViewModelActivity
import com.seldezo.ui.viewmodel.LanguageManagerInjector
import app.core2.ProviderFactory
import app.core2.FeatureFlags
import app.sort.LinkHandler
import app.di2.ClientProvider
import app.di2.AppUiModule as UiFactory
import app.di2.UserSettingsProvider
import app.di.SetBuilder
import team.TeamDeletionUi
import workmode.ActivityWorkModeToggle
import workmode.WorkModeToggle
import java.util.Objects

/**
 * Wraps one Activity together with the two components. The held activity, not the argument passed
 * to an inject overload, is what ActivityWorkModeToggle, TeamDeletionUi and the companion methods
 * receive.
 */
internal class ActivityInjector(
    private val appComponent: AppComponent2,
    private val activityComponent: ServiceComponent,
    internal val activity: Activity
) : HiltActivityBase() {

    /**
     * Passes selfRef, so views built from this builder can reach this injector and through it the
     * held activity; a new builder is made on each call.
     */
    override fun viewComponentBuilder(): dagger.hilt.android.internal.builders.ViewComponentBuilder {
        return ViewComponentBuilder(appComponent, activityComponent, selfRef)
    }

    /**
     * Unlike the view and fragment builders, this one gets only the two components and no
     * reference to this injector, so view-model components built from it cannot reach the held
     * activity that way.
     */
    override fun getViewModelComponentBuilder(): dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
        return ComponentBuilder2(appComponent, activityComponent)
    }

    /**
     * Like the view builder, it gets selfRef along with both components; each call returns a new
     * builder.
     */
    override fun fragmentComponentBuilder(): dagger.hilt.android.internal.builders.FragmentComponentBuilder {
        return FragmentComponentBuilder(appComponent, activityComponent, selfRef)
    }

    /**
     * The factory is built from the key set below and a fresh ComponentBuilder2
     * on each call.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory {
        // Takes its key map from getViewModelKeys, so the factory sees the same class names listed
        // there.
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
            getViewModelKeys(),
            ComponentBuilder2(appComponent, activityComponent))
    }

    /**
     * Lists the view models that Hilt's default factory builds through ComponentBuilder2; a Hilt
     * view model whose class name is not added here is left to the delegate factory instead.
     */
    override fun getViewModelKeys(): Map<Class<*>, Boolean> {
        // Class names are stored as strings: nine entries as written, each mapped to true below.
        val builder = SetBuilder.builder<String>()
        builder.add("com.seldezo.onboarding.viewmodel.EmailConfirmationViewModel")
        builder.add("com.seldezo.onboarding.viewmodel.EmailEditViewModel")
        builder.add("com.seldezo.plugininvite.InviteResendViewModel")
        builder.add("com.seldezo.onboarding.viewmodel.OnboardingFlowChoiceViewModel")
        builder.add("com.seldezo.onboarding.viewmodel.OnboardingSurveyViewModel")
        builder.add("com.seldezo.ui.signin.viewmodel.SignInViewModelWebex")
        builder.add("com.seldezo.team.channelcreation.TeamChannelCreationViewModel")
        builder.add("com.seldezo.onboarding.viewmodel.TeamCreationViewModel")
        builder.add("com.seldezo.team.upgrade.MidaTroViewModel")
        // LazyClassKeyMap answers lookups by Class through the class's name, which is why the keys
        // can be strings while the return type is keyed by Class.
        return LazyClassKeyMap.of(builder.build().associateWith { true })
    }

    /**
     * Sets the shared series, then a work-mode toggle and the feature flags; fields assigned
     * before a throw below stay assigned.
     */
    override fun inject(activity: SigninActivity) {
        // This ClientProvider value goes to the language manager; textFormatter gets the value of
        // a second provide call, and whether the two are the same object is up to ClientProvider.
        val uiExecutor = ClientProvider.provide()
        LanguageManagerInjector.injectLanguageManager(activity, uiExecutor)
        // log and settings come from static calls, as do the UiFactory, UserSettingsProvider and
        // ClientProvider values below; only the AppComponent2 accessors read this injector's
        // appComponent.
        val log = ProviderFactory.provide()
        activity.log = log
        val settings = AppState.getConfig()
        activity.settings = settings
        // From here on, each field takes the value of the AppComponent2 accessor on its line, and
        // the accessor's name need not match the field's; follow the accessor when tracing a
        // value.
        val uiHandler = AppComponent2.getNavigator(appComponent)
        activity.uiHandler = uiHandler
        val activityListeners = AppComponent2.getRootActivity(appComponent)
        activity.activityListeners = activityListeners
        val idleTimer = AppComponent2.getActivityContext(appComponent)
        activity.idleTimer = idleTimer
        val activityTracker = UiFactory.provideUi()
        activity.activityTracker = activityTracker
        val appStateManager = UserSettingsProvider.provide()
        activity.appStateManager = appStateManager
        val clientProvider = ClientProvider.provide()
        activity.textFormatter = clientProvider
        val contactsProvider = AppComponent2.getConfigProvider(appComponent)
        activity.contactsProvider = contactsProvider
        val audioManagerProvider = AppComponent2.getAccountProvider(appComponent)
        activity.audioManagerProvider = audioManagerProvider
        val keyEventProvider = AppComponent2.getContactsProvider(appComponent)
        activity.keyEventProvider = keyEventProvider
        val networkProvider = AppComponent2.getHistoryProvider(appComponent)
        activity.networkProvider = networkProvider
        val sessionProvider = AppComponent2.getConnectionProvider(appComponent)
        activity.sessionProvider = sessionProvider
        // A new SvcConnectionManager is made on each inject call, so no two injected activities
        // share one.
        val startupHelper = SvcConnectionManager()
        activity.startupHelper = startupHelper
        // Built on the injector's own activity rather than the argument. provideNavigator builds a
        // separate instance of the same type.
        val workModeToggle = ActivityWorkModeToggle(this.activity)
        activity.workModeToggle = workModeToggle
        // requireNonNull throws NullPointerException with this message if getInstance returns
        // null; webexOption is then left unset while the earlier fields remain assigned.
        val webexOption = FeatureFlags.getInstance()
        Objects.requireNonNull(webexOption, "Cannot return null from a non-@Nullable @Provides method")
        activity.webexOption = webexOption
    }

    /**
     * Shared series, then startupCoordinator from the activity component's createRecorderModule.
     */
    override fun inject(activity: WelcomeActivity) {
        val uiExecutor = ClientProvider.provide()
        LanguageManagerInjector.injectLanguageManager(activity, uiExecutor)
        val log = ProviderFactory.provide()
        activity.log = log
        val settings = AppState.getConfig()
        activity.settings = settings
        val uiHandler = AppComponent2.getNavigator(appComponent)
        activity.uiHandler = uiHandler
        val activityListeners = AppComponent2.getRootActivity(appComponent)
        activity.activityListeners = activityListeners
        val idleTimer = AppComponent2.getActivityContext(appComponent)
        activity.idleTimer = idleTimer
        val activityTracker = UiFactory.provideUi()
        activity.activityTracker = activityTracker
        val appStateManager = UserSettingsProvider.provide()
        activity.appStateManager = appStateManager
        val clientProvider = ClientProvider.provide()
        activity.textFormatter = clientProvider
        val contactsProvider = AppComponent2.getConfigProvider(appComponent)
        activity.contactsProvider = contactsProvider
        val audioManagerProvider = AppComponent2.getAccountProvider(appComponent)
        activity.audioManagerProvider = audioManagerProvider
        val keyEventProvider = AppComponent2.getContactsProvider(appComponent)
        activity.keyEventProvider = keyEventProvider
        val networkProvider = AppComponent2.getHistoryProvider(appComponent)
        activity.networkProvider = networkProvider
        val sessionProvider = AppComponent2.getConnectionProvider(appComponent)
        activity.sessionProvider = sessionProvider
        val startupHelper = SvcConnectionManager()
        activity.startupHelper = startupHelper
        // The same createRecorderModule call feeds AddAccountActivity.injectedDependency; each
        // inject makes its own call.
        val startupCoordinator = ServiceComponent.createRecorderModule(activityComponent)
        activity.startupCoordinator = startupCoordinator
    }

    /**
     * Differs from the WelcomeActivity overload only in the name of the last field it sets.
     */
    override fun inject(activity: AddAccountActivity) {
        val uiExecutor = ClientProvider.provide()
        LanguageManagerInjector.injectLanguageManager(activity, uiExecutor)
        val log = ProviderFactory.provide()
        activity.log = log
        val settings = AppState.getConfig()
        activity.settings = settings
        val uiHandler = AppComponent2.getNavigator(appComponent)
        activity.uiHandler = uiHandler
        val activityListeners = AppComponent2.getRootActivity(appComponent)
        activity.activityListeners = activityListeners
        val idleTimer = AppComponent2.getActivityContext(appComponent)
        activity.idleTimer = idleTimer
        val activityTracker = UiFactory.provideUi()
        activity.activityTracker = activityTracker
        val appStateManager = UserSettingsProvider.provide()
        activity.appStateManager = appStateManager
        val clientProvider = ClientProvider.provide()
        activity.textFormatter = clientProvider
        val contactsProvider = AppComponent2.getConfigProvider(appComponent)
        activity.contactsProvider = contactsProvider
        val audioManagerProvider = AppComponent2.getAccountProvider(appComponent)
        activity.audioManagerProvider = audioManagerProvider
        val keyEventProvider = AppComponent2.getContactsProvider(appComponent)
        activity.keyEventProvider = keyEventProvider
        val networkProvider = AppComponent2.getHistoryProvider(appComponent)
        activity.networkProvider = networkProvider
        val sessionProvider = AppComponent2.getConnectionProvider(appComponent)
        activity.sessionProvider = sessionProvider
        val startupHelper = SvcConnectionManager()
        activity.startupHelper = startupHelper
        val injectedDependency = ServiceComponent.createRecorderModule(activityComponent)
        activity.injectedDependency = injectedDependency
    }

    /**
     * Shared series, then the plug-in environment read from a static holder rather than from
     * either component.
     */
    override fun inject(activity: PlugInActivity) {
        val uiExecutor = ClientProvider.provide()
        LanguageManagerInjector.injectLanguageManager(activity, uiExecutor)
        val log = ProviderFactory.provide()
        activity.log = log
        val settings = AppState.getConfig()
        activity.settings = settings
        val uiHandler = AppComponent2.getNavigator(appComponent)
        activity.uiHandler = uiHandler
        val activityListeners = AppComponent2.getRootActivity(appComponent)
        activity.activityListeners = activityListeners
        val idleTimer = AppComponent2.getActivityContext(appComponent)
        activity.idleTimer = idleTimer
        val activityTracker = UiFactory.provideUi()
        activity.activityTracker = activityTracker
        val appStateManager = UserSettingsProvider.provide()
        activity.appStateManager = appStateManager
        val clientProvider = ClientProvider.provide()
        activity.textFormatter = clientProvider
        val contactsProvider = AppComponent2.getConfigProvider(appComponent)
        activity.contactsProvider = contactsProvider
        val audioManagerProvider = AppComponent2.getAccountProvider(appComponent)
        activity.audioManagerProvider = audioManagerProvider
        val keyEventProvider = AppComponent2.getContactsProvider(appComponent)
        activity.keyEventProvider = keyEventProvider
        val networkProvider = AppComponent2.getHistoryProvider(appComponent)
        activity.networkProvider = networkProvider
        val sessionProvider = AppComponent2.getConnectionProvider(appComponent)
        activity.sessionProvider = sessionProvider
        val startupHelper = SvcConnectionManager()
        activity.startupHelper = startupHelper
        // Precondition: PlugInEnvironmentHolder.environment must be set before this activity is
        // injected. If it is null, requireNonNull throws and environment stays unset.
        val environment = PlugInEnvironmentHolder.environment
        Objects.requireNonNull(environment, "Cannot return null from a non-@Nullable @Provides method")
        activity.environment = environment
    }

    /**
     * Named injectInto rather than inject. It sets the shared series, then the profile, team, link
     * and rater dependencies. messageRater is only set when AppState.getClient() returns a value;
     * otherwise it keeps whatever it held before.
     */
    override fun injectInto(activity: MainActivity) {
        val uiExecutor = ClientProvider.provide()
        LanguageManagerInjector.injectLanguageManager(activity, uiExecutor)
        val log = ProviderFactory.provide()
        activity.log = log
        val settings = AppState.getConfig()
        activity.settings = settings
        val uiHandler = AppComponent2.getNavigator(appComponent)
        activity.uiHandler = uiHandler
        val activityListeners = AppComponent2.getRootActivity(appComponent)
        activity.activityListeners = activityListeners
        val idleTimer = AppComponent2.getActivityContext(appComponent)
        activity.idleTimer = idleTimer
        val activityTracker = UiFactory.provideUi()
        activity.activityTracker = activityTracker
        val appStateManager = UserSettingsProvider.provide()
        activity.appStateManager = appStateManager
        val clientProvider = ClientProvider.provide()
        activity.textFormatter = clientProvider
        val contactsProvider = AppComponent2.getConfigProvider(appComponent)
        activity.contactsProvider = contactsProvider
        val audioManagerProvider = AppComponent2.getAccountProvider(appComponent)
        activity.audioManagerProvider = audioManagerProvider
        val keyEventProvider = AppComponent2.getContactsProvider(appComponent)
        activity.keyEventProvider = keyEventProvider
        val networkProvider = AppComponent2.getHistoryProvider(appComponent)
        activity.networkProvider = networkProvider
        val sessionProvider = AppComponent2.getConnectionProvider(appComponent)
        activity.sessionProvider = sessionProvider
        val startupHelper = SvcConnectionManager()
        activity.startupHelper = startupHelper
        // createViewModelFactory is called twice, once here and once for TeamDeletionUi, so
        // profileFactory and the dialog's factory come from separate calls.
        val profileFactory = ServiceComponent.createViewModelFactory(activityComponent)
        activity.profileFactory = profileFactory
        // TeamDeletionUi gets the held activity, a ClientProvider value and the activity
        // component's settings provider.
        val deleteDialogFactory = TeamDeletionUi(
            this.activity,
            ServiceComponent.createViewModelFactory(activityComponent),
            ClientProvider.provide(),
            ServiceComponent.getSettingsProvider(activityComponent))
        activity.deleteDialogFactory = deleteDialogFactory
        // The provider's value is cast with as, so a value that is not a LinkHandler throws
        // ClassCastException here, and the fields after it are not set.
        val deepLinkHandler = AppComponent2.getAppStateProvider(appComponent).get() as LinkHandler
        activity.deepLinkHandler = deepLinkHandler
        // Both are read from activityComponent on every inject, one through a provider's get and
        // one through a direct method.
        activity.teamAdminActions = activityComponent.teamAdministrationProvider.get()
        activity.teamMembership = activityComponent.teamMembershipService()
        // The talk screen's vote rater works on the current session.
        AppState.getClient()?.let { activity.messageRater = ScrollTracker(it) }
    }

    /**
     * Shared series plus a LinkHandler. This matches the ProxyActivity and
     * DispatchCallHistoryActivity overloads apart from the field name.
     */
    override fun injectDynamicLink(activity: DynamicLinkActivity) {
        val uiExecutor = ClientProvider.provide()
        LanguageManagerInjector.injectLanguageManager(activity, uiExecutor)
        val log = ProviderFactory.provide()
        activity.log = log
        val settings = AppState.getConfig()
        activity.settings = settings
        val uiHandler = AppComponent2.getNavigator(appComponent)
        activity.uiHandler = uiHandler
        val activityListeners = AppComponent2.getRootActivity(appComponent)
        activity.activityListeners = activityListeners
        val idleTimer = AppComponent2.getActivityContext(appComponent)
        activity.idleTimer = idleTimer
        val activityTracker = UiFactory.provideUi()
        activity.activityTracker = activityTracker
        val appStateManager = UserSettingsProvider.provide()
        activity.appStateManager = appStateManager
        val clientProvider = ClientProvider.provide()
        activity.textFormatter = clientProvider
        val contactsProvider = AppComponent2.getConfigProvider(appComponent)
        activity.contactsProvider = contactsProvider
        val audioManagerProvider = AppComponent2.getAccountProvider(appComponent)
        activity.audioManagerProvider = audioManagerProvider
        val keyEventProvider = AppComponent2.getContactsProvider(appComponent)
        activity.keyEventProvider = keyEventProvider
        val networkProvider = AppComponent2.getHistoryProvider(appComponent)
        activity.networkProvider = networkProvider
        val sessionProvider = AppComponent2.getConnectionProvider(appComponent)
        activity.sessionProvider = sessionProvider
        val startupHelper = SvcConnectionManager()
        activity.startupHelper = startupHelper
        // Same cast as in injectInto: a value that is not a LinkHandler throws before the field is
        // set.
        val dynamicLinkHandler = AppComponent2.getAppStateProvider(appComponent).get() as LinkHandler
        activity.dynamicLinkHandler = dynamicLinkHandler
    }

    /**
     * Stores the LinkHandler in linkHandler, where the other two link-handler overloads use
     * dynamicLinkHandler.
     */
    override fun inject(activity: ProxyActivity) {
        val uiExecutor = ClientProvider.provide()
        LanguageManagerInjector.injectLanguageManager(activity, uiExecutor)
        val log = ProviderFactory.provide()
        activity.log = log
        val settings = AppState.getConfig()
        activity.settings = settings
        val uiHandler = AppComponent2.getNavigator(appComponent)
        activity.uiHandler = uiHandler
        val activityListeners = AppComponent2.getRootActivity(appComponent)
        activity.activityListeners = activityListeners
        val idleTimer = AppComponent2.getActivityContext(appComponent)
        activity.idleTimer = idleTimer
        val activityTracker = UiFactory.provideUi()
        activity.activityTracker = activityTracker
        val appStateManager = UserSettingsProvider.provide()
        activity.appStateManager = appStateManager
        val clientProvider = ClientProvider.provide()
        activity.textFormatter = clientProvider
        val contactsProvider = AppComponent2.getConfigProvider(appComponent)
        activity.contactsProvider = contactsProvider
        val audioManagerProvider = AppComponent2.getAccountProvider(appComponent)
        activity.audioManagerProvider = audioManagerProvider
        val keyEventProvider = AppComponent2.getContactsProvider(appComponent)
        activity.keyEventProvider = keyEventProvider
        val networkProvider = AppComponent2.getHistoryProvider(appComponent)
        activity.networkProvider = networkProvider
        val sessionProvider = AppComponent2.getConnectionProvider(appComponent)
        activity.sessionProvider = sessionProvider
        val startupHelper = SvcConnectionManager()
        activity.startupHelper = startupHelper
        val dynamicLinkHandler = AppComponent2.getAppStateProvider(appComponent).get() as LinkHandler
        activity.linkHandler = dynamicLinkHandler
    }

    /**
     * Same steps and field name as injectDynamicLink, including the LinkHandler cast.
     */
    override fun inject(activity: DispatchCallHistoryActivity) {
        val uiExecutor = ClientProvider.provide()
        LanguageManagerInjector.injectLanguageManager(activity, uiExecutor)
        val log = ProviderFactory.provide()
        activity.log = log
        val settings = AppState.getConfig()
        activity.settings = settings
        val uiHandler = AppComponent2.getNavigator(appComponent)
        activity.uiHandler = uiHandler
        val activityListeners = AppComponent2.getRootActivity(appComponent)
        activity.activityListeners = activityListeners
        val idleTimer = AppComponent2.getActivityContext(appComponent)
        activity.idleTimer = idleTimer
        val activityTracker = UiFactory.provideUi()
        activity.activityTracker = activityTracker
        val appStateManager = UserSettingsProvider.provide()
        activity.appStateManager = appStateManager
        val clientProvider = ClientProvider.provide()
        activity.textFormatter = clientProvider
        val contactsProvider = AppComponent2.getConfigProvider(appComponent)
        activity.contactsProvider = contactsProvider
        val audioManagerProvider = AppComponent2.getAccountProvider(appComponent)
        activity.audioManagerProvider = audioManagerProvider
        val keyEventProvider = AppComponent2.getContactsProvider(appComponent)
        activity.keyEventProvider = keyEventProvider
        val networkProvider = AppComponent2.getHistoryProvider(appComponent)
        activity.networkProvider = networkProvider
        val sessionProvider = AppComponent2.getConnectionProvider(appComponent)
        activity.sessionProvider = sessionProvider
        val startupHelper = SvcConnectionManager()
        activity.startupHelper = startupHelper
        val dynamicLinkHandler = AppComponent2.getAppStateProvider(appComponent).get() as LinkHandler
        activity.dynamicLinkHandler = dynamicLinkHandler
    }

    /**
     * Sets exactly the shared series and nothing else; the activity-specific overloads repeat
     * these steps rather than calling this one.
     */
    override fun inject(base: SeldezoActivityBase) {
        val uiExecutor = ClientProvider.provide()
        LanguageManagerInjector.injectLanguageManager(base, uiExecutor)
        val log = ProviderFactory.provide()
        base.log = log
        val settings = AppState.getConfig()
        base.settings = settings
        val uiHandler = AppComponent2.getNavigator(appComponent)
        base.uiHandler = uiHandler
        val activityListeners = AppComponent2.getRootActivity(appComponent)
        base.activityListeners = activityListeners
        val idleTimer = AppComponent2.getActivityContext(appComponent)
        base.idleTimer = idleTimer
        val activityTracker = UiFactory.provideUi()
        base.activityTracker = activityTracker
        val appStateManager = UserSettingsProvider.provide()
        base.appStateManager = appStateManager
        val clientProvider = ClientProvider.provide()
        base.textFormatter = clientProvider
        val contactsProvider = AppComponent2.getConfigProvider(appComponent)
        base.contactsProvider = contactsProvider
        val audioManagerProvider = AppComponent2.getAccountProvider(appComponent)
        base.audioManagerProvider = audioManagerProvider
        val keyEventProvider = AppComponent2.getContactsProvider(appComponent)
        base.keyEventProvider = keyEventProvider
        val networkProvider = AppComponent2.getHistoryProvider(appComponent)
        base.networkProvider = networkProvider
        val sessionProvider = AppComponent2.getConnectionProvider(appComponent)
        base.sessionProvider = sessionProvider
        val startupHelper = SvcConnectionManager()
        base.startupHelper = startupHelper
    }

    /**
     * Only the language manager is injected; none of the shared fields are set on this activity.
     */
    override fun inject(activity: AdvancedViewModelActivity) {
        val uiExecutor = ClientProvider.provide()
        LanguageManagerInjector.injectLanguageManager(activity, uiExecutor)
    }

    /**
     * Static accessors over an injector's held activity.
     */
    companion object {
        @JvmStatic
        fun getActivity(injector: ActivityInjector): Activity {
            return injector.activity
        }

        @JvmStatic
        fun provideNavigator(injector: ActivityInjector): WorkModeToggle {
            return ActivityWorkModeToggle(injector.activity)
        }
    }

    /**
     * Reference to this injector handed to the view and fragment builders. It is set while the
     * object is constructed, before any builder method can be called.
     */
    private val selfRef: ActivityInjector = this
}
