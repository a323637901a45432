package com.seldezo.plugins;

import android.content.Context;

import account.session.AuthController;
import accounts.Account2;
import androidx.annotation.Nullable;
import app.analytics.core.AnalyticsSink;
import app.bluetooth.ConnectionManager;
import app.core.Scheduler;
import app.crypto.Session;
import app.dialogs.ActivityHandler;
import app.dialogs.NotificationFactory;
import app.message.ChatMessage;
import app.ui.AlertRules;
import app.json.JsonParser;
import app.language.TextFormatter;
import app.settings2.ConfigAccess;
import app.tracker.ActivityTracker;
import app.ui.AccountRepository;
import app.ui.AccountSettings;
import app.ui.ButtonRepository;
import app.ui.Logger;
import app.ui.PermissionHelper;
import app.ui.Player;
import app.ui.SyncController;
import app.ui.UiManager;
import scope.ApplicationScope;

/**
 * What the app hands a plug-in: its context, log and texts, and the client's state.
 * PlugInEnvironmentHolder keeps the one instance (PlugInEnvironmentImpl).
 */
public interface PlugInEnvironment {
    Context getContext();

    /**
     * The app's log sink.
     */
    Logger getLogger();

    /**
     * The language pack's texts by key.
     */
    TextFormatter getStrings();

    /**
     * False until the client exists.
     */
    boolean isClientReady();

    /** A screen of the app is in front. */
    boolean isInForeground();

    boolean isOffline();

    boolean isRegistered();

    /**
     * True while the session is signed in.
     */
    boolean isSignedIn();

    /**
     * True when the signed-in user administers its team, as its contact list says.
     */
    boolean isAdmin();

    /**
     * True for a managed (business) account, whose settings come from its administrators.
     */
    boolean isBusiness();

    /**
     * The kind of the signed-in account.
     */
    AccountType getAccountType();

    /**
     * The client's connection.
     */
    Connection getConnection();

    /**
     * The signed-in account, or null without a client.
     */
    @Nullable
    Account2 getAccount();

    /**
     * Starts the plug-ins' own activities.
     */
    ActivityHandler getActivityHandler();

    /**
     * The app's screens, with the activity in front.
     */
    UiManager getActivityTracker();

    /**
     * Writes objects as JSON, for payloads a plug-in keeps.
     */
    JsonParser getSerializer();

    AnalyticsSink getAnalytics();

    /**
     * Hashing for the user identities that analytics reports.
     */
    Session getCrypto();

    /**
     * The scheduler that AppState hands out as its power manager.
     */
    SyncController getPowerManager();

    /**
     * The app's stored settings by name.
     */
    ConfigAccess getSettings();

    /**
     * Runs tasks on the main thread.
     */
    Scheduler getMainRunner();

    /**
     * The session's player (alerts and cues); null before the app has set it up.
     */
    @Nullable
    Player getPlayer();

    /**
     * The client's audio: whether incoming audio plays, and listeners told as playback starts
     * and ends.
     */
    Audio getAudio();

    /**
     * True while the signed-in account is restricted (its administrators lock its settings).
     */
    boolean isRestricted();

    /**
     * The PTT buttons, as stored and parsed.
     */
    ButtonRepository getButtons();

    AccountRepository getAccountRepository();

    PermissionHelper getPermissions();

    /**
     * The app-wide event stream.
     */
    ApplicationScope getEvents();

    /**
     * The app's foreground/background tracker.
     */
    ActivityTracker appState();

    /**
     * The active network's configuration (the current account's, else the default one).
     */
    AccountSettings networkSettings();

    /**
     * The active network's name (its host), or null.
     */
    @Nullable
    String networkName();

    /**
     * The Bluetooth audio session of the paired SPP buttons; null while there is none.
     */
    @Nullable
    ConnectionManager.Session audioDevices();

    /**
     * The sign-in a plug-in queues for the app's automatic sign-in.
     */
    AutoSignIn getAutoSignIn();

    /**
     * Creates the app's own notifications (status bar and dialog ones).
     */
    NotificationFactory getNotifier();

    /**
     * Whether the new-conversations plug-in is on (its remote feature flag).
     */
    boolean isPluginEnabled();

    /**
     * Texts received from users and in channels, as the new-conversations tracker reads them.
     */
    io.reactivex.rxjava3.core.Observable<app.newconversations.ChatMessage> getIncomingTextMessageEvents();

    io.reactivex.rxjava3.core.Observable<app.newconversations.ChatMessage> getIncomingChannelMessageEvents();

    /**
     * Ids of the contacts whose texts were read, and to whom a message was sent.
     */
    io.reactivex.rxjava3.core.Observable<String> getTextMessageReadEvents();

    io.reactivex.rxjava3.core.Observable<String> getTextMessageSentEvents();

    /**
     * The messages' events that are not texts.
     */
    MessageEvents getMessageManager();

    /**
     * A conversation's history cleared, by contact id.
     */
    interface MessageEvents {
        io.reactivex.rxjava3.core.Observable<String> getConversationClearedEvents();
    }

    /**
     * The alert rules for incoming messages, which plug-ins extend.
     */
    AlertRules<ChatMessage> alertRules();

    /**
     * Signs the client in (the session manager).
     */
    AuthController getSignInManager();

    /**
     * Opens the sign-in screen.
     */
    SignInUi getSignInUi();

    /**
     * Makes an account the active one.
     */
    AccountSwitcher getAccountSwitcher();

    /**
     * The client's status as it changes: above zero while an account is signed in.
     */
    StatusEvents getStatusEvents();

    /**
     * The shared-device shift state (shared-device accounts on, a shift running).
     */
    ServersBox getServersBox();

    /**
     * The app's help.
     */
    Support getSupport();

    interface StatusEvents {
        io.reactivex.rxjava3.core.Observable<Integer> asObservable();
    }

    interface Support {
        android.content.Intent createIntent();
    }

    /**
     * Playing is incoming audio being played; active is any audio sent or played.
     */
    interface Audio {
        void addListener(app.message.AudioEventListener listener);

        void removeListener(app.message.AudioEventListener listener);

        boolean isPlaying();

        boolean isActive();
    }

    /**
     * The kind of an account: a team account is one on a team network.
     */
    interface AccountType {
        boolean isTeam();
    }

    /**
     * Online and connected both mean signed in to the server; direct means the account signs into
     * its own (work) network rather than the public one.
     */
    interface Connection {
        boolean isOnline();

        boolean isConnected();

        boolean isDirect();
    }
}
