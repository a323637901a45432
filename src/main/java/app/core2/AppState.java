package app.core2;

import accounts.AccountPreferences;
import android.content.Context;
import android.content.Intent;
import app.addon.AddOnRegistry;
import app.bluetooth.BluetoothController;
import app.bluetooth.ConnectionManager;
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
    private static AccountPreferences channelInfo;
    private static Provider<KeyValueStore> persistentStorageFactory;
    private static Provider<SyncController> powerManagerFactory;
    private static Player sessionState;
    private static UpsellProvider navigator;
    private static AddOnRegistry addOnRegistry;
    private static BluetoothController connection;
    private static ConnectionManager sppClient;
    private static ActivityTracker lazyTimers;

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

    /**
     * Upsell content and intents; null unless the plug-ins installed one.
     */
    public static UpsellProvider getNavigator() {
        return navigator;
    }

    public static void setNavigator(UpsellProvider navigator) {
        AppState.navigator = navigator;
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
     * Follows the app's activities: started, resumed, busy.
     */
    public static ActivityTracker getLazyTimers() {
        return lazyTimers;
    }

    public static void setLazyTimers(ActivityTracker lazyTimers) {
        AppState.lazyTimers = lazyTimers;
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
