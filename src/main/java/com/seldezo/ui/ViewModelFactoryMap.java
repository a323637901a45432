/*
 * Builds the onboarding, invite, sign-in, channel-creation and upgrade view models for Hilt from
 * two components: an app component and an activity component. The constructor creates one
 * ViewModelProvider2 per view model, each identified by an index from 0 to 8. getHiltViewModelMap
 * keys those providers by fully qualified class name inside a LazyClassKeyMap. A provider does no
 * work until get() is called, and each call builds a new view model from dependencies fetched at
 * that moment. The static helpers are shared by the providers, which reach them through the owner
 * back-reference.
 */
package com.seldezo.ui;

import androidx.lifecycle.ViewModel;

import app.core2.ProviderFactory;
import app.di.MapBuilder;
import app.di2.BackgroundScopeProvider;
import app.di2.ClientProvider;
import app.di2.ContactsStoreProvider;
import app.di2.OnboardingModule;
import app.analytics.core.PropertySink;
import app.core2.FeatureFlags;
import app.json.JsonParser;
import app.language.TextFormatter;
import app.sort.LinkHandler;
import app.midatro.UpgradeUrlProvider;
import app.ui.AccountRepositoryImpl;
import app.ui.AccountSettings;
import app.ui.Logger;
import com.seldezo.onboarding.viewmodel.EmailConfirmationViewModel;
import com.seldezo.onboarding.viewmodel.EmailEditViewModel;
import com.seldezo.onboarding.viewmodel.OnboardingFlowChoiceViewModel;
import com.seldezo.onboarding.viewmodel.OnboardingSurveyViewModel;
import com.seldezo.onboarding.viewmodel.TeamCreationViewModel;
import com.seldezo.plugininvite.InviteResendViewModel;
import com.seldezo.plugininvite.InviterImpl;
import com.seldezo.plugins.PlugInEnvironment;
import com.seldezo.platform.plugins.PlugInEnvironmentHolder;
import com.seldezo.team.channelcreation.TeamChannelCreationViewModel;
import com.seldezo.team.upgrade.MidaTroViewModel;
import com.seldezo.ui.signin.viewmodel.SignInViewModelWebex;

import javax.inject.Provider;
import dagger.internal.LazyClassKeyMap;
import invite.InviteServerApi;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import java.util.Map;
import java.util.Objects;

import onboarding.FormValidator;
import onboarding.FragmentOnboardingRouter;
import onboarding2.OnboardingApi;
import onboarding3.TeamsSurvey;
import onboarding4.PendingTeamStore;
import team.AccountPlanResolver;
import team.TeamWebUrls;
import team.api.TeamSessionAuthenticator;
import app.channels.WebChannelCreator;
import kotlinx.coroutines.CoroutineScope;
import contacts.ContactsStore;

final class ViewModelFactoryMap extends ViewModelComponentBase {
    /**
     * Passed to the AppComponent2 helpers that supply analytics, login state, history, config and
     * the deep-link handler.
     */
    private final AppComponent2 appComponent;
    /**
     * Passed to the ServiceComponent helpers that supply the gateway router, onboarding API,
     * pending team store, authenticator, analytics recorder and web view module.
     */
    private final ServiceComponent activityComponent;
    private Provider<EmailConfirmationViewModel> emailConfirmationProvider;
    private Provider<EmailEditViewModel> emailEditProvider;
    private Provider<InviteResendViewModel> inviteResendProvider;
    private Provider<OnboardingFlowChoiceViewModel> flowChoiceProvider;
    private Provider<OnboardingSurveyViewModel> surveyProvider;
    private Provider<SignInViewModelWebex> signInProvider;
    private Provider<TeamChannelCreationViewModel> channelCreationProvider;
    private Provider<TeamCreationViewModel> teamCreationProvider;
    private Provider<MidaTroViewModel> midaTroProvider;

    /**
     * Every provider gets both components and this instance. Only indexes 2, 6, 7 and 8 touch the
     * owner: index 2 checks it is non-null, and the others call the static helpers with it. The
     * index given to each provider must match the case of the same number in
     * ViewModelProvider2.get(). An unknown index is not caught here and only throws when get() is
     * first called.
     */
    ViewModelFactoryMap(AppComponent2 comp0, ServiceComponent comp1) {
        this.appComponent = comp0;
        this.activityComponent = comp1;
        this.emailConfirmationProvider = new ViewModelProvider2<>(comp0, comp1, this, 0);
        this.emailEditProvider = new ViewModelProvider2<>(comp0, comp1, this, 1);
        this.inviteResendProvider = new ViewModelProvider2<>(comp0, comp1, this, 2);
        this.flowChoiceProvider = new ViewModelProvider2<>(comp0, comp1, this, 3);
        this.surveyProvider = new ViewModelProvider2<>(comp0, comp1, this, 4);
        this.signInProvider = new ViewModelProvider2<>(comp0, comp1, this, 5);
        this.channelCreationProvider = new ViewModelProvider2<>(comp0, comp1, this, 6);
        this.teamCreationProvider = new ViewModelProvider2<>(comp0, comp1, this, 7);
        this.midaTroProvider = new ViewModelProvider2<>(comp0, comp1, this, 8);
    }

    /**
     * The view model is built first, and its analytics field is filled here afterwards. Anything
     * that reads it during construction would see it unset.
     */
    static TeamCreationViewModel injectTeamDependencies(ViewModelFactoryMap factory, TeamCreationViewModel viewModel) {
        // The recorder comes from the activity component and is set on the already finished
        // instance, after all constructor arguments were resolved.
        viewModel.analytics = ServiceComponent.createRecorderModule(factory.activityComponent);
        // Returns the same instance it was given, so the provider can return it directly.
        return viewModel;
    }

    /**
     * Builds the channel-creation web helper used by index 6 from the app component's deep-link
     * handler and the activity component's web view module. A new WebChannelCreator is made on
     * each call.
     */
    static WebChannelCreator createRemoteRepository(ViewModelFactoryMap factory) {
        AppComponent2 appComp = factory.appComponent;
        TeamWebUrls handler = AppComponent2.createDeepLinkHandler(appComp);
        ServiceComponent compService = factory.activityComponent;
        return new WebChannelCreator(handler, ServiceComponent.createWebViewModule(compService));
    }

    /**
     * Same wiring as createRemoteRepository, but it yields the UpgradeUrlProvider that index 8
     * needs.
     */
    static UpgradeUrlProvider createUpgradeRepository(ViewModelFactoryMap factory) {
        AppComponent2 appComp = factory.appComponent;
        TeamWebUrls handler = AppComponent2.createDeepLinkHandler(appComp);
        ServiceComponent compService = factory.activityComponent;
        return new UpgradeUrlProvider(handler, ServiceComponent.createWebViewModule(compService));
    }

    @Override
    public final Map<Class<?>, Provider<ViewModel>> getHiltViewModelMap() {
        // Keys are class names as strings, so a renamed or moved view model class must be renamed
        // here too, or its provider will not be found under its Class. The raw Provider casts
        // widen each typed provider to Provider<ViewModel>.
        MapBuilder<String, Provider<ViewModel>> builder = MapBuilder.builder();
        builder.put("com.seldezo.onboarding.viewmodel.EmailConfirmationViewModel", (Provider) emailConfirmationProvider);
        builder.put("com.seldezo.onboarding.viewmodel.EmailEditViewModel", (Provider) emailEditProvider);
        builder.put("com.seldezo.plugininvite.InviteResendViewModel", (Provider) inviteResendProvider);
        builder.put("com.seldezo.onboarding.viewmodel.OnboardingFlowChoiceViewModel", (Provider) flowChoiceProvider);
        builder.put("com.seldezo.onboarding.viewmodel.OnboardingSurveyViewModel", (Provider) surveyProvider);
        builder.put("com.seldezo.ui.signin.viewmodel.SignInViewModelWebex", (Provider) signInProvider);
        builder.put("com.seldezo.team.channelcreation.TeamChannelCreationViewModel", (Provider) channelCreationProvider);
        builder.put("com.seldezo.onboarding.viewmodel.TeamCreationViewModel", (Provider) teamCreationProvider);
        builder.put("com.seldezo.team.upgrade.MidaTroViewModel", (Provider) midaTroProvider);
        // LazyClassKeyMap.of exposes the string-keyed entries as a map looked up by Class, which
        // is the return type this method must produce.
        return LazyClassKeyMap.of(builder.build());
    }

    // None of these view models takes assisted arguments.
    @Override
    public final Map<Class<?>, Object> getHiltViewModelAssistedMap() {
        return java.util.Collections.emptyMap();
    }

    /**
     * One provider class serves all nine view models and picks the constructor by index. It keeps
     * its own references to both components and to the factory.
     */
    private static final class ViewModelProvider2<T> implements Provider<T> {
        private final AppComponent2 appComponent;
        private final ServiceComponent activityComponent;
        private final ViewModelFactoryMap owner;
        private final int index;

        ViewModelProvider2(AppComponent2 appComp, ServiceComponent activityComp, ViewModelFactoryMap owner, int index) {
            this.appComponent = appComp;
            this.activityComponent = activityComp;
            this.owner = owner;
            this.index = index;
        }

        @Override
        public final T get() {
            // Each case fetches its dependencies at call time. A provider whose dependency is
            // missing, such as a null plug-in environment or null feature flags, therefore throws
            // from this get() and not when the factory is built.
            switch (index) {
                case 0: {
                    // Every case takes its TextFormatter from ClientProvider.
                    TextFormatter fmt = ClientProvider.provide();
                    FragmentOnboardingRouter router = ServiceComponent.createGatewayModule(activityComponent);
                    FormValidator validator = new FormValidator();
                    // Only index 0 resolves a LinkHandler, through the app component's app-state
                    // provider; apart from that its arguments match index 1.
                    Provider<LinkHandler> appState = AppComponent2.getAppStateProvider(appComponent);
                    LinkHandler linkHandler = appState.get();
                    Provider<OnboardingApi> playerProvider = ServiceComponent.getPlayerProvider(activityComponent);
                    OnboardingApi onboardingApi = playerProvider.get();
                    CoroutineScope taskScheduler = BackgroundScopeProvider.provide();
                    OnboardingModule.Companion onboarding = OnboardingModule.instance;
                    Provider<PendingTeamStore> featureProvider = ServiceComponent.getFeatureProvider(activityComponent);
                    PendingTeamStore pendingTeamStore = featureProvider.get();
                    return (T) new EmailConfirmationViewModel(fmt, router, validator, linkHandler, onboardingApi, taskScheduler, pendingTeamStore);
                }

                // The same inputs as index 0 without the LinkHandler.
                case 1: {
                    TextFormatter fmt = ClientProvider.provide();
                    FragmentOnboardingRouter router = ServiceComponent.createGatewayModule(activityComponent);
                    FormValidator validator = new FormValidator();
                    Provider<OnboardingApi> playerProvider = ServiceComponent.getPlayerProvider(activityComponent);
                    OnboardingApi onboardingApi = playerProvider.get();
                    CoroutineScope taskScheduler = BackgroundScopeProvider.provide();
                    Provider<PendingTeamStore> featureProvider = ServiceComponent.getFeatureProvider(activityComponent);
                    PendingTeamStore pendingTeamStore = featureProvider.get();
                    return (T) new EmailEditViewModel(fmt, router, validator, onboardingApi, taskScheduler, pendingTeamStore);
                }

                case 2: {
                    TextFormatter fmt = ClientProvider.provide();
                    Objects.requireNonNull(owner);
                    // This first AccountRepositoryImpl feeds only the InviteServerApi; a second
                    // one built further down goes to the view model itself.
                    AccountRepositoryImpl accountRepo = new AccountRepositoryImpl();
                    ContactsStore contactsStore = ContactsStoreProvider.provide();
                    CoroutineScope taskScheduler = BackgroundScopeProvider.provide();
                    Logger logger = ProviderFactory.provide();
                    // A new CoroutineScope on Dispatchers.IO is created for each invite view model
                    // built here. It is separate from the background scope fetched above.
                    InviteServerApi inviteRepo = new InviteServerApi(accountRepo, new JsonParser(), CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), logger);
                    PlugInEnvironment env = PlugInEnvironmentHolder.INSTANCE.getEnvironment();
                    // A null plug-in environment stops the build here with a NullPointerException
                    // carrying this message, before any InviterImpl exists.
                    Objects.requireNonNull(env, "Cannot return null from a non-@Nullable @Provides method");
                    InviterImpl inviter = new InviterImpl(inviteRepo, env);
                    ContactsStore contacts = ContactsStoreProvider.provide();
                    // The analytics provider is cast to AppComponent2.ComponentProvider, and its
                    // result is cast to PropertySink. A provider or value of another type fails
                    // with ClassCastException.
                    AppComponent2.ComponentProvider analyticsProvider = (AppComponent2.ComponentProvider) AppComponent2.getAnalyticsProvider(appComponent);
                    PropertySink analytics = (PropertySink) analyticsProvider.get();
                    AccountRepositoryImpl accountRepo2 = new AccountRepositoryImpl();
                    AppComponent2.ComponentProvider loggedInProvider = (AppComponent2.ComponentProvider) AppComponent2.getLoggedInProvider(appComponent);
                    // Unboxing the provider's value to a boolean throws if it yields null.
                    boolean loggedIn = (Boolean) loggedInProvider.get();
                    // The history provider is passed on unresolved, so history is fetched only
                    // when the view model calls get on it.
                    Provider historyProvider = AppComponent2.getHistoryProvider(appComponent);
                    AppComponent2 appComp = appComponent;
                    AccountPlanResolver planResolver = AppComponent2.createDeepLinkSource(appComp);
                    return (T) new InviteResendViewModel(fmt, inviter, contacts, analytics, accountRepo2, loggedIn, historyProvider, planResolver);
                }

                case 3: {
                    TextFormatter fmt = ClientProvider.provide();
                    FragmentOnboardingRouter router = ServiceComponent.createGatewayModule(activityComponent);
                    CoroutineScope taskScheduler = BackgroundScopeProvider.provide();
                    Provider<PendingTeamStore> featureProvider = ServiceComponent.getFeatureProvider(activityComponent);
                    PendingTeamStore pendingTeamStore = featureProvider.get();
                    FeatureFlags.Companion flagsCompanion = FeatureFlags.Companion;
                    // FeatureFlags.getInstance() must not be null here; a null aborts the build
                    // with the message on the next line.
                    FeatureFlags flags = FeatureFlags.getInstance();
                    Objects.requireNonNull(flags, "Cannot return null from a non-@Nullable @Provides method");
                    TeamsSurvey survey = new TeamsSurvey();
                    return (T) new OnboardingFlowChoiceViewModel(fmt, router, taskScheduler, pendingTeamStore, flags, survey);
                }

                case 4: {
                    TextFormatter fmt = ClientProvider.provide();
                    FragmentOnboardingRouter router = ServiceComponent.createGatewayModule(activityComponent);
                    // A new TeamsSurvey is built on each call, so index 3 and index 4 never share
                    // a survey instance.
                    TeamsSurvey teamsSurvey = new TeamsSurvey();
                    return (T) new OnboardingSurveyViewModel(fmt, router, teamsSurvey);
                }

                case 5: {
                    // Sign-in needs only the text formatter.
                    TextFormatter fmt = ClientProvider.provide();
                    return (T) new SignInViewModelWebex(fmt);
                }

                case 6: {
                    // Indexes 6 and 8 share one shape: authenticator, a web helper built through
                    // the owner, formatter, logger and analytics. They differ only in the helper
                    // and the view model class.
                    TeamSessionAuthenticator authenticator = ServiceComponent.getCryptoModel(activityComponent);
                    WebChannelCreator channelCreator = ViewModelFactoryMap.createRemoteRepository(owner);
                    TextFormatter fmt = ClientProvider.provide();
                    Logger logger = ProviderFactory.provide();
                    AppComponent2.ComponentProvider analyticsProvider = (AppComponent2.ComponentProvider) AppComponent2.getAnalyticsProvider(appComponent);
                    PropertySink analytics = (PropertySink) analyticsProvider.get();
                    return (T) new TeamChannelCreationViewModel(authenticator, channelCreator, fmt, logger, analytics);
                }

                case 7: {
                    FeatureFlags.Companion flagsCompanion = FeatureFlags.Companion;
                    // Java evaluates constructor arguments left to right, so a null FeatureFlags
                    // throws before the pending team store, onboarding API, background scope and
                    // config are fetched.
                    TeamCreationViewModel viewModel = new TeamCreationViewModel(
                            ClientProvider.provide(),
                            ServiceComponent.createGatewayModule(activityComponent),
                            Objects.requireNonNull(FeatureFlags.getInstance(), "Cannot return null from a non-@Nullable @Provides method"),
                            new FormValidator(),
                            ServiceComponent.getFeatureProvider(activityComponent).get(),
                            ServiceComponent.getPlayerProvider(activityComponent).get(),
                            BackgroundScopeProvider.provide(),
                            (AccountSettings) ((AppComponent2.ComponentProvider) AppComponent2.getConfigProvider(appComponent)).get()
                    );
                    // Field injection has to follow construction; the static helper sets the
                    // analytics on the finished instance.
                    return (T) ViewModelFactoryMap.injectTeamDependencies(owner, viewModel);
                }

                case 8: {
                    TeamSessionAuthenticator authenticator = ServiceComponent.getCryptoModel(activityComponent);
                    UpgradeUrlProvider upgradeRepo = ViewModelFactoryMap.createUpgradeRepository(owner);
                    TextFormatter fmt = ClientProvider.provide();
                    Logger logger = ProviderFactory.provide();
                    AppComponent2.ComponentProvider analyticsProvider = (AppComponent2.ComponentProvider) AppComponent2.getAnalyticsProvider(appComponent);
                    PropertySink analytics = (PropertySink) analyticsProvider.get();
                    return (T) new MidaTroViewModel(authenticator, upgradeRepo, fmt, logger, analytics);
                }

                default:
                    // An index outside 0 to 8 has no view model, and the AssertionError carries
                    // the bad index.
                    throw new AssertionError(index);
            }
        }
    }
}
