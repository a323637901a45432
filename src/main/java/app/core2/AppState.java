package app.core2;

import accounts.AccountPreferences;
import android.content.Context;
import android.content.Intent;
import app.addon.AddOnRegistry;
import app.bluetooth.BluetoothController;
import app.bluetooth.ConnectionManager;
import app.chat.SessionManager;
import app.core.Scheduler;
import app.language.TextFormatter;
import app.settings2.ConfigAccess;
import app.tracker.ActivityTracker;
import app.ui.AppGlobals;
import app.ui.KeyValueStore;
import app.ui.Player;
import app.ui.SyncController;

import javax.inject.Provider;

/**
 * Process-wide holder of the app's services. The application fills it at start
 * (SeldezoBaseApplication, SeldezoClientHelper); a getter returns null until its value is set.
 */
public final class AppState {
    private static TextFormatter languageManager;
    private static ConfigAccess config;
    private static Scheduler uiRunner;
    private static app.chat.ChatListener pushHandler;
    private static AccountPreferences channelInfo;
    private static Provider<KeyValueStore> persistentStorageFactory;
    private static Provider<SyncController> powerManagerFactory;
    private static Player sessionState;
    private static app.buttons2.ButtonManager pttButtons;
    private static ptt.PttController pttController;
    private static UpsellProvider navigator;
    private static AddOnRegistry addOnRegistry;
    private static app.session.SessionState audioRouter;
    private static app.messaging.ChatDelegate contactsStore;
    private static app.messaging.ImageSender statusStore;
    private static app.location.LocationHub locationManager;
    private static BluetoothController connection;
    private static ConnectionManager sppClient;
    private static ActivityTracker lazyTimers;
    private static SessionManager client;

    private AppState() {
    }

    public static TextFormatter getLanguageManager() {
        return languageManager;
    }

    public static void setLanguageManager(TextFormatter languageManager) {
        AppState.languageManager = languageManager;
    }

    public static ConfigAccess getConfig() {
        return config;
    }

    /**
     * The app's settings, as the plug-in dialog reads its night mode from them.
     */
    public static ConfigAccess getInstance() {
        return config;
    }

    public static void setConfig(ConfigAccess config) {
        AppState.config = config;
    }

    /**
     * Runs tasks on the main thread.
     */
    public static Scheduler getUiRunner() {
        return uiRunner;
    }

    public static void setUiRunner(Scheduler uiRunner) {
        AppState.uiRunner = uiRunner;
    }

    /**
     * The notification center that pushes and conversation updates are handed to.
     */
    public static app.chat.ChatListener getPushHandler() {
        return pushHandler;
    }

    public static void setPushHandler(app.chat.ChatListener pushHandler) {
        AppState.pushHandler = pushHandler;
    }

    public static AccountPreferences getChannelInfo() {
        return channelInfo;
    }

    public static void setChannelInfo(AccountPreferences channelInfo) {
        AppState.channelInfo = channelInfo;
    }

    public static Provider<KeyValueStore> getPersistentStorageFactory() {
        return persistentStorageFactory;
    }

    public static void setPersistentStorageFactory(Provider<KeyValueStore> persistentStorageFactory) {
        AppState.persistentStorageFactory = persistentStorageFactory;
    }

    public static Provider<SyncController> getPowerManagerFactory() {
        return powerManagerFactory;
    }

    public static void setPowerManagerFactory(Provider<SyncController> powerManagerFactory) {
        AppState.powerManagerFactory = powerManagerFactory;
    }

    /**
     * The player of the current session: alerts, announcements and audio focus.
     */
    public static Player getSessionState() {
        return sessionState;
    }

    public static void setSessionState(Player sessionState) {
        AppState.sessionState = sessionState;
    }

    private static com.seldezo.ui.ContactProvider mainScreen;

    /**
     * The signed-in user's name, account and the members of ad hoc chats, for the tiles; set by
     * SeldezoClientHelper.
     */
    public static com.seldezo.ui.ContactProvider getMainScreen() {
        return mainScreen;
    }

    public static void setMainScreen(com.seldezo.ui.ContactProvider mainScreen) {
        AppState.mainScreen = mainScreen;
    }

    private static app.message.CallManager messaging;

    /**
     * Starts and ends the push-to-talk messages (the talk button, notifications, PTT keys).
     */
    public static app.message.CallManager getMessaging() {
        return messaging;
    }

    public static void setMessaging(app.message.CallManager messaging) {
        AppState.messaging = messaging;
    }

    /**
     * Upsell content and intents; null unless the plug-ins installed one.
     */
    public static UpsellProvider getNavigator() {
        return navigator;
    }

    public static void setNavigator(UpsellProvider navigator) {
        AppState.navigator = navigator;
    }

    /**
     * The network snapshot (connected, Wi-Fi, bandwidth), refreshed by the app on connectivity
     * changes.
     */
    public static NetworkState getNetwork() {
        return NetworkState.getInstance();
    }

    private static app.channel.ChatCallback featureFlags;

    /**
     * The default-contact updater (favorite marking from the default contact setting); set by
     * SeldezoClientHelper.
     */
    public static app.channel.ChatCallback getFeatureFlags() {
        return featureFlags;
    }

    public static void setFeatureFlags(app.channel.ChatCallback featureFlags) {
        AppState.featureFlags = featureFlags;
    }

    /**
     * The signed-in session's state as the profile updater reads it; set by SeldezoClientHelper.
     */
    public static app.session.SessionState getAudioRouter() {
        return audioRouter;
    }

    public static void setAudioRouter(app.session.SessionState audioRouter) {
        AppState.audioRouter = audioRouter;
    }

    private static app.connection.KeepaliveListener notifications;

    /**
     * Hands out the side services' HTTP client and updates their TLS provider; set by
     * SeldezoClientHelper.
     */
    public static app.connection.KeepaliveListener getNotifications() {
        return notifications;
    }

    public static void setNotifications(app.connection.KeepaliveListener notifications) {
        AppState.notifications = notifications;
    }

    /**
     * The session's chat and contact handling; set by SeldezoClientHelper.
     */
    public static app.messaging.ChatDelegate getContactsStore() {
        return contactsStore;
    }

    public static void setContactsStore(app.messaging.ChatDelegate contactsStore) {
        AppState.contactsStore = contactsStore;
    }

    /**
     * Sends images and data messages; set by SeldezoClientHelper.
     */
    public static app.messaging.ImageSender getStatusStore() {
        return statusStore;
    }

    public static void setStatusStore(app.messaging.ImageSender statusStore) {
        AppState.statusStore = statusStore;
    }

    /**
     * Location tracking; set by SeldezoClientHelper.
     */
    public static app.location.LocationHub getLocationManager() {
        return locationManager;
    }

    public static void setLocationManager(app.location.LocationHub locationManager) {
        AppState.locationManager = locationManager;
    }

    public static AddOnRegistry getAddOnRegistry() {
        return addOnRegistry;
    }

    public static void setAddOnRegistry(AddOnRegistry addOnRegistry) {
        AppState.addOnRegistry = addOnRegistry;
    }

    /**
     * The Bluetooth LE button manager.
     */
    public static BluetoothController getConnection() {
        return connection;
    }

    public static void setConnection(BluetoothController connection) {
        AppState.connection = connection;
    }

    /**
     * The classic Bluetooth (SPP) button manager.
     */
    public static ConnectionManager getSppClient() {
        return sppClient;
    }

    public static void setSppClient(ConnectionManager sppClient) {
        AppState.sppClient = sppClient;
    }

    /**
     * The PTT button bindings (screen, hardware keys, headsets, Bluetooth buttons); set by
     * SeldezoClientHelper.create at start.
     */
    public static app.buttons2.ButtonManager getPttButtons() {
        return pttButtons;
    }

    public static void setPttButtons(app.buttons2.ButtonManager pttButtons) {
        AppState.pttButtons = pttButtons;
    }

    /**
     * The push-to-talk control, null until the app sets one.
     */
    public static ptt.PttController getPttController() {
        return pttController;
    }

    public static void setPttController(ptt.PttController pttController) {
        AppState.pttController = pttController;
    }

    /**
     * Follows the app's activities: started, resumed, busy.
     */
    public static ActivityTracker getLazyTimers() {
        return lazyTimers;
    }

    public static void setLazyTimers(ActivityTracker lazyTimers) {
        AppState.lazyTimers = lazyTimers;
    }

    private static final app.chat.StatusCache statusCache = new app.chat.StatusCache();

    /**
     * The status values users last sent (StatusTask).
     */
    public static app.chat.StatusCache getStatusCache() {
        return statusCache;
    }

    /**
     * The dispatch service, built on first use (platform.Services).
     */
    public static app.calls.CallContext getLazyRepo() {
        return platform.Services.getDispatchService();
    }

    private static app.contacts.model.ContactEvents lazyContacts;

    /**
     * The contact selection that PTT keys, knobs and the state broadcasts move and read.
     */
    public static app.contacts.model.ContactEvents getLazyContacts() {
        return lazyContacts;
    }

    public static void setLazyContacts(app.contacts.model.ContactEvents lazyContacts) {
        AppState.lazyContacts = lazyContacts;
    }

    private static app.contacts.model.TagManager lazyMessaging;

    /**
     * The upsell tags of the account's channels (ContactNameIndex), which the news bot sends.
     */
    public static app.contacts.model.TagManager getLazyMessaging() {
        return lazyMessaging;
    }

    public static void setLazyMessaging(app.contacts.model.TagManager lazyMessaging) {
        AppState.lazyMessaging = lazyMessaging;
    }

    /**
     * The signed-in session: the protocol engine, its contacts and messages. Set by
     * SeldezoClientHelper.create at start.
     */
    public static SessionManager getClient() {
        return client;
    }

    public static void setClient(SessionManager client) {
        AppState.client = client;
    }

    /**
     * True once SeldezoClientHelper has set the client up; before that no service may be asked.
     */
    public static boolean isReady() {
        return client != null;
    }

    private static com.seldezo.client.core.login.LoginResponse loginResponse;

    /**
     * The server's reply to the last sign-in, which analytics read the plan from; null until a
     * sign-in sets it.
     */
    public static com.seldezo.client.core.login.LoginResponse getLoginResponse() {
        return loginResponse;
    }

    public static void setLoginResponse(com.seldezo.client.core.login.LoginResponse response) {
        loginResponse = response;
    }

    /**
     * The application context, or null before the application has set it.
     */
    public static Context getContext() {
        return AppGlobals.getHasAppContext() ? AppGlobals.getAppContext() : null;
    }

    /**
     * Opens the app's main screen (the launcher activity) from any context: in a new task, or
     * the running task brought to the front.
     */
    public static Intent createLaunchIntent() {
        Context context = AppGlobals.getAppContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}
