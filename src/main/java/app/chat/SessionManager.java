package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import account.session.AuthController;
import account.session.AuthMode;
import account.session.SessionConfig;
import accounts.Account2;
import analytics.ContactEvent;
import accounts.ServiceKind;
import accounts.AccountManager2;
import accounts.AccountStore;
import app.account.StoreModule;
import app.channel.UserCacheModule;
import app.messages.RecentsManager;
import app.channel.Channel2;
import app.channel.ChatUser;
import app.channel.UserList;
import app.connection.Connection;
import app.connection.ConnectionListener;
import app.connection.ConnectionQualityMonitor;
import app.connection.PacketParser;
import app.connection.RelayServer;
import app.core.Scheduler;
import app.core.TaskQueue;
import app.crypto.Cipher;
import app.crypto.Key;
import app.crypto.Keyring;
import app.crypto.Session;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.contacts.model.ContactChannel;
import app.core2.AppState;
import app.dialogs.EventSink;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import app.history2.RateState;
import app.message.BaseMessage;
import app.messaging.CommandMessageParser;
import app.messaging.MessagingContext;
import app.request.BadRequestException;
import app.request.MessageEntry;
import app.request.RecipientSet;
import app.signin.SignInContext;
import app.settings2.ConfigAccess;
import app.profile2.CrossLinkIconCache;
import app.profile2.ProfileCache;
import app.ui.AppGlobals;
import app.core2.ArrayList2;
import app.valvato.MediaQueue;
import app.ui.CustomizationCallback;
import app.ui.LoginMode;
import app.ui.Player;
import app.ui.ProxyEndpoint;
import app.ui.Screen;
import app.ui.ScreenId;
import app.ui.StatusObserver;
import com.seldezo.platform.plugins.PlugInServices;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.Svc;
import contacts.ContactList;
import emergency.EmergencyManager;
import events.Event;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The client: owns the signed-in account's session with the server (SupernodeClient, RelayServer),
 * the contact list, the message history and the voice message manager, runs tasks on its own
 * thread and posts events to the UI.
 *
 * First cut: the members the protocol engine calls; the other callers' members are not written
 * yet.
 */
public class SessionManager implements ConnectionListener, AuthController, app.ui.EventSink {
    public static final int MAX_SESSIONS = 2;
    public static int defaultState;
    public static final int EVENT_CONTACTS_CHANGED = 130;
    public static final int EVENT_MESSAGE_RECEIVED = 131;
    public static final int EVENT_SIGNED_IN = 132;
    public static final int EVENT_SIGN_IN_FAILED = 133;

    private final ConfigAccess config;
    private final Player player;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "client"));
    private final CopyOnWriteArrayList<StatusObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * The client's command queue as a Scheduler: one thread, in order; priorities share it.
     */
    private final Scheduler commandQueueRunner = new Scheduler() {
        @Override
        public void postDelayed(Runnable task, long delay) {
            worker.schedule(task, delay, TimeUnit.MILLISECONDS);
        }

        @Override
        public void post(Runnable task) {
            postTask(task);
        }

        @Override
        public void postWithPriority(Runnable task, int priority) {
            postTask(task);
        }
    };
    private final ExecutorService background = Executors.newCachedThreadPool();

    private final ContactList contactList;
    private final HistoryQueue messageView;
    private final MessageManager messageManager;
    private final EmergencyManager emergencyManager;
    private final RecentsManager recents;
    private final ChannelRef selection = new ChannelRef();
    private final Reply messageFilter;
    private final ProfileCache profileCache = new ProfileCache();
    private final CrossLinkIconCache crossLinkIcons = new CrossLinkIconCache();
    private final MediaQueue contactRequests = new MediaQueue();
    private final AdhocConversationHandler adhocHandler = new AdhocConversationHandler(this);
    private final ConnectionQualityMonitor qualityMonitor = new ConnectionQualityMonitor();
    private SupernodeClient supernodeClient;
    private TaskQueue signInQueue = new TaskQueue();
    private final SecureRandom random = new SecureRandom();
    private volatile String connectionCookie;

    private volatile String accountId;
    private volatile String authToken;
    private volatile String sessionId;
    private volatile Account2 currentUser;
    private volatile String currentChannelName;
    private volatile List<ProxyEndpoint> routes = new ArrayList<>();
    private volatile Cipher mediaKey;
    private volatile int offlineMessageDuration;
    private volatile boolean initialized;
    private volatile boolean signingIn;
    private volatile boolean signedIn;
    private volatile boolean paused;
    private volatile boolean listingSuspended;
    private volatile boolean alwaysShowContacts;
    private volatile boolean cancelled;
    private volatile int lastError;
    private volatile boolean reconnecting;
    private volatile int status = 2;
    private volatile boolean solo;
    private volatile String statusMessage = "";

    public SessionManager(ConfigAccess config, Player player) {
        this.config = config;
        this.player = player;
        this.contactList = new ContactList();
        this.messageFilter = new Reply(contactList);
        this.messageView = new HistoryQueue(this);
        this.messageManager = new MessageManager(this);
        this.emergencyManager = new EmergencyManager(this);
        this.recents = new RecentsManager(config, UserCacheModule.INSTANCE.provideUserCache(), StoreModule.INSTANCE.provideStore());
        this.initialized = true;
    }

    /**
     * The keys the signed-in user signs with; null before sign-in.
     */
    @Nullable
    public static Keyring getOrCreateKeyPair() {
        Session session = AppServices.getProxy();
        return session != null ? session.getStatus() : null;
    }

    @Nullable
    public static HistoryQueue getMessageLog(SessionManager manager) {
        return manager.messageView;
    }

    // Identity.

    public String getAccountId() {
        return accountId;
    }

    /**
     * The token sent with every request in the "nw" header, which the server checks against the
     * signed-in account.
     */
    public String getVersionName() {
        return authToken;
    }

    /**
     * Changes with every sign-in, so that work started for one session is dropped in the next.
     */
    public String getDraft() {
        return sessionId;
    }

    /**
     * The signed-in user's name on the server.
     */
    public String getUserName() {
        return accountId;
    }

    public String getUsername() {
        return accountId;
    }

    /**
     * An account is chosen (it may not be connected yet).
     */
    public boolean isLoggedIn() {
        return currentUser != null;
    }

    /**
     * The accounts the client signs in with and their device ids.
     */
    static AccountManager2 getAccountSource(SessionManager manager) {
        return StoreModule.INSTANCE.provideStore();
    }

    public Account2 getCurrentUser() {
        return currentUser;
    }

    public Account2 currentAccount() {
        return currentUser;
    }

    /**
     * The accounts stored on this device (AppGlobals.session).
     */
    @Nullable
    public AccountStore getUserState() {
        return AppGlobals.getSession();
    }

    @Nullable
    public AccountStore getAccountStore() {
        return AppGlobals.getSession();
    }

    /**
     * No account is chosen yet: the screens offer the sign-in instead of their action.
     */
    public boolean isNotSignedIn() {
        return !isLoggedIn();
    }

    /**
     * The chosen account is signed into the server.
     */
    public boolean isAccountReady() {
        return isLoggedIn() && signedIn;
    }

    public String getCurrentChannelName() {
        return currentChannelName;
    }

    // Parts.

    public ContactList getContactList() {
        return contactList;
    }

    public ContactList getConversation() {
        return contactList;
    }

    public ContactList getContacts() {
        return contactList;
    }

    public HistoryQueue getMessageView() {
        return messageView;
    }

    public HistoryQueue getHistory() {
        return messageView;
    }

    public HistoryQueue getHistoryQueue() {
        return messageView;
    }

    public MessageManager getGroupManager() {
        return messageManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    /**
     * The voice messages in flight (MessageManager).
     */
    public MessageManager voiceMessages() {
        return messageManager;
    }

    /**
     * The recent conversations of the signed-in account.
     */
    public RecentsManager getMessageStore() {
        return recents;
    }

    public RecentsManager getRecents() {
        return recents;
    }

    /**
     * The selected channel or contact, with its subchannel and channel user.
     */
    public ChannelRef getSelection() {
        return selection;
    }

    public ChannelRef getSelectedContact() {
        return selection;
    }

    public ChannelRef getMediaManager() {
        return selection;
    }

    /**
     * Selects the contact (with a subchannel or channel user) from the given screen; the selected
     * conversation's unread count follows. False when the selection is unchanged.
     */
    public boolean selectContact(Contact contact, String subchannel, ChannelUser user, ScreenId source, Screen screen) {
        ContactChannel.Outcome outcome = selection.evaluate(contact, subchannel, user, source);
        if (outcome.isAllowed()) {
            ContactList.refreshSelectedUnread(contactList);
            Contact previous = outcome.getContact();
            SeldezoBaseApplication.getInstance().post(() -> {
                for (StatusObserver observer : observers) {
                    observer.onStatusChanged(previous, contact);
                }
            });
        }
        return outcome.isAllowed();
    }

    public boolean selectContact(Contact contact, String subchannel, ChannelUser user, ScreenId source) {
        return selectContact(contact, subchannel, user, source, null);
    }

    /**
     * Selects the contact (null: none) as a notification, a link or a screen asks.
     */
    public boolean isAllowed(Contact contact) {
        return selectContact(contact, null, null, null, null);
    }

    public boolean isAllowedFor(Contact contact, ScreenId source) {
        return selectContact(contact, null, null, source, null);
    }

    public boolean canOpen(Contact contact, String subchannel, ChannelUser user, ScreenId source) {
        return selectContact(contact, subchannel, user, source, null);
    }

    /**
     * A managed (enterprise) account: channel settings come from its administrators.
     */
    public boolean isManaged() {
        return contactList.isEnterprise();
    }

    public boolean isManagedAccount() {
        return isManaged();
    }

    /**
     * The chosen account signs into its own (work) network rather than the public one.
     */
    public boolean isMeshAccount() {
        Account2 account = currentUser;
        return account != null && account.isBlocked();
    }

    /**
     * Talk may start while the sign-in is still under way; the message goes out once it is done.
     */
    public boolean canTalkOffline() {
        return isSigningIn() || isReconnecting();
    }

    /**
     * A user who is not connected still gets voice messages while the server keeps them
     * (offline message duration).
     */
    public boolean isTalkAllowed(Contact contact) {
        return contact != null && contact.getType() == 0 && offlineMessageDuration > 0;
    }

    /**
     * The user's voice messages are muted.
     */
    public boolean canSearchLocally(String name) {
        return contactList.isMuted(name);
    }

    public boolean isUserMuted(String name) {
        return contactList.isMuted(name);
    }

    /**
     * Contacts cannot be muted: the setting (disableContactMute) takes the mute items away.
     */
    public boolean isMuteDisabled() {
        return config.disableContactMuteEntry().getValue();
    }

    /**
     * The muted list is not loaded yet, so senders can be neither muted nor unmuted.
     */
    public boolean isVibrate() {
        return !contactList.isInitialized();
    }

    /**
     * Mutes or unmutes a channel sender's voice messages: locally at once, then on the server
     * (edit_muted_list).
     */
    public void setSenderMuted(String name, Channel2 channel, boolean mute) {
        if (mute ? contactList.mute(name, null) : contactList.unmute(name)) {
            ArrayList2 names = new ArrayList2();
            names.add(name);
            new EditMutedListRequest(this, mute ? names : null, mute ? null : names);
            updateListing(false, channel);
        }
    }

    /**
     * Keeps the playback gain chosen for a user's messages (read back when they play).
     */
    public void setUserGain(String name, int gain) {
        AppState.getChannelInfo().setInt(name, gain);
    }

    /**
     * Mutes or unmutes a contact's messages on this device; its screens hear it.
     */
    public void setMuted(Contact contact, boolean muted) {
        if (contact != null && contact.setMuted(muted)) {
            updateListing(true, contact);
        }
    }

    /**
     * Decides which incoming messages are taken (blocked channels' are not).
     */
    public Reply getRecentCallAlertFilter() {
        return messageFilter;
    }

    /**
     * The users' and channels' profiles as last fetched (profile requests fill it).
     */
    public ProfileCache getProfileCache() {
        return profileCache;
    }

    public ProfileCache getRoomsModel() {
        return profileCache;
    }

    /**
     * Creates, extends, renames and leaves ad hoc group conversations and applies their updates.
     */
    public AdhocConversationHandler getEventHandler() {
        return adhocHandler;
    }

    /**
     * The contact requests waiting for the user's answer.
     */
    public MediaQueue getCache() {
        return contactRequests;
    }

    /**
     * The icons of channels linked from other companies.
     */
    public CrossLinkIconCache getChannelsModel() {
        return crossLinkIcons;
    }

    public EmergencyManager getEmergencyManager() {
        return emergencyManager;
    }

    public EmergencyManager getEmergency() {
        return emergencyManager;
    }

    /**
     * Rates the link from the round trips that requests and keep-alives measure.
     */
    public ConnectionQualityMonitor getConnectionQualityMonitor() {
        return qualityMonitor;
    }

    public ConnectionQualityMonitor getSessionStore() {
        return qualityMonitor;
    }

    /**
     * The player of the app's alert sounds.
     */
    public Player getAlerter() {
        return player;
    }

    // Server session, as the sign-in (SupernodeClient) leaves it.

    public List<ProxyEndpoint> getHandlers() {
        return routes;
    }

    public void setRoutes(List<ProxyEndpoint> list) {
        routes = (list != null) ? new ArrayList<>(list) : new ArrayList<>();
    }

    public void setLogger(Cipher key) {
        mediaKey = key;
    }

    @Nullable
    public Cipher getMediaKey() {
        return mediaKey;
    }

    public void setOfflineMessageDuration(int duration) {
        offlineMessageDuration = duration;
    }

    public int getTimeoutMs() {
        return offlineMessageDuration;
    }

    /**
     * How much audio (ms) a received message's jitter buffer holds before it plays, and the share
     * (%) of it that must be filled again after a gap (jitterBufferSize, BufferThreshold).
     */
    public int getPollLimit() {
        return config.jitterBufferSizeEntry().getValue();
    }

    public int getRefreshPercent() {
        return config.bufferThresholdEntry().getValue();
    }

    /**
     * The language the user set for the app ("language"; empty: none), sent with voice messages.
     */
    @Nullable
    public String getPendingText() {
        return config.languageEntry().getValue();
    }

    public int getUnreadCount() {
        return messageView.getUnreadCount();
    }

    /**
     * The contact's messages are seen: its unread count goes back to zero.
     */
    public void markRead(Contact contact) {
        if (contact != null && contact.getUnread() > 0) {
            contact.setUnread(0);
            updateListing(true, contact);
        }
    }

    // State.

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isSigningIn() {
        return signingIn;
    }

    public boolean isSignInPending() {
        return signingIn;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isSignedIn2() {
        return signedIn;
    }

    public boolean isSessionActive() {
        return signedIn && sessionId != null;
    }

    public boolean isSessionOpen() {
        return isSessionActive();
    }

    public boolean isOnline() {
        return signedIn && RelayServer.getInstance().isRunning();
    }

    public boolean isRunning() {
        return RelayServer.getInstance().isRunning();
    }

    public boolean isConnecting() {
        return signingIn;
    }

    public boolean isConnected() {
        return isOnline();
    }

    public boolean isConnectionReady() {
        return isOnline();
    }

    /**
     * The client signs into the server again for the account it was signed in with.
     */
    public boolean isReconnecting() {
        return reconnecting;
    }

    // Presence: the status the user chose (ChatEntry status codes: 2 online, 3 busy, ...), whether
    // online means solo, and the status message; sent with status_update while signed in.

    public boolean hasState() {
        return signedIn;
    }

    public int currentState() {
        return signedIn ? status : 0;
    }

    /**
     * The name the own entry shows on a work (mesh) network: the account's display name.
     */
    @Nullable
    public String getMeshDisplayName() {
        Account2 account = currentUser;
        return account != null ? account.getDisplayName() : null;
    }

    /**
     * Users show under their display (full) names rather than their user names: the way a work
     * (mesh) network names them.
     */
    public boolean useDisplayNames() {
        return isMeshAccount();
    }

    public boolean isPremium() {
        return solo;
    }

    /**
     * The status message the user set.
     */
    public String getDisplayName() {
        return statusMessage;
    }

    /**
     * The user picked a status (and solo for online); applyPendingStatus sends it.
     */
    public void dispatchVersion(int status, boolean solo) {
        this.status = status;
        this.solo = solo;
    }

    /**
     * The status message shown in the change message dialog.
     */
    public String getDisplayName() {
        return statusMessage;
    }

    /**
     * The user typed a new status message (null clears it); it is sent with the status.
     */
    public void setCurrentAccount(@Nullable String message) {
        statusMessage = message != null ? message : "";
        applyPendingStatus(this, false);
    }

    /**
     * Sends the chosen status and status message to the server (status_update); the UI hears the
     * outcome as a contacts-changed event. force sends it even while a sign-in runs.
     */
    public static void applyPendingStatus(SessionManager manager, boolean force) {
        SupernodeClient client = manager.supernodeClient;
        if (client == null || !manager.signedIn || (manager.signingIn && !force)) {
            return;
        }
        Runnable done = () -> manager.postEvent(new Event(EVENT_CONTACTS_CHANGED));
        client.updateStatus(manager.status, manager.statusMessage, null, manager.commandQueueRunner, done, done, null);
    }

    /**
     * The contact list is shown while no account is signed in; a completed sign-in clears it.
     */
    public boolean isAlwaysShowContacts() {
        return alwaysShowContacts;
    }

    public void setAlwaysShowContacts(boolean show) {
        alwaysShowContacts = show;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isListingSuspended() {
        return listingSuspended;
    }

    // Tasks and events.

    /**
     * Runs the task on the client's thread, in order.
     */
    public void postTask(Runnable task) {
        worker.execute(task);
    }

    public void post(Runnable task) {
        postTask(task);
    }

    public void execute(Runnable task) {
        postTask(task);
    }

    public void runTask(Runnable task) {
        postTask(task);
    }

    public void runAsync(Runnable task) {
        background.execute(task);
    }

    public void runInBackground(Runnable task) {
        background.execute(task);
    }

    public void runOnClientThread(Runnable task) {
        postTask(task);
    }

    /**
     * Starts the request workers' threads if they are not running yet.
     */
    public void ensureStarted() {
        NetworkCore.PrimaryNetworkCore.getInstance();
        NetworkCore.SecondaryNetworkCore.getInstance();
    }

    /**
     * Hands the event to the application's listeners on the main thread.
     */
    public void postEvent(Event event) {
        SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
        app.post(() -> {
            app.dispatchEvent(event);
            for (StatusObserver observer : observers) {
                observer.onEventReceived(event);
            }
        });
    }

    public Scheduler getCommandQueueRunner() {
        return commandQueueRunner;
    }

    static Scheduler getScheduler(SessionManager manager) {
        return manager.commandQueueRunner;
    }

    /**
     * The event bus side of the client: events handed in reach the application's listeners and
     * the observers; observers also hear when the selected contact changes.
     */
    @Override
    public void onContactUpdated(@NonNull Event event) {
        postEvent(event);
    }

    @Override
    public void addObserver(@NonNull StatusObserver observer) {
        observers.addIfAbsent(observer);
    }

    @Override
    public void removeObserver(@NonNull StatusObserver observer) {
        observers.remove(observer);
    }

    /**
     * Hands the event to the application's listeners on the calling thread.
     */
    public void dispatch(Event event) {
        SeldezoBaseApplication.getInstance().dispatchEvent(event);
    }

    /**
     * A history notice for a conversation (blocked, kicked, ...), handed to the UI as an event.
     */
    public void addEntry(MessageEntry entry) {
        postEvent(entry);
    }

    public void publish(Event event) {
        postEvent(event);
    }

    public void onEvent(Event event) {
        postEvent(event);
    }

    public void enqueue(Event event) {
        postEvent(event);
    }

    public void enqueueRequest(Event event) {
        postEvent(event);
    }

    public void sendRecipients(Event event) {
        postEvent(event);
    }

    /**
     * Sends a problem report with the text and the log to the report server (FeedbackSubmitTask),
     * on its own thread.
     */
    public void sendFeedback(String text, @Nullable Runnable onSent, @Nullable Runnable onFailed) {
        new FeedbackSubmitTask(this, text, false, 0L, onSent, onFailed).startTask();
    }

    /**
     * Logs a step of sending an image (reading, uploading, a failure).
     */
    public static void logImageEvent(SessionManager manager, String fileName, String text, boolean error) {
        String line = "(IMAGE) " + fileName + ": " + text;
        if (error) {
            Log2.logError(line);
        } else {
            Log2.logInfo(line);
        }
    }

    /**
     * Logs a failed removal of an invitation, with the server's failure text.
     */
    public static void logInvitationRemoveFailure(SessionManager manager, InviteListCommand request, String name) {
        Log2.logError("(INVITE) Failed to remove invitation for " + name + " (" + request.getFailure() + ")");
    }

    /**
     * Logs a step of sending a voice message; replay tells a history item sent again from a new
     * recording, and done marks its last step.
     */
    public void reportEvent(String messageId, String text, boolean replay, boolean done) {
        Log2.logInfo("(MESSAGE) " + (replay ? "Replay " : "Message ") + messageId + ": " + text + (done ? " (done)" : ""));
    }

    // Sign-in to the server.

    /**
     * Finishes a sign-in once the account is known: it becomes the current user and the client
     * signs into the server on its own thread.
     */
    static void completeSignIn(SessionManager manager, Account2 account, LoginMode mode, SignInContext context) {
        manager.currentUser = account;
        manager.accountId = account.getUsername();
        manager.authToken = account.getToken();
        manager.cancelled = false;
        manager.postTask(() -> manager.connect(false));
    }

    /**
     * Signs in with the user's name and token (or password, where there is no token): the client
     * signs into the server on its own thread, then tells the callback how it went.
     */
    @Override
    public void signIn(String networkUrl, String configUrl, String username, String password, String token,
            ServiceKind kind, boolean addAccount, boolean classic, boolean force,
            CustomizationCallback callback, LoginMode mode, SignInContext context) {
        accountId = username;
        authToken = (token != null && !token.isEmpty()) ? token : password;
        cancelled = false;
        postTask(() -> {
            connect(force);
            if (callback == null) {
                return;
            }
            if (signedIn) {
                callback.onSuccess();
            } else {
                // 9: no server reachable, 35: the secure connection failed.
                callback.onFailure((lastError == 9 || lastError == 35)
                        ? CustomizationCallback.FetchError.NETWORK : CustomizationCallback.FetchError.UNKNOWN);
            }
        });
    }

    /**
     * Signs in with the chosen account (a shift start, the current account).
     */
    @Override
    public void onAccountSelected(Account2 account, SignInContext context, SessionConfig params) {
        if (account != null) {
            completeSignIn(this, account, null, context);
        }
    }

    @Override
    public void bindAccount(@NonNull Account2 account, SignInContext context) {
        completeSignIn(this, account, null, context);
    }

    /**
     * Stops a sign-in in progress: the sign-in requests still queued are dropped.
     */
    @Override
    public void cancelSignIn(@NonNull String reason) {
        Log2.logInfo("(SN) Sign in cancelled (" + reason + ")");
        cancelled = true;
        signInQueue.flush();
        signInQueue = new TaskQueue();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Signs out of the server and forgets the account.
     */
    @Override
    public void signOut() {
        disconnect();
        currentUser = null;
        accountId = null;
        authToken = null;
    }

    @Override
    public void onSignOut() {
        signOut();
    }

    /**
     * A shared device's work shift has ended: its user is signed out.
     */
    @Override
    public void onShiftEnded() {
        signOut();
    }

    @Override
    public void clearCredentials() {
        authToken = null;
    }

    /**
     * Signs out and stops the client's threads.
     */
    @Override
    public void onDestroy() {
        disconnect();
        worker.shutdown();
        background.shutdown();
    }

    @Override
    public boolean isAvailable() {
        return initialized && !worker.isShutdown();
    }

    /**
     * The presence the client has on the server: online (2) while signed in, else offline (0).
     */
    @Override
    public int status2() {
        return signedIn ? 2 : 0;
    }

    @Override
    public void postWithMode(Runnable task, @NonNull AuthMode mode) {
        if (task != null) {
            postTask(task);
        }
    }

    /**
     * The error code of the last failed sign-in (BadRequestException's code).
     */
    @Override
    public int lastError() {
        return lastError;
    }

    @Override
    public void showMessage(@NonNull String message) {
        Svc.showToast(message, null);
    }

    /**
     * Signs into the server (SupernodeClient: find_nearest, get_public_key, subscribe), then starts
     * the relay with this client as the listener of what the server sends. A failed sign-in posts
     * EVENT_SIGN_IN_FAILED with the error code; force kicks an older session of the account.
     */
    public void connect(boolean force) {
        if (signingIn || accountId == null) {
            return;
        }
        signingIn = true;
        reconnecting = sessionId != null;
        sessionId = Long.toHexString(random.nextLong());
        connectionCookie = Long.toHexString(random.nextLong());
        SupernodeClient client = new SupernodeClient(this, qualityMonitor);
        supernodeClient = client;
        ensureStarted();
        try {
            client.refreshLists();
            client.connect(force, accountId, authToken, config.enableTlsEntry().getValue(), signInQueue);
            RelayServer.getInstance().start(accountId, authToken, this, qualityMonitor, 0, false,
                    connectionCookie, client.getNodeName(), false);
            signedIn = true;
            postEvent(new Event(EVENT_SIGNED_IN));
        } catch (BadRequestException e) {
            lastError = e.getCode();
            Log2.logError("(SN) Failed to sign in: " + e.getMessage());
            postEvent(new Event(EVENT_SIGN_IN_FAILED, e.getCode()));
        } finally {
            signingIn = false;
            reconnecting = false;
        }
    }

    /**
     * Signs into the server with the chosen account, on the client's thread.
     */
    public void connect() {
        postTask(() -> connect(false));
    }

    public void start() {
        connect();
    }

    /**
     * Signs out of the server ("unsubscribe") and stops the relay.
     */
    public void disconnect() {
        signInQueue.flush();
        signInQueue = new TaskQueue();
        if (signedIn) {
            new UnsubscribeRequest(this, accountId, authToken).run();
        }
        RelayServer.getInstance().stop();
        signedIn = false;
        sessionId = null;
    }


    /**
     * The server session: its node, its public key and whether it goes over TLS without keys.
     */
    public SupernodeClient getSession() {
        return supernodeClient;
    }

    public Account2 getAccount() {
        return currentUser;
    }

    /**
     * The connection cookie of this sign-in, sent with subscribe and reconnect and in the relay's
     * keep-alives.
     */
    public String getUserId() {
        return connectionCookie;
    }

    /**
     * The contact's public key where its status gave none: asked of the server (get_public_key
     * with the name) and waited for; null when the server has none.
     */
    @Nullable
    public Key findChannel(Contact contact) {
        PublicKeyRequest request = new PublicKeyRequest(this, contact.getName(), false, true);
        request.run();
        return request.getPublicKey();
    }

    // Channels.

    /**
     * Connects to the channel: it is marked as connecting and "channel_connect" is sent; the
     * status the server then sends for the channel tells whether it is connected, and a refused
     * connect marks it failed. automatic is set where the app connects it itself (an emergency).
     */
    public void connectChannel(String name, boolean automatic) {
        Channel2 channel = contactList.findChannel(name);
        if (channel == null) {
            Log2.logError("(CHANNEL) Can't connect to unknown channel " + name);
            return;
        }
        channel.setConnectRequested(true);
        channel.setConnecting(true);
        ChannelConnectMessage request = new ChannelConnectMessage(this, channel.getName(), channel.getPasswordHash());
        request.schedule(null, () -> {
            if (request.isStopped()) {
                Log2.logError("(CHANNEL) Failed to connect to " + channel.getName() + " (" + request.getErrorText() + ")");
                channel.setConnecting(false);
                channel.setConnectFailed(true);
                postEvent(new Event(EVENT_CONTACTS_CHANGED));
            }
        });
    }

    /**
     * Tells the sender of a message how it arrived ("receipt": 0 received, 2 viewed, 3 error_fatal,
     * 4 error_resend), for the message's own id unless another is given; onDone runs once it is
     * sent (or failed).
     */
    public void sendReceipt(Contact contact, RateState item, int status, @Nullable String messageId,
            @Nullable Runnable onDone, boolean useSessionKey) {
        if (!(contact instanceof app.channel.ChatEntry) || item == null) {
            return;
        }
        ReceiptTask task = new ReceiptTask(this) {
            @Override
            protected void onReceiptResult(boolean success, @NonNull app.channel.ChatEntry to, @Nullable BaseItem message,
                    @Nullable String error) {
                if (!success) {
                    Log2.logError("(RECEIPT) Failed to send receipt to " + to + " (" + error + ")");
                }
            }
        };
        String id = (messageId != null) ? messageId : item.getMessageId();
        if (task.queueReceipt(item, (app.channel.ChatEntry) contact, item.getType(), status, id, item.getTimeSentMs(), useSessionKey)) {
            task.schedule(null, onDone);
        }
    }

    /**
     * Joins the named channel of the contact list (channel_connect), as a tag or a button asks.
     */
    public void requestJoin(String name, boolean automatic) {
        connectChannel(name, automatic);
    }

    /**
     * Asks the server to add a user to the contact list (add_contact); the user is told of the
     * request.
     */
    public void addContact(String name, boolean authorized, ContactEvent.Source source) {
        AppServices.getLogger().logEvent(ContactEvent.contactRequest(source));
        ContactAddRequest.forInvite(this, name, null).schedule(null, null);
    }

    /**
     * Subscribes to a channel (add_contact with "channel" and an optional password hash).
     */
    public void addChannel(String name, String password, boolean automatic, ContactEvent.Source source) {
        ContactAddRequest request = ContactAddRequest.forChannel(this, name, password);
        request.schedule(null, () -> {
            Channel2 channel = contactList.findChannel(name);
            if (channel != null && !request.isServerRefused()) {
                AppServices.getLogger().logEvent(ContactEvent.builder.createChannelSubscribed(channel, source, null));
            }
        });
    }

    /**
     * A contact's entry changed (status, users, roles): the screens showing it hear it; with
     * requestListing the whole list is shown again (its order may have changed).
     */
    public void updateListing(boolean requestListing, Contact contact) {
        if (contact != null) {
            postEvent(new RecipientSet(true, contact, false, false));
        }
        if (requestListing) {
            postEvent(new Event(EVENT_CONTACTS_CHANGED));
        }
    }

    /**
     * Asks the server again for a user's status (subscribe), as after a message it did not take.
     */
    public void refreshUser(@Nullable String name) {
        ChatUser user = contactList.findUser(name);
        if (user != null) {
            new SubscribeTask2(this, user, 0).schedule(null, null);
        }
    }

    /**
     * Asks the server for the users of the named channel of the contact list.
     */
    public void requestChannelUsers(String name) {
        Channel2 channel = contactList.findChannel(name);
        if (channel != null) {
            requestSync(channel);
        }
    }

    /**
     * Asks the server for the channel's details (get_metadata); its screens hear when they are in.
     */
    public void requestChannelDetails(Channel2 channel) {
        new ProfilesTask(this, channel.getName(), 1).schedule(null, () -> updateListing(false, channel));
    }

    /**
     * The moderators come with the channel's details.
     */
    public void requestChannelModerators(String name) {
        Channel2 channel = contactList.findChannel(name);
        if (channel != null) {
            requestChannelDetails(channel);
        }
    }

    /**
     * The contact's state changed (its priority, its subscription): its screens hear it.
     */
    public void sendContactEvent(Contact contact) {
        updateListing(false, contact);
    }

    /**
     * Asks the server for the channel's users (get_subscribers_ex); the channel's screens hear
     * when they are in.
     */
    public void requestSync(Channel2 channel) {
        UserList users = channel.getUserStore();
        users.setLoading();
        ChannelUsersRequest request = new ChannelUsersRequest(this, channel);
        request.schedule(null, () -> {
            if (request.isSuccessful()) {
                users.setItems(request.getOnlineUsers());
            }
            users.clearLoading();
            updateListing(false, channel);
        });
    }

    /**
     * Disconnects from the channel ("channel_disconnect"); the server's status for it follows.
     */
    public void disconnectChannel(Channel2 channel, boolean automatic) {
        if (channel == null) {
            return;
        }
        channel.setConnectRequested(false);
        new ChannelDisconnectTask(this, channel.getName()).schedule(null, null);
    }

    // Inbound packets from RelayServer.

    /**
     * Inbound JSON commands: presence ("status", with "username" for a user or "name" and
     * "users_online" for a channel) goes to StatusTask on the client thread; emergency starts and
     * ends on a channel to the EmergencyManager; dispatch call events to the plug-ins; text, voice,
     * location, alert and image messages are parsed by CommandMessageParser and handed to the
     * plug-ins and the UI, unless a restriction takes the command first.
     */
    @Override
    public void onMessage(boolean requestMessage, Connection connection, PacketParser parser, JSONObject json) {
        if (json == null) {
            return;
        }
        String command = json.optString("command");
        switch (command) {
            case "status":
                postTask(StatusTask.obtain(this, json));
                return;
            case "emergency_start":
            case "emergency_end":
                postTask(() -> onEmergencyCommand(command, parser, json));
                return;
            case "call_update":
            case "call_taken":
            case "call_ended":
            case "call_transferred":
            case "message":
            case "text_message":
            case "channel_text_message":
            case "send_location":
            case "alert":
            case "channel_alert":
            case "image":
                postTask(() -> onChatCommand(command, parser, json));
                return;
            default:
                Log2.logDebug("(SN) Unhandled command " + command);
        }
    }

    /**
     * The conversation an inbound command belongs to: the channel it names, else its sender.
     */
    @Nullable
    private Contact findConversation(PacketParser parser, JSONObject json) {
        String channel = json.optString("channel", "");
        if (!channel.isEmpty()) {
            return contactList.findChannel(channel);
        }
        return contactList.findUser(parser != null ? parser.getUserName() : null);
    }

    private void onEmergencyCommand(String command, PacketParser parser, JSONObject json) {
        Contact channel = findConversation(parser, json);
        ChannelUser author = ChannelUser.FACTORY.createAuthor(json.optString("author", parser != null ? parser.getUserName() : null),
                json.optString("author_full_name"), 0, 0, null, null);
        if (command.equals("emergency_start")) {
            emergencyManager.onEmergencyStartCommand(json, channel, author);
        } else {
            emergencyManager.onEmergencyEndCommand(json, channel, author);
        }
    }

    private void onChatCommand(String command, PacketParser parser, JSONObject json) {
        Contact contact = findConversation(parser, json);
        if (contact == null) {
            Log2.logError("(SN) " + command + " for an unknown contact");
            return;
        }
        MessagingContext context = AppState.getContactsStore();
        if (context != null && context.handleCommand(command, json)) {
            return;
        }
        BaseMessage message = new CommandMessageParser(contactList, context).parse(json, contact, null, false);
        if (message == null || (context != null && context.queueMessage(message))) {
            return;
        }
        EventSink plugins = PlugInServices.getInstance().getUiHost();
        plugins.onListUpdated(message);
        if (message instanceof app.message.ChatMessage) {
            plugins.onMessageReceived((app.message.ChatMessage) message);
        }
        postEvent(new Event(EVENT_MESSAGE_RECEIVED, message));
    }

    @Override
    public boolean handleResponse(PacketParser parser, JSONObject json) {
        return parser != null && contactList.findUser(parser.getUserName()) != null;
    }

    @Override
    public boolean accepts(String serverId) {
        return serverId != null && supernodeClient != null && serverId.equals(supernodeClient.getNodeName());
    }

    @Nullable
    @Override
    public ProxyEndpoint createNode(PacketParser parser, JSONObject json) {
        return null;
    }

    @Nullable
    @Override
    public ProxyEndpoint getNode() {
        return supernodeClient != null ? supernodeClient.copyCurrentNode() : null;
    }

    @Override
    public void onData(int messageId, int packetId, byte[] data) {
        messageManager.onData(messageId, packetId, data);
    }

    /**
     * The server says the contact list changed.
     */
    @Override
    public void onStop() {
        postEvent(new Event(EVENT_CONTACTS_CHANGED));
    }

    @Override
    public void onTimeout() {
        RelayServer.getInstance().setTcpOnly(true);
    }

    @Override
    public void onClosed() {
        signedIn = false;
    }

    @Override
    public void onConnected() {
        signedIn = true;
    }

    @Override
    public boolean isActive() {
        return signedIn;
    }

    @Override
    public boolean isReady() {
        return signedIn && !signingIn;
    }

    @Override
    public void onResume() {
        paused = false;
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public void onReady() {
        signingIn = false;
    }

    @Override
    public void onError(String error) {
        Log2.logError("(SN) " + error);
    }
}
