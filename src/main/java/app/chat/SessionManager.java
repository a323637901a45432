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
import app.contacts.model.ChannelType;
import app.channel.ChatUser;
import app.channel.InvitedChannel;
import app.channel.UserList;
import app.connection.Connection;
import app.connection.ConnectionListener;
import app.connection.ConnectionQualityMonitor;
import app.connection.MessageEncoder;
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
import app.util2.SortedObjectList;
import app.request.ContactRequest;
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
import emergency.EmergencyUi;
import events.Event;
import notifications.ChannelUserEvent;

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
public class SessionManager implements ConnectionListener, AuthController, app.ui.EventSink, LocationCallback,
        app.tracker.AppStateListener {
    public static final int MAX_SESSIONS = 2;
    public static int defaultState;
    public static final int EVENT_CONTACTS_CHANGED = 130;
    public static final int EVENT_MESSAGE_RECEIVED = 131;
    public static final int EVENT_SIGNED_IN = 1;
    public static final int EVENT_SIGN_IN_FAILED = 2;

    private final ConfigAccess config;
    private final Player player;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "client"));
    private final CopyOnWriteArrayList<StatusObserver> observers = new CopyOnWriteArrayList<>();
    private final Scheduler commandQueueRunner = new TaskPoster(this);
    private final ExecutorService background = Executors.newCachedThreadPool();

    private final ContactList contactList;
    private volatile HistoryQueue messageView;
    private final MessageManager messageManager;
    private final CallSetup callSetup = new CallSetup();
    private final EmergencyManager emergencyManager;
    private EmergencyUi emergencyUi;
    private final RecentsManager recents;
    private final ChannelRef selection = new ChannelRef();
    private final Reply messageFilter;
    private final ProfileCache profileCache = new ProfileCache();
    private final app.profile2.RequestQueue photos = new app.profile2.RequestQueue(this);
    private final CrossLinkIconCache crossLinkIcons = new CrossLinkIconCache();
    private final MediaQueue contactRequests = new MediaQueue();
    private final app.valvato.PlugInHandler plugInHandler = new app.valvato.PlugInHandler();
    private final AdhocConversationHandler adhocHandler = new AdhocConversationHandler(this);
    private final ConnectionQualityMonitor qualityMonitor = new ConnectionQualityMonitor();
    private SupernodeClient supernodeClient;
    private TaskQueue signInQueue = new TaskQueue();
    private final SecureRandom random = new SecureRandom();
    private volatile String connectionCookie;

    private volatile String accountId;
    private volatile String authToken;
    private volatile String sessionId;
    /** EmptyAccount (no user name) while no account is chosen; the screens read it unchecked. */
    private volatile Account2 currentUser = app.account.EmptyAccount.INSTANCE;
    private volatile String currentChannelName;
    private volatile List<ProxyEndpoint> routes = new ArrayList<>();
    private volatile Cipher mediaKey;
    private volatile int offlineMessageDuration;
    private volatile boolean initialized;
    private volatile boolean signingIn;
    private volatile boolean signedIn;
    private volatile boolean paused;
    /** The server was told "sleep" (the app in the background) and not "wake" since. */
    private volatile boolean asleep;
    private volatile long sleepTimerId;
    private volatile boolean offline;
    /**
     * The relay's listener is this client, but for isActive: the relay holds its UDP keep-alive
     * while the client is paused or asleep, as RelayServer.onWake(true) holds it.
     */
    private final ConnectionListener relayListener = new ConnectionListener() {
        @Override public void onClosed() { SessionManager.this.onClosed(); }
        @Override public void onConnected() { SessionManager.this.onConnected(); }
        @Override public void onData(int state, int size, byte[] data) { SessionManager.this.onData(state, size, data); }
        @Override public boolean handleResponse(PacketParser parser, JSONObject json) { return SessionManager.this.handleResponse(parser, json); }
        @Override public void onMessage(boolean requestMessage, Connection connection, PacketParser parser, JSONObject json) {
            SessionManager.this.onMessage(requestMessage, connection, parser, json);
        }
        @Override public boolean isActive() { return paused || asleep; }
        @Override public void onStop() { SessionManager.this.onStop(); }
        @Override public void onResume() { SessionManager.this.onResume(); }
        @Override public void onReady() { SessionManager.this.onReady(); }
        @Override public void onPause() { SessionManager.this.onPause(); }
        @Override public void onError(String error) { SessionManager.this.onError(error); }
        @Override public ProxyEndpoint createNode(PacketParser parser, JSONObject json) { return SessionManager.this.createNode(parser, json); }
        @Override public boolean isReady() { return SessionManager.this.isReady(); }
        @Override public boolean accepts(String serverId) { return SessionManager.this.accepts(serverId); }
        @Override public void onTimeout() { SessionManager.this.onTimeout(); }
        @Override public ProxyEndpoint getNode() { return SessionManager.this.getNode(); }
    };
    private volatile boolean listingSuspended;
    private volatile boolean alwaysShowContacts;
    private volatile boolean cancelled;
    private volatile int lastError;
    private volatile boolean reconnecting;
    private volatile boolean disconnecting;
    /** The server asked this user to verify the phone number, and it is not done yet. */
    private volatile boolean phoneVerifyRequested;
    /** The configuration address of the sign-in under way. */
    private volatile String configuringUrl;
    private final ConnectionState connectionState = new ConnectionState(this);
    /** When the next reconnect attempt runs (elapsedRealtime), and how many failed in a row. */
    private volatile long reconnectAt;
    private volatile int reconnectAttempts;
    private volatile String lastChannelPassword;
    private final app.profile2.PictureCache pictures = new app.profile2.PictureCache(0, 50, 0, false);
    private final app.profile2.PictureCache largePictures = new app.profile2.PictureCache(0, 50, 0, true);
    /**
     * The last sign-in error (code and text) for the sign-in screen.
     */
    private final PendingTarget signInError = new PendingTarget();
    private volatile int status = 2;
    private volatile boolean solo;
    private volatile String statusMessage = "";

    public SessionManager(ConfigAccess config, Player player) {
        this.config = config;
        this.player = player;
        this.contactList = new ContactList();
        this.messageFilter = new Reply(contactList);
        // The history that hands its changes on to the screens, notifications and the server.
        this.messageView = new HistoryLoader(this, AppGlobals.getLogSink(), null, null, false, false, false, null, "", null, contactList);
        this.messageManager = new MessageManager(this);
        // The app going to the background and back starts the sleep timer and wakes the client.
        AppState.getLazyTimers().addListener(this);
        // The app's push-to-talk control: stopping, or a talk button let go outside the app, ends
        // the message being sent.
        AppState.setPttController(new ptt.PttController() {
            @Override
            public void stop() {
                messageManager.endMessageAsync();
            }

            @Override
            public void onExternalRelease() {
                messageManager.endMessageAsync();
            }
        });
        this.emergencyManager = new EmergencyManager(this);
        // The recents read the client's own list, where a new ad hoc group goes; stored accounts'
        // lists stay the user cache's.
        app.contacts.model.ContactListView cache = UserCacheModule.INSTANCE.provideUserCache();
        this.recents = new RecentsManager(config, new app.contacts.model.ContactListView() {
            @Override
            public void onContactUpdated(String userName, String name) {
                cache.onContactUpdated(userName, name);
            }

            @Override
            public ContactList getContactList(Account2 account) {
                return contactList;
            }

            @Override
            public int getCount() {
                return cache.getCount();
            }
        }, StoreModule.INSTANCE.provideStore());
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

    /**
     * The message log was closed (HistoryLoader.onStopped): the session has none until a new
     * one is opened.
     */
    static void clearMessageLog(SessionManager manager) {
        manager.messageView = null;
    }

    /**
     * The message log finished loading: the lists show what it holds.
     */
    static void finishLoading(SessionManager manager) {
        manager.dispatch(new Event(87));
    }

    /**
     * A history item was added: the listing of its conversation shows it.
     */
    static void processRequest(SessionManager manager, BaseItem item) {
        app.channel.ChatEntry entry = item.findEntry(manager.contactList);
        if (entry != null) {
            manager.updateListing(false, entry);
        }
    }

    /**
     * History items were added or changed: the listings of their channels show them.
     */
    static void dispatchChannelUpdates(SessionManager manager, @Nullable Object[] additions, @Nullable Object[] modifications) {
        for (Object[] items : new Object[][] {additions, modifications}) {
            if (items == null) {
                continue;
            }
            for (Object o : items) {
                app.channel.ChatEntry entry = ((BaseItem) o).findEntry(manager.contactList);
                if (entry instanceof Channel2) {
                    manager.updateListing(false, entry);
                }
            }
        }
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
        return currentUser.isLoggedIn();
    }

    /**
     * The accounts the client signs in with and their device ids.
     */
    static app.account.AccountSource getAccountSource(SessionManager manager) {
        return (app.account.AccountSource) StoreModule.INSTANCE.provideStore();
    }

    public Account2 getCurrentUser() {
        return currentUser;
    }

    public Account2 currentAccount() {
        return currentUser;
    }

    /**
     * The languages of the user's profile, which channel searches and suggestions ask for.
     */
    public String[] getServerList() {
        Account2 account = currentUser;
        return account == null ? null : account.getProfile().getTags();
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
     * A boot start signs in by itself while an account is chosen; signing out forgets it
     * (isSignedOut).
     */
    public boolean isAutoLoginEnabled() {
        return isLoggedIn();
    }

    public boolean isSignedOut() {
        return isNotSignedIn();
    }

    /**
     * The users an address-book import found, kept for the import screen to restore (getImportedUsers);
     * nothing keeps any yet.
     */
    public SessionManager getContactsCache() {
        return this;
    }

    @Nullable
    public app.core2.ArrayList2 getImportedUsers() {
        return null;
    }

    /**
     * The chosen account is signed into the server.
     */
    public boolean isAccountReady() {
        return isLoggedIn() && signedIn;
    }

    /**
     * This client's own route (the first location the server gave at sign-in), sent as a frame's
     * "rt" so that the receiver can answer; null before sign-in.
     */
    public String getCurrentChannelName() {
        List<ProxyEndpoint> own = routes;
        return own.isEmpty() ? null : own.get(0).format(false);
    }

    /**
     * The configuration address a sign-in in progress applies (the state broadcast shows it);
     * null otherwise.
     */
    @Nullable
    public String getChatTitle() {
        return connectionState.isConfiguring() ? configuringUrl : null;
    }

    /**
     * Whether recipient updates are final: once the account is ready (ConnectionState.limit).
     */
    public ConnectionState getChatState() {
        return connectionState;
    }

    static ConnectionState getConnectionState(SessionManager manager) {
        return manager.connectionState;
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

    /** The call setup (CallSetup), one per client. */
    public CallSetup getCallSetup() {
        return callSetup;
    }

    /**
     * Opens the audio sessions the VOX controller records into (MessageManager).
     */
    public MessageManager getAudioManager() {
        return messageManager;
    }

    /**
     * Plays received messages and holds them back while the history plays (MessageManager).
     */
    public MessageManager getPlaybackManager() {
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
     * The contact of the voice message under way (the one playing, else the one being sent): a
     * talk button without a target of its own answers it.
     */
    @Nullable
    public app.channel.ChatEntry getCurrentApp() {
        Contact contact = messageManager.getIncomingContact();
        if (contact == null) {
            contact = messageManager.getOutgoingContact();
        }
        return contact instanceof app.channel.ChatEntry ? (app.channel.ChatEntry) contact : null;
    }

    /**
     * Selects the contact of the voice message under way (getCurrentApp), as a talk button asks.
     */
    public void selectDefaultContact(boolean automatic) {
        app.channel.ChatEntry contact = getCurrentApp();
        if (contact != null) {
            selectContact(contact, null, null, ScreenId.Accessory);
        }
    }

    /**
     * Selects the contact (with a subchannel or channel user) from the given screen; the selected
     * conversation's unread count follows, and the screens hear the newly selected contact as a
     * change of it (event 7). False when the selection is unchanged.
     */
    public boolean selectContact(Contact contact, String subchannel, ChannelUser user, ScreenId source, Screen screen) {
        // No screen named is ScreenId.None, as the selection holds it before any pick.
        ContactChannel.Outcome outcome = selection.evaluate(contact, subchannel, user, source != null ? source : ScreenId.None);
        if (outcome.isAllowed()) {
            ContactList.refreshSelectedUnread(contactList);
            postEvent(new RecipientSet(true, contact, false, false));
            Contact previous = outcome.getContact();
            SeldezoBaseApplication.getInstance().post(() -> {
                for (StatusObserver observer : observers) {
                    observer.onStatusChanged(previous, contact);
                }
                // The master app hears the selected contact.
                if (app.statebroadcast.StateBroadcaster.hasPackageName()) {
                    app.statebroadcast.StateBroadcaster.broadcastContactSelected();
                }
            });
        }
        return outcome.isAllowed();
    }

    public boolean selectContact(Contact contact, String subchannel, ChannelUser user, ScreenId source) {
        return selectContact(contact, subchannel, user, source, null);
    }

    public boolean selectContact(Contact contact) {
        return selectContact(contact, null, null, null, null);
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
     * Whether a notification for a message in the named conversation may show: not while that
     * conversation (a channel when the message has an author, else a user) is silenced.
     */
    public boolean shouldSuppress(String name, boolean hasAuthor) {
        app.channel.ChatEntry entry = hasAuthor ? contactList.findChannel(name) : contactList.findUser(name);
        return entry == null || !entry.isMuted();
    }

    /**
     * The muted list is not loaded yet, so senders can be neither muted nor unmuted.
     */
    public boolean isVibrate() {
        return !contactList.isInitialized();
    }

    /**
     * Mutes or unmutes a channel sender's voice messages: locally at once, then on the server
     * (edit_muted_list), whose answer completes it.
     */
    public void setSenderMuted(String name, Channel2 channel, boolean mute) {
        if (mute ? contactList.mute(name, null) : contactList.unmute(name)) {
            ArrayList2 names = new ArrayList2();
            names.add(name);
            EditMutedListRequest request = new EditMutedListRequest(this, mute ? names : null, mute ? null : names);
            // The server's answer completes the change (a refused one is undone): until then the
            // name can't be muted or unmuted again.
            request.schedule(null, () -> {
                boolean done = request.getFailure() == null;
                if (mute ? contactList.completeMute(name, done, null, null) : contactList.completeUnmute(name, done, null)) {
                    updateListing(false, channel);
                }
            });
            updateListing(false, channel);
        }
    }

    /**
     * Keeps the playback gain chosen for a user's messages (read back when they play).
     */
    public void setMemberLevel(String name, int gain) {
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
     * Profiles asked of the server for the contacts' tiles; an answer within the hour is served
     * from here.
     */
    public app.profile2.RequestQueue getPhotos() {
        return photos;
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

    /**
     * An SOS press from a software button bound to target: the emergency manager takes it as a
     * press of that type, on its own emergency channel.
     */
    public void sendSos(@Nullable Contact target, app.controls.ButtonType type) {
        emergencyManager.handleButton(type, null);
    }

    public EmergencyManager getEmergency() {
        return emergencyManager;
    }

    /**
     * Emergency mode is on when the settings name an emergency channel.
     */
    public boolean isEmergencyEnabled() {
        String name = AppState.getConfig().emergencyButtonChannelNameEntry().getValue();
        return name != null && !name.isEmpty();
    }

    /**
     * The screen that shows emergencies, while one is registered (null otherwise).
     */
    @Nullable
    public EmergencyUi emergencyUi() {
        return emergencyUi;
    }

    public void setEmergencyUi(@Nullable EmergencyUi ui) {
        emergencyUi = ui;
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

    /**
     * A subscribe ended: the server routes it returned are used from now on.
     */
    static void onLocationsSent(SessionManager manager, String name, SubscribeTask task) {
        List<ProxyEndpoint> locations = task.getLocations();
        if (locations != null && !locations.isEmpty()) {
            manager.setRoutes(locations);
        }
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
        HistoryQueue log = messageView;
        return log != null ? log.getUnreadCount() : 0;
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

    public boolean isInitialized2() {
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

    /**
     * Signed in with a work (mesh) account: its readers hide what only the public network offers
     * (the send-alert screen's "atwork" texts, the mesh profile, channel moderation by users).
     */
    public boolean isSignedIn2() {
        return isMeshAccount();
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

    /**
     * The client searches for its server again (reconnecting); the notification shows no status
     * icon meanwhile.
     */
    public boolean isSearchActive() {
        return isReconnecting();
    }

    // Presence: the status the user chose (ChatEntry status codes: 2 online, 3 busy, ...), whether
    // online means solo, and the status message; sent with status_update while signed in.

    public boolean hasState() {
        return signedIn;
    }

    public int currentState() {
        return signedIn ? status : 0;
    }

    // The status menu's name for currentState.
    public int getCurrentState() {
        return currentState();
    }

    /**
     * No account is signed in: the status menu shows Offline and offers no status message.
     */
    public boolean isBlocked() {
        return isNotSignedIn();
    }

    /**
     * The user chose Offline in the status menu (the client was stopped).
     */
    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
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

    /**
     * The history lives in the app's own storage, which needs no storage permission (Android 10
     * and later).
     */
    public boolean isOfflineAllowed() {
        return android.os.Build.VERSION.SDK_INT >= 29;
    }

    /**
     * Busy: incoming messages do not sound (the problem report's "silent").
     */
    public boolean isDirty() {
        return status == 3;
    }

    public boolean isPremium() {
        return solo;
    }

    /** Car mode shows the busy mark: the chosen status is busy (3). */
    public boolean isRetryState() {
        return isDirty();
    }

    /** Car mode shows the solo mark: solo is chosen. */
    public boolean canAdministrate() {
        return isPremium();
    }

    /**
     * The user picked a status (and solo for online); it is sent on the client's thread.
     */
    public void dispatchVersion(int status, boolean solo) {
        this.status = status;
        this.solo = solo;
        postTask(() -> applyPendingStatus(this, false));
    }

    /**
     * The account's status changed on the device's management side: it is taken (offline while
     * the account is not enabled) and sent (force: even while a sign-in runs).
     */
    public static void updateStatus(SessionManager manager, int status, boolean enabled, boolean force) {
        manager.status = enabled ? status : 0;
        applyPendingStatus(manager, force);
    }

    /**
     * The chosen presence goes back to plain online with no status message, and is sent.
     */
    public void clearPresence() {
        dispatchVersion(2, false);
        setCurrentAccount(null);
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

    /**
     * The client's command queue as a Scheduler: one thread, in order; priorities share it. A
     * delayed task joins the queue when its time comes (UnblockLogRunnable kind 0).
     */
    static final class TaskPoster implements Scheduler {
        final SessionManager controller;

        TaskPoster(SessionManager controller) {
            this.controller = controller;
        }

        @Override
        public void postDelayed(Runnable task, long delay) {
            controller.worker.schedule(new UnblockLogRunnable(this, task, 0), delay, TimeUnit.MILLISECONDS);
        }

        @Override
        public void post(Runnable task) {
            controller.postTask(task);
        }

        @Override
        public void postWithPriority(Runnable task, int priority) {
            controller.postTask(task);
        }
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
     * Hands the event to the application's listeners on the main thread (the screens touch their
     * views): at once when called there, else posted to it.
     */
    public void dispatch(Event event) {
        SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            app.dispatchEvent(event);
        } else {
            app.post(() -> app.dispatchEvent(event));
        }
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

    /** ServiceTask's name for logInvitationRemoveFailure (a declined channel invitation). */
    static void onInvitationRemoveFailed(SessionManager manager, InviteListCommand request, String name) {
        logInvitationRemoveFailure(manager, request, name);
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
        // The account's contact list and recents as the device keeps them; another account's
        // entries go first (a load without a stored list keeps the entries it has).
        Account2 loaded = manager.contactList.getAccount();
        if (loaded != null && !loaded.isRelatedTo(account)) {
            manager.contactList.clearContacts();
        }
        manager.contactList.load(account.getSettings(), account.getExtras(), null, account, 2,
                null, null, null, null, null, null, null, null);
        manager.contactList.setActive(true);
        manager.recents.loadAccount(account);
        manager.postEvent(new Event(EVENT_CONTACTS_CHANGED));
        // An account without its own identifier (the push name) gets one, as the sign-in
        // completion (SignInCompletion) gives it: the app-health reports name it.
        if (account.getHost().isEmpty() && account instanceof app.account.Account2) {
            ((app.account.Account2) account).setDeviceId(getAccountSource(manager).getDeviceId());
        }
        // The account is kept on the device as the one in use once it signed in (connect); its
        // preferences are the app's from now.
        AppState.setChannelInfo(StoreModule.INSTANCE.provideStore().getAccountPreferences(account));
        AccountStore store = manager.getAccountStore();
        if (store != null) {
            // The account's history as the device keeps it (its voice room and image limit set).
            HistoryQueue log = manager.messageView;
            if (log == null) {
                log = new HistoryLoader(manager, AppGlobals.getLogSink(), null, null, false, false, false, null, "", null, manager.contactList);
                manager.messageView = log;
            }
            log.open(account.getId(), store.getTotalSetting(), store.getStateSetting().getValue());
        }
        // The master app the settings name hears the client's state (StateBroadcaster).
        String master = manager.getMasterAppPackage();
        if (master != null && !master.isEmpty()) {
            app.statebroadcast.StateBroadcaster.setPackageName(master);
        }
        // The contacts' profiles and pictures (thumbnails, full size) as the device keeps them.
        manager.profileCache.initialize(new app.core.DirectoryFileStore(app.core2.StoragePathsKtKt.profilesDir()), null, null);
        manager.pictures.start(new app.core.DirectoryFileStore(app.core2.StoragePathsKtKt.thumbnailsDir()));
        manager.largePictures.start(new app.core.DirectoryFileStore(app.core2.StoragePathsKtKt.picturesDir()));
        manager.accountId = account.getDisplayName();
        // The account's own profile is titled with its user name, as a stored account's is
        // (Account2.loadFromJson): the profile screen's picture lookup needs the name.
        ((app.profile2.Peer) account.getProfile()).setTitle(account.getDisplayName());
        manager.cancelled = false;
        manager.postTask(() -> manager.connect(false));
    }

    /**
     * The sign-in (subscribe) reply may carry the account's list as the server keeps it
     * ("buddy_list", as ContactList.load reads it): it replaces the list the device had. Its
     * "settings" are the server's settings of the account, which apply over the local ones.
     */
    void loadServerContacts(JSONObject reply) {
        if (reply.has("buddy_list")) {
            contactList.load(reply, null, null, currentUser, 2, null, null, null, null, null, null, null, null);
            config.mergeJson(contactList.getSettings());
            // The list's features are the account's, kept with its preferences (Account2.isOnline reads them).
            StoreModule.INSTANCE.provideStore().getAccountPreferences(currentUser).setLongValue(contactList.getFeatures());
            contactList.save();
            postEvent(new Event(EVENT_CONTACTS_CHANGED));
        }
    }

    /**
     * Signs in with the user's name and token (or password, where there is no token). An account
     * of a work network first gets the network's server config (its supernodes); the callback
     * hears how that download went, and the sign-in itself is told through EVENT_SIGNED_IN or
     * EVENT_SIGN_IN_FAILED.
     */
    @Override
    public void signIn(String networkUrl, String configUrl, String username, String password, String token,
            ServiceKind kind, boolean addAccount, boolean classic, boolean force,
            CustomizationCallback callback, LoginMode mode, SignInContext context) {
        app.account.Account2 account = new app.account.Account2(username, password, networkUrl,
                AppGlobals.getCustomizations().getDefaultConfig());
        account.setTokenAndType(token, kind);
        // Either is a base that getDownloadUrl appends its path to: it ends with "/".
        String web = app.core2.ServerConfig.normalizeWebUrl((configUrl != null && !configUrl.isEmpty()) ? configUrl : networkUrl);
        if (networkUrl == null || networkUrl.isEmpty() || web == null) {
            completeSignIn(this, account, mode, context);
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        configuringUrl = web;
        app.core2.ServerConfig settings = new app.core2.ServerConfig(null, false);
        // The download's result finishes the sign-in on the main thread (SignInCompletion, or
        // ConnectCompletion when it failed), unless the sign-in was cancelled meanwhile.
        app.ui.ErrorCallback step = new app.ui.ErrorCallback() {
            // The downloaded config's text.
            @Override
            public void onError(@NonNull String config) {
                if (connectionState.isCurrent(this)) {
                    SeldezoBaseApplication.getInstance().post(new SignInCompletion(SessionManager.this, account, settings, config, mode, context, callback));
                }
            }

            @Override
            public void onErrorType(@NonNull ErrorType error) {
                if (connectionState.isCurrent(this)) {
                    SeldezoBaseApplication.getInstance().post(new ConnectCompletion(SessionManager.this, callback, account, mode, context, error));
                }
            }
        };
        connectionState.setCallback(step);
        connectionState.notifyChanged();
        settings.fetchRemote(app.core2.ServerConfig.getDownloadUrl(web), step);
    }

    /**
     * A sign-in whose config arrives while another account is signed in: that account (its id
     * and token) leaves the server first, on the client's thread before the new sign-in's connect.
     */
    static void storeAccountVersion(SessionManager manager, String accountId, String token) {
        manager.postTask(() -> manager.disconnect(accountId, token));
    }

    /** The sign-in's config step is over (the state broadcast no longer shows it). */
    static void resetSignIn(SessionManager manager) {
        manager.configuringUrl = null;
    }

    /**
     * The sign-in's config could not be had and no callback hears it: the sign-in fails as a
     * failed connect does, with the generic error (10).
     */
    static void onSignInFailed(SessionManager manager, Account2 account, LoginMode mode, SignInContext context) {
        manager.lastError = 10;
        manager.signInError.set(10, null);
        Log2.logError("(SN) Failed to sign in " + account.getDisplayName() + ": no config");
        manager.postEvent(new Event(EVENT_SIGN_IN_FAILED, 10));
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

    /**
     * The accounts list switches to another stored account: it is signed in as a chosen one.
     */
    public void switchAccount(Account2 account, SignInContext context, SessionConfig params) {
        onAccountSelected(account, context, params);
    }

    /**
     * The work network that the device's management (MDM) names; null when it names none.
     */
    public void setMdmNetwork(@Nullable String network) {
        AppState.getConfig().putString("mdmNetwork", network);
    }

    /**
     * The session is dropped and signed in again, on the client's thread.
     */
    public void reconnect() {
        postTask(() -> resetSession(this));
    }

    /**
     * The device's management (MDM) names a work network and its credentials (the password
     * encoded): the account signs in there as a work account is added, and is kept as the
     * managed one (isReady), which a removed managed configuration removes again.
     */
    public static void switchMdmNetwork(SessionManager manager, String network, String username, String password) {
        manager.signIn(network, null, username, password, null, null, false, false, false, new CustomizationCallback() {
            @Override
            public void onSuccess() {
                Account2 account = manager.getCurrentUser();
                AccountStore store = manager.getAccountStore();
                if (account instanceof app.account.Account2 && ((app.account.Account2) account).setMdmAccount(true) && store != null) {
                    store.persist(System.currentTimeMillis());
                }
            }

            @Override
            public void onFailure(@NonNull FetchError error) {
                Log2.logError("(MDM) Failed to get the config of " + network + " (" + error + ")");
            }
        }, LoginMode.ADD_ACCOUNT, null);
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
        // A config download still under way no longer finishes the sign-in.
        connectionState.setCallback(null);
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
        currentUser = app.account.EmptyAccount.INSTANCE;
        accountId = null;
        authToken = null;
        // Event 1: the signed-in account changed, to none (the state broadcast reads signed out).
        postEvent(new events.AccountChangedEvent(currentUser, null));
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
     * The account's password changed: later requests carry it as connect takes it (where the
     * account has no token).
     */
    public void onPasswordChanged() {
        authToken = !currentUser.getToken().isEmpty() ? currentUser.getToken() : currentUser.getServerUrl();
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
     * The presence the client has on the server: the chosen status while signed in, else offline
     * (0).
     */
    @Override
    public int status2() {
        return currentState();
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
        // The token, or the (hashed) password where there is none, as the account has it now (a
        // password change updates it); getServerUrl is the password.
        authToken = !currentUser.getToken().isEmpty() ? currentUser.getToken() : currentUser.getServerUrl();
        reconnecting = sessionId != null;
        sessionId = Long.toHexString(random.nextLong());
        connectionCookie = Long.toHexString(random.nextLong());
        SupernodeClient client = new SupernodeClient(this, qualityMonitor);
        supernodeClient = client;
        ensureStarted();
        // The relay runs first: requests over TCP go out only while it runs, and the sign-in hands
        // it the TCP pipe.
        RelayServer.getInstance().start(accountId, authToken, relayListener, qualityMonitor, 0, false,
                connectionCookie, client.getNodeName(), false);
        try {
            client.refreshLists();
            client.connect(force, accountId, authToken, config.enableTlsEntry().getValue(), signInQueue);
            // The account signed in: it is kept on the device as the one in use (event 66: the
            // stored accounts changed, the welcome screen closes, account lists reload).
            AccountStore store = getAccountStore();
            if (store != null && store.getActiveAccount() != currentUser) {
                store.setActiveAccount(currentUser);
                postEvent(new Event(66));
            }
            signedIn = true;
            paused = false;
            // The relay's UDP keep-alive (rlka) goes to the route the server gave: its relay for this client.
            RelayServer.getInstance().setRelayAddress(routes.isEmpty() ? null : routes.get(0));
            AppState.getUiRunner().post(this::updateLocationTracking);
            // The chosen status and message follow the sign-in (the server starts at online).
            applyPendingStatus(this, true);
            // The analytics know the signed-in user: a network's user gets its events (flag 1).
            AppServices.getLogger().identify(currentUser, AppGlobals.getActiveConfig());
            // Event EVENT_SIGNED_IN: the signed-in account changed.
            postEvent(new events.AccountChangedEvent(currentUser, null));
            // The sign-in completed: the plug-ins and screens read the account's settings again.
            postEvent(new app.request.StatusEvent());
            // The account's own profile is asked for (get_metadata); event 67 brings it (a shift's start completes on it).
            new ProfilesTask(this, accountId, 0).schedule(null, null);
        } catch (BadRequestException e) {
            RelayServer.getInstance().stop();
            signedIn = false;
            // An account added beside the one in use failed to sign in: the one in use signs in again.
            AccountStore store = getAccountStore();
            Account2 active = store != null ? store.getActiveAccount() : null;
            if (active != null && active.isLoggedIn() && !active.isRelatedTo(currentUser)) {
                SeldezoBaseApplication.getInstance().post(() -> completeSignIn(this, active, null, null));
            }
            lastError = e.getCode();
            // No label: the screen shows the language pack's text for the code (formatError).
            signInError.set(e.getCode(), null);
            Log2.logError("(SN) Failed to sign in: " + e.getMessage());
            postEvent(new Event(EVENT_SIGN_IN_FAILED, e.getCode()));
        } finally {
            signingIn = false;
            reconnecting = false;
        }
    }

    // Reconnecting after the connection dropped.

    /**
     * Waits 5, 10, 20, 40, then 60 s between attempts; the screens show the time left.
     */
    private void scheduleReconnect() {
        int seconds = Math.min(5 << Math.min(reconnectAttempts, 4), 60);
        reconnectAttempts++;
        reconnecting = true;
        reconnectAt = android.os.SystemClock.elapsedRealtime() + seconds * 1000L;
        Log2.logInfo("(SN) Reconnecting in " + seconds + " s");
        app.core2.TimerManager.getInstance().scheduleDelayed(seconds * 1000L, 0L, new TickListener(this, 0), "reconnect");
        requestRefresh();
    }

    /**
     * The reconnect delay is over: the account signs in again, or the next attempt is scheduled.
     */
    static void onReconnectTimeout(SessionManager manager, long generation) {
        if (!manager.reconnecting || manager.signedIn || manager.cancelled || manager.accountId == null) {
            return;
        }
        manager.connect(false);
        if (manager.signedIn) {
            manager.reconnectAttempts = 0;
        } else {
            manager.scheduleReconnect();
        }
    }

    /**
     * Seconds until the next reconnect attempt (0 when none waits).
     */
    public int getReconnectDelay() {
        long left = reconnectAt - android.os.SystemClock.elapsedRealtime();
        return (reconnecting && left > 0) ? (int) ((left + 999) / 1000) : 0;
    }

    public int getReconnectTimer() {
        return getReconnectDelay();
    }

    /**
     * The session is being closed (signing out): the notification and the state broadcast read it
     * under this name, as isSigningOut.
     */
    public boolean isChatStateReady() {
        return disconnecting;
    }

    /**
     * Signs into the server with the chosen account, on the client's thread.
     */
    public void connect() {
        postTask(() -> connect(false));
    }

    /**
     * Signs in unless the session is already active (connect itself waits for a sign-in that runs).
     */
    public void ensureConnected() {
        if (!isSessionActive()) {
            connect();
        }
    }

    public void start() {
        connect();
    }

    /**
     * Signs out of the server ("unsubscribe") and stops the relay.
     */
    public void disconnect() {
        disconnect(accountId, authToken);
    }

    private void disconnect(String accountId, String authToken) {
        disconnecting = true;
        signInQueue.flush();
        signInQueue = new TaskQueue();
        if (signedIn) {
            new UnsubscribeRequest(this, accountId, authToken).run();
        }
        RelayServer.getInstance().stop();
        signedIn = false;
        AppState.getUiRunner().post(this::updateLocationTracking);
        sessionId = null;
        disconnecting = false;
    }

    @Nullable
    private LocationTracker locationTracker;

    /**
     * Geotracking: while signed in with the account's geotracking on, the tracker hears the
     * device's fixes and sends the best one each report interval (update_location). Runs on the UI
     * runner, where the location manager takes its listeners.
     */
    void updateLocationTracking() {
        boolean on = signedIn && config.geotrackingEntry().getValue();
        LocationTracker tracker = locationTracker;
        if (on && tracker == null) {
            locationTracker = new LocationTracker(config.geotrackingReportIntervalEntry().getValue(), this);
            AppState.getLocationManager().addListener(locationTracker);
        } else if (on) {
            LocationTracker.setInterval(tracker, config.geotrackingReportIntervalEntry().getValue());
        } else if (tracker != null) {
            locationTracker = null;
            AppState.getLocationManager().removeListener(tracker);
            new NavigationRunnable(tracker, 0).run();
        }
    }

    /**
     * The tracker sent the location to the server itself; the client keeps nothing of it.
     */
    @Override
    public void onLocation(@NonNull app.location2.Location2 location) {
    }

    /**
     * The app shows its dark theme (sent with tracked locations).
     */
    public boolean isDarkMode() {
        return config.booleanEntryAlias().getValue();
    }

    /**
     * Sent with tracked locations: the client searches for its server again.
     */
    public boolean isSearchEnabled() {
        return isSearchActive();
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
        String id = (messageId != null) ? messageId : item.getMessageId();
        queueReceipt((app.channel.ChatEntry) contact, item, item.getType(), status, id, item.getTimeSentMs(),
                onDone, useSessionKey);
    }

    /**
     * Sends one receipt of the type (1 audio, 2 alert, 8 image, 512 location, 4096 text) for the
     * message id; a failure is logged.
     */
    private void queueReceipt(app.channel.ChatEntry contact, @Nullable BaseItem item, int type, int status,
            String id, long time, @Nullable Runnable onDone, boolean useSessionKey) {
        ReceiptTask task = new ReceiptTask(this) {
            @Override
            protected void onReceiptResult(boolean success, @NonNull app.channel.ChatEntry to, @Nullable BaseItem message,
                    @Nullable String error) {
                if (!success) {
                    Log2.logError("(RECEIPT) Failed to send receipt to " + to + " (" + error + ")");
                }
            }
        };
        if (task.queueReceipt(item, contact, type, status, id, time, useSessionKey)) {
            task.schedule(null, onDone);
        }
    }

    /**
     * A message of the contact came in (a text, image, location or alert, typed as receipts name
     * them): its sender is told it was received.
     */
    public void notifyLocationUpdate(@Nullable Contact contact, @Nullable BaseItem item, int type,
            @Nullable String messageId, @Nullable String historyId, boolean local) {
        if (contact instanceof app.channel.ChatEntry && messageId != null) {
            queueReceipt((app.channel.ChatEntry) contact, item, type, 0, messageId,
                    item != null ? item.getTimeSentMs() : app.core.ServerClock.getDeviceTime(), null, false);
        }
    }

    /**
     * Joins the named channel of the contact list (channel_connect), as a tag or a button asks.
     */
    public void requestJoin(String name, boolean automatic) {
        connectChannel(name, automatic);
    }

    /** Joins the named channel at the user's request (UiTask). */
    static void startChannelJoin(SessionManager manager, String name) {
        manager.requestJoin(name, false);
    }

    /**
     * A channel or contact add ended: when it failed, the entry added for it leaves the list
     * again.
     */
    static void restoreFailedAdd(SessionManager manager, ContactAddRequest request, String name, ContactList contacts,
            app.channel.ChatEntry entry) {
        if (request.getErrorText() != null) {
            Log2.logError("(CONTACTS) Can't add " + name + " (" + request.getErrorText() + ")");
            contacts.remove(entry);
        }
    }

    /**
     * Adds a user to the contact list, kept on the device, and asks the server to add it
     * (add_contact); the user is told of the request, and its status follows once it accepts.
     */
    public void addContact(String name, boolean authorized, ContactEvent.Source source) {
        // An accepted request (the requests screen, the profile's accept) names no source.
        if (source != null) {
            AppServices.getLogger().logEvent(ContactEvent.contactRequest(source));
        }
        addContact(name, authorized, null, false, true, source);
        contactList.save();
        // The user's own request to be added is answered with it.
        contactRequests.removeByName(name);
        ContactAddRequest.forInvite(this, name, null).schedule(null, null);
    }

    /**
     * Subscribes to a channel (add_contact with "channel" and an optional password hash).
     */
    public void addChannel(String name, String password, boolean automatic, ContactEvent.Source source) {
        lastChannelPassword = password;
        ContactAddRequest request = ContactAddRequest.forChannel(this, name, password);
        request.schedule(null, () -> {
            // isServerRefused is set when the answer carries no error: the channel joins the list,
            // kept on the device, and is connected.
            if (!request.isServerRefused()) {
                return;
            }
            new ServiceTask(this, source, joinChannel(name, password, automatic), 0).run();
        });
    }

    /**
     * The channel joins the list, kept on the device, and is connected (an added or created one).
     */
    private Channel2 joinChannel(String name, String password, boolean automatic) {
        Channel2 channel = contactList.findChannel(name);
        if (channel == null) {
            channel = new Channel2(name);
            channel.setPasswordHash(password);
            contactList.addEntry(channel);
            contactList.save();
        }
        connectChannel(name, automatic);
        updateListing(true, channel);
        return channel;
    }

    /**
     * Reports the channel subscribed from the given place (a search, an invitation, a link).
     */
    static void attachListener(SessionManager manager, ContactEvent.Source source, Channel2 channel) {
        AppServices.getLogger().logEvent(ContactEvent.builder.createChannelSubscribed(channel, source, null));
    }

    /**
     * Creates a channel that the user owns (create_channel); a password makes it protected. The
     * callback hears the server's answer.
     */
    public static void createChannel(SessionManager manager, String name, String description, ChannelType type,
            @Nullable String password, client.ResultCallback callback) {
        boolean isProtected = password != null && !password.isEmpty();
        runChannelSettings(new ChannelSettingsRequest(manager, "create_channel", name, description, type,
                isProtected, isProtected ? password : null), new client.ResultCallback() {
            @Override
            public void onSuccess() {
                // The server holds the new channel in the owner's list: it joins the list here too.
                manager.joinChannel(name, isProtected ? app.util2.StringUtils.encodeString(password) : "", false);
                callback.onSuccess();
            }

            @Override
            public void onFailure(int code) {
                callback.onFailure(code);
            }
        });
    }

    /**
     * Sends an owned channel's description, type and protection (update_channel). Only the owner
     * (canSetPassword) changes the protection; newPassword null keeps the password.
     */
    public static void updateChannelProfile(SessionManager manager, String name, String description, ChannelType type,
            boolean canSetPassword, boolean passwordProtected, @Nullable String newPassword, client.ResultCallback callback) {
        runChannelSettings(new ChannelSettingsRequest(manager, "update_channel", name, description, type,
                canSetPassword ? Boolean.valueOf(passwordProtected) : null, newPassword), callback);
    }

    private static void runChannelSettings(ChannelSettingsRequest request, client.ResultCallback callback) {
        request.schedule(null, () -> {
            if (request.isSucceeded()) {
                callback.onSuccess();
            } else {
                callback.onFailure(request.getErrorCode());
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
     * Asks the server for the channel's details (get_metadata); its screens hear when they are in,
     * as event 39 with the channel (the profile waits for it before its admin lists show).
     */
    public void requestChannelDetails(Channel2 channel) {
        new ProfilesTask(this, channel.getName(), 1).schedule(null, () -> {
            updateListing(false, channel);
            postEvent(new Event(39, channel));
        });
    }

    /**
     * The channel's administrators and moderators, online or not, as the server lists them
     * (ChannelAdminDetailsTask): the channel keeps them under its extended flag 32, and its
     * screens hear it (event 50).
     */
    public void requestChannelModerators(String name) {
        Channel2 channel = contactList.findChannel(name);
        if (channel == null) {
            return;
        }
        ChannelAdminDetailsTask request = new ChannelAdminDetailsTask(this, channel);
        request.schedule(null, () -> {
            if (!request.isSuccess()) {
                return;
            }
            channel.setAdminUsers(request.getAdmins());
            channel.setModerators(request.getModerators());
            channel.setModeratorListLoaded();
            postEvent(new notifications.ChannelNameEvent(name));
        });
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
     * A connected channel's tag was tapped: it disconnects.
     */
    public void handleRemove(Channel2 channel, boolean automatic) {
        disconnectChannel(channel, automatic);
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

    // Channel moderation (ChannelModerationRequest actions).

    /**
     * Sends one moderation command for a user of the named channel (1 block, 2 unblock, 3/4 add or
     * remove moderator, 5/6 admin, 7/8 trusted, 9/10 mute, 11 kick); once it is through, the
     * channel's users are asked again and its screens hear of it (event 85, ChannelUserEvent).
     */
    private void moderate(String channelName, int action, String username, long durationMs) {
        Channel2 channel = contactList.findChannel(channelName);
        if (channel == null) {
            Log2.logError("(CHANNEL) Can't moderate " + username + " in unknown channel " + channelName);
            return;
        }
        ChannelModerationRequest request = new ChannelModerationRequest(this, channel, action, username, durationMs);
        request.schedule(null, () -> {
            if (request.failed) {
                Log2.logError("(CHANNEL) Moderation " + action + " of " + username + " in " + channelName + " failed (" + request.getError() + ")");
            } else {
                // The channel's moderators follow, as addAdministrator and removeAdmin keep its admins.
                if (action == 3) {
                    channel.addModerator(username);
                } else if (action == 4) {
                    channel.removeModeratorUser(username);
                }
                requestSync(channel);
                if (action < MODERATION_MODES.length) {
                    postEvent(new ChannelUserEvent(channelName, username, MODERATION_MODES[action]));
                }
            }
        });
    }

    /** ChannelUserEvent's action for each moderation action. */
    private static final int[] MODERATION_MODES = {0, 1, 2, 5, 6, 7, 8, 3, 4, 9, 10};

    static void kickUser(SessionManager manager, String channelName, String username) {
        manager.moderate(channelName, 11, username, 0);
    }

    /**
     * Makes a user admin of the named channel (add_admin); the answer is handled on the client's
     * thread (DispatchRunnable10).
     */
    static void addAdministrator(SessionManager manager, String channelName, String username) {
        Channel2 channel = manager.contactList.findChannel(channelName);
        if (channel == null) {
            manager.moderate(channelName, 5, username, 0);
            return;
        }
        ChannelModerationRequest request = new ChannelModerationRequest(manager, channel, 5, username, 0);
        request.schedule(manager.commandQueueRunner, new DispatchRunnable10(manager, request, channel, username));
    }

    /**
     * An add_admin was answered: once it is through, the user is an admin of the channel here
     * too, the channel's users are asked again and its screens hear of it.
     */
    static void addAdministrator(SessionManager manager, ChannelModerationRequest request, Channel2 channel, String username) {
        if (request.failed) {
            Log2.logError("(CHANNEL) Can't make " + username + " admin of " + channel.getName() + " (" + request.getError() + ")");
            return;
        }
        channel.addAdmin(username);
        manager.requestSync(channel);
        manager.postEvent(new ChannelUserEvent(channel.getName(), username, MODERATION_MODES[5]));
    }

    // ArgsTask's name for removeAdmin.
    static void removeAdministrator(SessionManager manager, String channelName, String username) {
        manager.removeAdmin(channelName, username);
    }

    /**
     * Adds a user to the contact list and asks for its status (SubscribeTask2); the listener
     * hears done (DispatchTask4), or status 3 (not signed in), 2 (already a contact) or 1 (the
     * request was closed).
     */
    static void joinUserChat(SessionManager manager, ChatUser user, SupernodeListener listener) {
        if (!manager.signedIn) {
            listener.onStatus(3);
            return;
        }
        if (manager.contactList.findUser(user.getName()) != null) {
            listener.onStatus(2);
            return;
        }
        manager.contactList.addEntry(user);
        SubscribeTask2 task = new SubscribeTask2(manager, user, 0);
        task.schedule(null, new DispatchTask4(task, listener, 0));
    }

    /** A contact leaves the list on this device; the lists are shown again. */
    static void removeContact(SessionManager manager, String name, ContactList list, app.channel.ChatEntry entry) {
        if (list.removeEntry(entry)) {
            manager.requestRefresh();
        }
    }

    public static void addModerator(SessionManager manager, String channelName, String username) {
        manager.moderate(channelName, 3, username, 0);
    }

    static void removeModerator(SessionManager manager, String channelName, String username) {
        manager.moderate(channelName, 4, username, 0);
    }

    static void addTrustedUser(SessionManager manager, String channelName, String username) {
        manager.moderate(channelName, 7, username, 0);
    }

    static void removeTrustedUser(SessionManager manager, String channelName, String username) {
        manager.moderate(channelName, 8, username, 0);
    }

    // Contacts and the screens that show them.

    /**
     * Connects to the named channel or ad hoc group ("channel_connect"), with the password hash
     * given (an invite's password dialog) or its own: the server's status for it follows, so a
     * group made or joined here is online at once.
     */
    public void openChannelOrContact(String name, @Nullable String passwordHash, boolean automatic) {
        Channel2 channel = contactList.findChannelOrConversation(name);
        if (channel != null) {
            new ChannelConnectMessage(this, channel.getName(), passwordHash != null ? passwordHash : channel.getPasswordHash()).schedule(null, null);
        }
    }

    /**
     * Opens a contact already looked up in the talk screen.
     */
    public void openContact(@Nullable Contact contact, boolean automatic) {
        if (contact != null) {
            selectContact(contact, null, null, null, null);
        }
    }

    /**
     * Selects (true) or lets go of (false) the contact as the talk screen's contact.
     */
    public void activateContact(Contact contact, boolean active) {
        if (active) {
            selectContact(contact, null, null, null, null);
        } else if (contact != null && contact == selection.getContact()) {
            selectContact(null, null, null, null, null);
        }
    }

    /**
     * Drops the contact's recent messages (a conversation left, a contact removed).
     */
    public void removePending(Contact contact) {
        recents.removeItem(contact);
    }

    /**
     * The contact list changed: the screens show it again.
     */
    public void requestRefresh() {
        postEvent(new Event(EVENT_CONTACTS_CHANGED));
    }

    /** The lists are shown again (requestRefresh), as MainActivityInvokeAction asks. */
    public void refresh() {
        requestRefresh();
    }

    static void refreshContacts(SessionManager manager) {
        manager.requestRefresh();
    }

    static void notifyActivity(SessionManager manager) {
        manager.requestRefresh();
    }

    static void refreshContact(SessionManager manager, Contact contact) {
        manager.updateListing(false, contact);
    }

    /**
     * Saves the contact list and conversations once they changed (a conversation's timestamp or
     * users, a status that adds users).
     */
    public void syncLocationState() {
        contactList.save();
    }

    /**
     * Deletes a channel that the user owns (remove_channel); onDeleted runs once the server took
     * it, onFailed otherwise, both on the UI thread (the profile screen closes or tells).
     */
    public static void deleteChannel(SessionManager manager, Channel2 channel, Runnable onFailed, Runnable onDeleted) {
        RemoveChannelPacket packet = new RemoveChannelPacket(manager, channel.getName());
        packet.schedule(SeldezoBaseApplication.getInstance(), () -> {
            // hasError reports the flag that a reply without an error text sets.
            if (!packet.isStopped() && packet.hasError()) {
                onDeleted.run();
            } else {
                onFailed.run();
            }
        });
    }

    /**
     * A channel that was connected before the connection dropped is connected again.
     */
    static void restoreChannel(SessionManager manager, Channel2 channel) {
        if (channel.isConnectRequested() && !channel.isConnected()) {
            manager.connectChannel(channel.getName(), true);
        }
    }

    /**
     * A channel went offline though the user did not leave it: it is connected again.
     */
    public void onUnexpectedDisconnect(Channel2 channel) {
        Log2.logInfo("(CHANNEL) Unexpected disconnect from " + channel.getName());
        postTask(() -> restoreChannel(this, channel));
    }

    /**
     * The user became a moderator, admin or owner of the channel: its moderators are asked for.
     */
    public void onRolesGained(String channelName) {
        requestChannelModerators(channelName);
    }

    /**
     * Profiles fetched from the server (get_metadata, update_profile) go into the profile cache,
     * unless they came from it, and a channel's settings to the listed channel; the screens show
     * them.
     */
    public void updateChannels(@Nullable List<app.profile2.Peer> profiles, @Nullable List<app.profile2.Peer> ordered,
            boolean cache, @Nullable String label) {
        if (profiles != null && !cache) {
            profileCache.saveProfiles(profiles, label);
            // The signed-in user's own profile is the account's (its version goes out with the status).
            for (app.profile2.Peer profile : profiles) {
                if (profile instanceof app.profile2.UserProfile && app.util2.StringUtils.compareIgnoreCase(profile.getName(), accountId) == 0) {
                    getAccountStore().updateProfile(profile);
                }
                Channel2 channel = profile instanceof app.profile2.ChannelSettings ? contactList.findChannelOrConversation(profile.getName()) : null;
                if (channel != null) {
                    channel.updatePeer(profile);
                }
            }
        }
        // Event 67: the profiles that came in, fetched or cached (the profile screen shows its contact's).
        if (profiles != null) {
            postEvent(new Event(67, profiles));
        }
        requestRefresh();
    }

    public void updateProfiles(@Nullable List<app.profile2.Peer> profiles, @Nullable List<app.profile2.Peer> ordered,
            boolean cache, @Nullable String label) {
        updateChannels(profiles, ordered, cache, label);
    }

    /**
     * Logs a failed edit of the invitation lists, with the server's failure text.
     */
    static void handleInviteListCommand(SessionManager manager, InviteListCommand request, String name) {
        logInvitationRemoveFailure(manager, request, name);
    }

    // Presence of users and channels (StatusTask).

    /**
     * Adds a user to the contact list on this device (an accepted invitation, a contact request
     * answered by the server); subscribe asks for its status, announce shows the list again.
     */
    public ChatUser addContact(String name, boolean authorized, @Nullable String inviteCode, boolean subscribe,
            boolean announce, @Nullable ContactEvent.Source source) {
        ChatUser user = contactList.findUser(name);
        if (user == null) {
            user = new ChatUser(name);
            contactList.addEntry(user);
        }
        user.setAuthorized(authorized);
        if (subscribe) {
            new SubscribeTask2(this, user, 0).schedule(null, null);
        }
        if (announce) {
            updateListing(true, user);
        }
        return user;
    }

    /**
     * A user added through an invitation: the list shows it.
     */
    public void sendLastEventFor(String name) {
        ChatUser user = contactList.findUser(name);
        if (user != null) {
            updateListing(true, user);
        }
    }

    public void sendUserAction(ChatUser user) {
        updateListing(true, user);
    }

    /**
     * A user asks to be added (an authorization request): it joins the requests the user answers.
     */
    public void onMessageReceived(ContactRequest request) {
        if (contactRequests.findByName(request.getName()) == null) {
            contactRequests.addItem(request);
        }
        requestRefresh();
    }

    /**
     * Tells the server which outgoing channel invitations were added and which were sent (and so
     * removed from the list).
     */
    public void sendNotifications(@Nullable SortedObjectList added, @Nullable SortedObjectList removed) {
        String session = getDraft();
        InviteListCommand command = InviteListCommand.outgoingChannelInviteList(this, added, removed);
        command.schedule(null, () -> postTask(new CloseSocketTask(this, command, session, 1)));
    }

    /**
     * Invites the named users into a channel (the channel's address book screen): the invitations
     * join the outgoing list, and a user online now gets his at once, as StatusTask sends them to
     * one who comes online.
     */
    public static void requestChannelUpdates(SessionManager client, Channel2 channel, SortedObjectList names) {
        ArrayList2 removed = new ArrayList2();
        SortedObjectList added = client.contactList.addOutgoingChannelInvites(channel, names, removed);
        for (int i = 0; i < names.size(); i++) {
            ChatUser user = client.contactList.findUser((String) names.get(i));
            SortedObjectList sent = user == null || user.getStatus() == 0 || user.getStatus() == 1 ? null : client.contactList.removeOutgoing(user.getName());
            for (int j = 0; sent != null && j < sent.size(); j++) {
                InvitedChannel ch = (InvitedChannel) sent.get(j);
                new ChannelInviteRequest(client, user, ch.getChannelName(), ch.getPasswordHash()).schedule(null, null);
            }
            removed.addAllFrom(sent);
        }
        client.sendNotifications(added, removed);
    }

    /**
     * The answer to the outgoing invitations' update, on the client's thread: a failure within the
     * same session is logged.
     */
    static void onOutgoingInvitesFailed(SessionManager manager, InviteListCommand command, String session) {
        if (command.getFailure() != null && session != null && session.equals(manager.getDraft())) {
            logInvitationRemoveFailure(manager, command, "channels");
        }
    }

    /**
     * A user's status and locations changed: its screens show it.
     */
    static void onContactLocationChanged(SessionManager manager, boolean wasOnline, ChatUser user) {
        Log2.logInfo("(STATUS) " + user + (wasOnline ? " changed location" : " is online"));
        manager.updateListing(false, user);
    }

    /**
     * Commands to a contact need its public key: with the key in (resume) or the contact gone
     * (not resume) the screens show whether it can be talked to.
     */
    public void handleStoppedCommands(Contact contact, boolean resume) {
        updateListing(!resume, contact);
    }

    /**
     * The server refused the channel (a wrong password, a closed or full channel): its connect
     * ends as failed; the listing is shown again.
     */
    public boolean handleChannelError(Channel2 channel, String error, JSONObject payload, boolean fromUi,
            @Nullable Runnable onDone) {
        Log2.logError("(CHANNEL) " + channel.getName() + " refused (" + error + ")");
        channel.setConnecting(false);
        channel.setConnectFailed(true);
        if (onDone != null) {
            onDone.run();
        }
        return true;
    }

    // Sleep and wake (the app in the background).

    /** How long the app stays in the background before the client sleeps (a guess: nothing names it). */
    private static final long SLEEP_DELAY_MS = 10000L;

    /**
     * The app went to the background: the sleep timer starts. Back in front, it stops, and a
     * sleeping client wakes.
     */
    @Override
    public void onStateChanged(@NonNull app.tracker.AppVisibility mode) {
        app.core2.TimerManager timers = app.core2.TimerManager.getInstance();
        timers.isComplete(sleepTimerId);
        sleepTimerId = 0;
        if (mode == app.tracker.AppVisibility.Background) {
            sleepTimerId = timers.scheduleDelayed(SLEEP_DELAY_MS, 0L, new WrappedLongListener(this, 0), "sleep");
        } else if (asleep) {
            postTask(() -> onWakeUp(this));
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * The app has been in the background long enough: the server is told to hold back live
     * traffic ("sleep").
     */
    static void onSleepTimeout(SessionManager manager, long elapsed) {
        if (!manager.signedIn) {
            return;
        }
        manager.asleep = true;
        // The relay holds its UDP keep-alive while asleep.
        RelayServer.getInstance().onWake(true);
        SleepWakeRequest request = new SleepWakeRequest(manager, true);
        request.schedule(null, new DeferredAction(manager, request, AppState.getLazyTimers(), 1));
    }

    /**
     * The app came to the front: the server is told to send live traffic again ("wake") and the
     * relay sends its keep-alives at once.
     */
    static void onWakeUp(SessionManager manager) {
        if (!manager.asleep) {
            return;
        }
        manager.asleep = false;
        RelayServer.getInstance().onWake(false);
        SleepWakeRequest request = new SleepWakeRequest(manager, false);
        request.schedule(null, new DeferredAction(manager, request, AppState.getLazyTimers(), 1));
    }

    /**
     * A sleep or wake request finished: a failure is logged and the activity state rechecked.
     */
    static void onSleepResult(SessionManager manager, SleepWakeRequest request, @Nullable app.tracker.ActivityTracker tracker) {
        if (request.isStopped()) {
            Log2.logError("(SN) Sleep/wake request failed");
        }
        if (tracker != null) {
            tracker.updateState();
        }
    }

    // The session with the server and what the screens show of it.

    /**
     * The session is dropped and signed in again (the history storage moved, the settings
     * changed).
     */
    static void resetSession(SessionManager manager) {
        manager.disconnect();
        manager.connect(true);
    }

    /**
     * The client's first task at start (SeldezoClientHelper): the account in use that the device
     * keeps becomes the current one and signs in; with none, the sign-in screen waits for one.
     */
    static void restartSession(SessionManager manager) {
        AccountStore store = manager.getAccountStore();
        Account2 account = store != null ? store.getActiveAccount() : null;
        if (account != null && account.isLoggedIn()) {
            completeSignIn(manager, account, null, null);
        }
    }

    /**
     * Signs in again unless the session is open or a sign-in runs.
     */
    static void refreshSession(SessionManager manager) {
        if (!manager.signedIn && !manager.signingIn && manager.accountId != null) {
            manager.connect(false);
        }
    }

    /**
     * The contact list and presence are asked of the server again (subscribe).
     */
    static void scheduleSync(SessionManager manager) {
        if (manager.signedIn) {
            manager.postTask(() -> applyPendingStatus(manager, false));
        }
        manager.requestRefresh();
    }

    static void processPending(SessionManager manager) {
        manager.requestRefresh();
    }

    static void processQueuedUpdates(SessionManager manager) {
        manager.requestRefresh();
    }

    static void processQueuedEvents(SessionManager manager) {
        manager.recents.flushPending();
    }

    static void onScheduledAction(SessionManager manager) {
        applyPendingStatus(manager, false);
    }

    /**
     * The connection's state changed: the screens show it.
     */
    static void onConnStatusChanged(SessionManager manager) {
        manager.requestRefresh();
    }

    static void refreshCamera(SessionManager manager) {
        manager.requestRefresh();
    }

    static void applyChatEnabled(SessionManager manager) {
        manager.requestRefresh();
    }

    /**
     * The alert level of the selected channel changed: its screens show it.
     */
    static void applyAlertLevel(SessionManager manager, int level) {
        Contact contact = manager.selection.getContact();
        if (contact instanceof Channel2) {
            ((Channel2) contact).setAlertLevel(level);
            manager.updateListing(false, contact);
        }
    }

    /**
     * The alert level of the named channel is not known yet: it is asked of the server.
     */
    static void onNameUpdate(SessionManager manager, String channelName) {
        Channel2 channel = manager.contactList.findChannel(channelName);
        if (channel == null) {
            return;
        }
        ChannelAlertRequest request = new ChannelAlertRequest(manager, channel);
        request.schedule(null, () -> {
            if (request.isSuccess()) {
                channel.setAlertLevel(request.getLevel());
                manager.updateListing(false, channel);
            }
        });
    }

    /**
     * Checks whether a username is free for a new account (check_user): the sign-up screen hears
     * event 19 (free) or 20 (taken), or error 6 (can't check) when no server answered.
     */
    static void onNameEvent(SessionManager manager, String username) {
        UserCheckTask task = new UserCheckTask(manager, username);
        task.schedule(null, () -> manager.postEvent(!task.isAnswered() ? new events.ErrorEvent(6, null)
                : new Event(task.getError() == null ? 19 : 20)));
    }

    /**
     * Where a request goes while no session runs (the relay is stopped, as on the welcome screen):
     * the config's first supernode, on a connection of its own; null while the relay takes it.
     */
    @Nullable
    ProxyEndpoint getDirectServer() {
        ProxyEndpoint[] nodes = AppGlobals.getActiveConfig().getFallbacks();
        return RelayServer.getInstance().isRunning() || nodes == null || nodes.length == 0 ? null : new ProxyEndpoint(nodes[0]);
    }

    static void handleStringPair(SessionManager manager, String first, String second) {
        manager.openChannelOrContact(first, second, false);
    }

    /**
     * A button acts on a contact: it becomes the talk screen's contact.
     */
    static void handleContactAction(SessionManager manager, String name, Contact contact, app.buttons.ButtonOrigin origin) {
        manager.selectContact(contact, null, null, null, null);
    }

    /**
     * Deletes the signed-in account on the server (delete_account with the typed password, as
     * change_password sends it); once it is gone the device forgets it and signs out. onError gets
     * 2 when the server refuses the password and -1 for any other failure (main thread).
     */
    static void handleCallbacks(SessionManager manager, String password, kotlin.jvm.functions.Function0<?> onDone,
            kotlin.jvm.functions.Function1<Integer, ?> onError) {
        ChannelRequest request = new ChannelRequest(manager) {
            @Override
            protected byte[] buildPayload() {
                return app.util2.StringUtils.toUtf8Bytes("{\"command\":\"delete_account\",\"password\":" + JSONObject.quote(password) + "}");
            }
        };
        request.post(() -> SeldezoBaseApplication.getInstance().post(() -> {
            if (request.isServerRefused()) {
                removeAccount(manager, manager.currentUser, onDone);
            } else {
                Log2.logError("(SN) Can't delete account " + manager.getAccountId() + ": " + request.getErrorText());
                onError.invoke("invalid password".equals(request.getErrorText()) ? 2 : -1);
            }
        }));
    }

    /**
     * Creates an account on the server (create_account, CreateAccountTask): onCreated gets the new
     * account as the sign-in screen makes a typed one, onError the refusal's code (0: no server
     * answered), on the request's thread.
     */
    public void createAccount(String username, String password, String email, String phone,
            kotlin.jvm.functions.Function1<? super Account2, ?> onCreated,
            kotlin.jvm.functions.Function2<? super Integer, ? super String, ?> onError) {
        CreateAccountTask task = new CreateAccountTask(this, username, password, email, phone);
        task.schedule(null, () -> {
            if (task.isCreated()) {
                onCreated.invoke(new app.account.Account2(username, app.util2.StringUtils.encodeString(password), null,
                        AppGlobals.getCustomizations().getDefaultConfig()));
            } else {
                onError.invoke(task.getErrorCode(), null);
            }
        });
    }

    /**
     * Forgets a stored account; the callback runs once it is gone.
     */
    static void handleAccountTask(SessionManager manager, Account2 account, @Nullable kotlin.jvm.functions.Function0<?> onDone) {
        removeAccount(manager, account, onDone);
    }

    static void removeAccount(SessionManager manager, Account2 account, @Nullable kotlin.jvm.functions.Function0<?> onDone) {
        AccountStore store = manager.getAccountStore();
        if (store != null) {
            store.removeAccount(account);
            // Event 66: the stored accounts changed (account lists reload).
            manager.postEvent(new Event(66));
        }
        // The accounts list hands in its own copy of the account.
        if (account.isRelatedTo(manager.currentUser)) {
            manager.signOut();
        }
        if (onDone != null) {
            onDone.invoke();
        }
    }

    /**
     * The contact an inbound command is about: the conversation or channel it names ("name",
     * "channel"), else its sender; found tells whether there is one.
     */
    @Nullable
    public app.channel.ChatEntry resolveSender(boolean fromUi, PacketParser parser, JSONObject json, String command,
            app.util2.BooleanHolder found) {
        Contact contact = contactList.findChannelOrConversation(json.optString("name", null));
        if (contact == null) {
            contact = findConversation(parser, json);
        }
        if (!(contact instanceof app.channel.ChatEntry)) {
            Log2.logError("(SN) " + command + " for an unknown contact");
            found.setFlag(false);
            return null;
        }
        found.setFlag(true);
        return (app.channel.ChatEntry) contact;
    }

    /**
     * The first packet of a received voice message is in: the UI shows the message arriving.
     */
    public void onSendResult(IncomingMessage message) {
        postEvent(new Event(EVENT_MESSAGE_RECEIVED, message));
    }

    /**
     * A voice message could not be delivered (connect refused): the sender is asked for its
     * status again, and the UI hears the failure with the server's error text.
     */
    public void sendCustomPayload(Contact recipient, String error, @Nullable JSONObject reply, boolean allowAlternate,
            String command) {
        Log2.logError("(MESSAGE) " + command + " to " + recipient + " failed" + (error.isEmpty() ? "" : " (" + error + ")"));
        if (recipient != null && recipient.getType() == 0) {
            refreshUser(recipient.getName());
        }
        updateListing(false, recipient);
    }

    /**
     * The device id the server knows this installation by: made once and kept in the settings
     * ("did").
     */
    public synchronized String getDeviceId() {
        ConfigAccess settings = AppState.getConfig();
        String id = settings.getString("did");
        if (id == null || id.isEmpty()) {
            id = java.util.UUID.randomUUID().toString();
            settings.putString("did", id);
        }
        return id;
    }

    /**
     * A user's details changed on the server: its status is asked again.
     */
    static void deliverUpdate(SessionManager manager, String name) {
        manager.refreshUser(name);
    }

    static void resetUser(SessionManager manager, String name) {
        manager.refreshUser(name);
    }

    /**
     * The account's verified e-mail and phone came in: the analytics sink gets them while the
     * same session is open.
     */
    static void trackVerifiedProperties(SessionManager manager, analytics.VerifiedProperties properties,
            app.analytics.core.AnalyticsSink sink) {
        if (properties.getSession().equals(manager.getDraft())) {
            sink.onResult(properties.getProperties());
        }
    }

    // What the screens ask of the session.

    /**
     * The session is down while the screen needs it: the screens show the sign-in failure.
     */
    public void showErrorAlert() {
        postEvent(new Event(EVENT_SIGN_IN_FAILED));
    }

    /**
     * A hardware talk button failed (its key could not be handled): the user hears the error
     * alert.
     */
    public void onKeyError() {
        // The alert player's isEnabled plays the error alert (audioError, fileError).
        player.isEnabled();
    }

    /**
     * The widget shows signing in, disconnecting and reconnecting as busy while an account is
     * chosen.
     */
    public boolean isBusyStateEnabled() {
        return isLoggedIn();
    }

    public boolean isDisconnecting() {
        return disconnecting;
    }

    /**
     * No session is open or being opened, so a new sign-in replaces nothing.
     */
    public boolean isIdle() {
        return !signedIn && !signingIn;
    }

    /**
     * A voice message is being sent or played.
     */
    public boolean isBusy() {
        return !messageManager.isIdle();
    }

    /**
     * The user went offline (status menu): the session is signed out; start() signs in again.
     */
    public void stop() {
        disconnect();
    }

    /**
     * The password of the channel the user last joined (the password dialog offers it again).
     */
    @Nullable
    public String getLastChannelPassword() {
        return lastChannelPassword;
    }

    /**
     * The server connection, or null before the first sign-in.
     */
    @Nullable
    public SupernodeClient getConnection() {
        return supernodeClient;
    }

    /**
     * A channel's settings may forbid texts, images, locations or alerts; users take them all.
     */
    public boolean canSendTextTo(Contact contact) {
        return !(contact instanceof Channel2) || ((Channel2) contact).isAllowTextMessages();
    }

    /**
     * An image for the contact is sent once signed in: onReady runs on the runner then, and
     * onSignInRequired otherwise.
     */
    public void requestImageSend(Contact contact, Scheduler runner, Runnable onReady, Runnable onSignInRequired) {
        runner.post(isSignedIn() && canSendImageTo(contact) ? onReady : onSignInRequired);
    }

    public void sendImage(Contact contact, Scheduler runner, Runnable onReady, Runnable onSignInRequired) {
        requestImageSend(contact, runner, onReady, onSignInRequired);
    }

    /**
     * A location for the contact is sent once signed in: onReady runs on the runner then, and
     * onSignInRequired otherwise. Mesh and other contacts are checked alike.
     */
    public void checkMeshLocation(Contact contact, Scheduler runner, Runnable onReady, Runnable onSignInRequired) {
        runner.post(isSignedIn() && canSendLocationTo(contact) ? onReady : onSignInRequired);
    }

    public void checkOfflineLocation(Contact contact, Scheduler runner, Runnable onReady, Runnable onSignInRequired) {
        checkMeshLocation(contact, runner, onReady, onSignInRequired);
    }

    public boolean canSendImageTo(Contact contact) {
        return !(contact instanceof Channel2) || ((Channel2) contact).isAllowImages();
    }

    public boolean canSendLocationTo(Contact contact) {
        return !(contact instanceof Channel2) || ((Channel2) contact).isAllowLocations();
    }

    public boolean canSendAlertTo(Contact contact) {
        return !(contact instanceof Channel2) || ((Channel2) contact).isAllowAlerts();
    }

    /**
     * A managed account's channels are set by its administrators, not by the user.
     */
    public boolean isRestricted() {
        return isManaged();
    }

    /**
     * The counts of the users', channels' and invitations' tabs.
     */
    public app.valvato.PlugInHandler getPlugInHandler() {
        return plugInHandler;
    }

    /**
     * The page of new contact requests was seen: they no longer count as new.
     */
    public void markUsersSeen() {
        contactRequests.resetPending();
    }

    public void markChannelsSeen() {
        contactRequests.resetPending();
    }

    public void markInvitesSeen() {
        contactList.markInvitesSeen();
    }

    /**
     * The last sign-in error, which the sign-in screen copies before it clears it.
     */
    public PendingTarget getEventQueue() {
        return signInError;
    }

    public void clearQueue() {
        signInError.clear();
    }

    public void log(String text) {
        Log2.logInfo("(SN) " + text + (signInError.hasId() ? " (" + signInError.getId() + ", " + signInError.getLabel() + ")" : ""));
    }

    /**
     * Signs in with the account as the sign-in screen filled it in.
     */
    public void refreshAccount(Account2 account, SignInContext context, @Nullable LoginMode mode) {
        completeSignIn(this, account, mode, context);
    }

    // Contact requests and channel invitations (the requests list).

    /**
     * Accepts a user's contact request: the user is added, authorized.
     */
    public void showPrompt(String name, boolean authorized, @Nullable ContactEvent.Source source) {
        addContact(name, authorized, source);
    }

    /**
     * Declines a user's contact request (decline_contact).
     */
    public void declineContactRequest(String name) {
        new DeclineContactRequest(this, name).schedule(null, null);
    }

    public void handleNotice(String name) {
        declineContactRequest(name);
    }

    /**
     * Blocks the user who asked to be added (block_contact).
     */
    public void blockContactRequest(String name) {
        List<String> names = new ArrayList<>();
        names.add(name);
        new BlockContactRequest(this, names).schedule(null, null);
    }

    public void showBanner(String name) {
        blockContactRequest(name);
    }

    /**
     * Accepts a channel invitation: the channel is added with the password it came with.
     */
    public void sendInvitation(String channelName, @Nullable String passwordHash, boolean automatic) {
        contactList.removeIncomingChannelInvite(channelName);
        addChannel(channelName, passwordHash, automatic, null);
    }

    /**
     * Declines a channel invitation: it leaves the list here and on the server.
     */
    public void declineChannelInvite(String channelName) {
        app.channel.InvitedChannel invite = contactList.removeIncomingChannelInvite(channelName);
        if (invite != null) {
            InviteListCommand command = InviteListCommand.inviteList(this, null, new ArrayList2(invite));
            command.schedule(null, () -> {
                if (command.getFailure() != null) {
                    new ServiceTask(this, command, channelName, 1).run();
                }
            });
        }
    }

    public void sendPendingMessage(String channelName) {
        declineChannelInvite(channelName);
    }

    /**
     * The request was answered: it leaves the requests list.
     */
    public void rejectEvent(app.request.SortableRequest request) {
        contactRequests.removeItem(request);
        requestRefresh();
    }

    /**
     * Muting needs the muted list, which comes with the contact list.
     */
    public boolean isMuteDisabled() {
        return !contactList.isInitialized();
    }

    /**
     * The config turns muting of contacts off, and with it the muted icon of the rows.
     */
    public boolean isMuteIndicatorDisabled() {
        return AppState.getConfig().disableContactMuteEntry().getValue();
    }

    /**
     * No setting of the app hides the channel role icons of the rows.
     */
    public boolean hideChannelRoleIcons() {
        return false;
    }

    // Alerts.

    /**
     * A StatusListener hears how an alert went: the recipient count once sent, else the failure.
     */
    @Nullable
    private static ChatCallbacksInterface alertCallbacks(@Nullable StatusListener listener) {
        return listener == null ? null : new ChatCallbacksInterface() {
            @Override
            public void onSent(int recipients) {
                listener.onModeChanged(recipients);
            }

            @Override
            public void onFailure(boolean retry) {
                listener.onEnabledChanged(retry);
            }
        };
    }

    /**
     * Sends an alert to a channel (mode 1 channel, 3 dispatch or ad hoc) through the messaging
     * context.
     */
    public void requestContactInfo(Channel2 channel, String text, int mode, @Nullable StatusListener listener) {
        MessagingContext context = AppState.getContactsStore();
        if (context == null) {
            if (listener != null) {
                listener.onEnabledChanged(false);
            }
            return;
        }
        runInBackground(() -> new app.messaging.MessageSender(context).sendChannelMessage(channel, text, mode, null,
                alertCallbacks(listener), app.buttons.ButtonOrigin.Screen));
    }

    /**
     * Sends a text message to a channel through the messaging context; without one the callback
     * hears of the failure.
     */
    public void sendChannelText(Channel2 channel, String text, @Nullable TaskCallback callback) {
        MessagingContext context = AppState.getContactsStore();
        if (context == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        runInBackground(() -> new app.messaging.TextMessageSender(context).sendToContact(channel, text, callback));
    }

    /**
     * Sends a text message to a user, as sendChannelText does for a channel.
     */
    public void sendUserText(ChatUser user, String text, @Nullable TaskCallback callback) {
        MessagingContext context = AppState.getContactsStore();
        if (context == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        runInBackground(() -> new app.messaging.TextMessageSender(context).sendToUser(user, text, callback));
    }

    /**
     * Sends an alert to a user; notify writes it to the history.
     */
    public void requestInfo(ChatUser user, String text, @Nullable StatusListener listener, boolean notify) {
        if (AppState.getContactsStore() == null && listener != null) {
            listener.onEnabledChanged(false);
            return;
        }
        sendAlert(user, text, alertCallbacks(listener), notify);
    }

    /**
     * Ad hoc conversations need protocol version 2.
     */
    public boolean isContactSyncEnabled() {
        return Sessions.getProtocolVersion() > 1;
    }

    /**
     * Logs a contact search and how many it found.
     */
    public static void reportSearch(SessionManager manager, String query, int count) {
        Log2.logInfo("(SEARCH) \"" + query + "\" found " + count);
    }

    /**
     * Logs an address-book invitation and how many contacts it went to, as reportSearch does for
     * a search.
     */
    public static void reportAddressBookCount(SessionManager manager, String source, int count) {
        Log2.logInfo("(INVITE) \"" + source + "\" sent to " + count);
    }

    /**
     * The profile pictures of contacts, loaded in the background.
     */
    public app.profile2.PictureCache getRequestSender() {
        return pictures;
    }

    /**
     * Profile pictures as thumbnails (getRequestSender) and in full size.
     */
    public app.profile2.PictureCache getSmallImageCache() {
        return pictures;
    }

    public app.profile2.PictureCache getLargeImageCache() {
        return largePictures;
    }

    public boolean isPictureLoadEnabled() {
        return pictures.isRunning();
    }

    // A channel's settings (edit_buddy_list).

    /**
     * Changes one setting of a channel the user manages: here at once, then on the server; the
     * channel's screens show it. A refused change is set back.
     */
    private void editChannel(String channelName, java.util.function.Consumer<Channel2> apply,
            java.util.function.Consumer<Channel2> revert, java.util.function.Function<Channel2, EditBuddyListTask> build) {
        Channel2 channel = contactList.findChannel(channelName);
        if (channel == null) {
            return;
        }
        apply.accept(channel);
        updateListing(false, channel);
        EditBuddyListTask task = build.apply(channel);
        task.schedule(null, () -> {
            if (task.isStopped()) {
                Log2.logError("(CHANNEL) Failed to change the settings of " + channelName);
                revert.accept(channel);
                updateListing(false, channel);
            }
        });
    }

    public static void setIgnoreUntrusted(SessionManager manager, String channelName, boolean ignore) {
        manager.editChannel(channelName, c -> c.setIgnoreUntrusted(ignore), c -> c.setIgnoreUntrusted(!ignore),
                c -> EditBuddyListTask.forIgnoreUntrusted(manager, c, ignore));
    }

    public static void changeImagesFlag(SessionManager manager, String channelName, boolean allow) {
        manager.editChannel(channelName, c -> c.setAllowImages(allow), c -> c.setAllowImages(!allow),
                c -> EditBuddyListTask.forImages(manager, c, allow));
    }

    public static void setTextsFlag(SessionManager manager, String channelName, boolean allow) {
        manager.editChannel(channelName, c -> c.setAllowTextMessages(allow), c -> c.setAllowTextMessages(!allow),
                c -> EditBuddyListTask.forTextMessages(manager, c, allow));
    }

    /**
     * Renames a user (type 0: the full name the user is shown with) or a channel (type 1) on the
     * server (edit_buddy_list); the new name shows at once, as an ad hoc group's rename shows it,
     * and a refused rename brings the previous one back.
     */
    public static void applyEntryUpdate(SessionManager manager, int type, String name, @Nullable String fullName) {
        EditBuddyListTask task;
        app.channel.ChatEntry contact;
        if (type == 0) {
            ChatUser user = manager.contactList.findUser(name);
            if (user == null) {
                return;
            }
            contact = user;
            task = EditBuddyListTask.forUserFullName(manager, user, fullName);
        } else {
            Channel2 channel = manager.contactList.findChannel(name);
            if (channel == null) {
                return;
            }
            contact = channel;
            task = EditBuddyListTask.forFullName(manager, channel, fullName);
        }
        contact.beginRenameAction(fullName);
        manager.updateListing(true, contact);
        task.schedule(null, () -> {
            if (task.isStopped()) {
                Log2.logError("(CONTACT) Failed to rename " + name);
            }
            contact.completeBusy(!task.isStopped());
            manager.updateListing(true, contact);
        });
    }

    // History and images.

    /**
     * The account keeps a history: its retention is not 0, which deletes each message at once (the
     * history screen's "turned off", whose link opens the history settings).
     */
    public boolean isHistoryEnabled() {
        AccountStore accounts = getUserState();
        return accounts == null || accounts.getRetentionSetting().getValue() != 0;
    }

    /**
     * A history is kept on this device.
     */
    public boolean isHistoryAllowed() {
        return messageView != null;
    }

    public ConfigAccess getSettings() {
        return config;
    }

    /**
     * Not signed into the server: what needs it (reports, votes) is not offered.
     */
    public boolean isOfflineMode() {
        return !signedIn;
    }

    /**
     * Votes on a channel's image (1 up, -1 down, 0 takes the vote back).
     */
    public void voteImage(Channel2 channel, app.history3.Message2 media, int vote) {
        VoteRequest request = new VoteRequest(this, channel, media.getServerId(), vote);
        request.schedule(null, () -> {
            if (!request.isSent()) {
                Log2.logError("(IMAGE) Vote in " + channel.getName() + " failed");
            } else {
                // Taken: the image keeps the vote (its rating, which the vote buttons tint and
                // toggle by) and the channel the votes the server says are left.
                HistoryQueue log = messageView;
                if (media instanceof app.history2.RemoteMedia) {
                    ((app.history2.RemoteMedia) media).setQuality(vote);
                    if (log != null) {
                        log.updateMessage(media, false);
                    }
                }
                channel.setVotes(request.getVotes());
            }
            updateListing(false, channel);
        });
    }

    /**
     * An admin approves or declines a channel's image; the listener hears whether the server took
     * it. An image that is not a channel's fails at once.
     */
    public void approveImage(app.history2.RemoteMedia media, boolean approved, ImageReviewTask.ImageReviewListener listener) {
        Contact contact = media.findContact(contactList);
        if (!(contact instanceof Channel2)) {
            listener.onDeclineResult(media.getId(), approved);
            return;
        }
        ImageReviewTask request = new ImageReviewTask(this, (Channel2) contact, media.getServerId(), approved);
        request.schedule(null, () -> {
            if (request.isSent()) {
                listener.onApproveResult(media.getId(), approved);
            } else {
                listener.onDeclineResult(media.getId(), approved);
            }
        });
    }

    /**
     * A session with the server is open or being opened.
     */
    public boolean hasSession() {
        return signedIn || signingIn;
    }

    /**
     * The account the sign-up screen created signs in, as a typed one does (its onCreated leads
     * here).
     */
    public void removeAccount(Account2 account) {
        refreshAccount(account, new SignInContext(app.signin.SignInMethod.MANUAL), null);
    }

    /**
     * Forgets a stored account (the accounts list's Remove); the callback runs once it is gone.
     */
    public void removeAccount(Account2 account, @Nullable kotlin.jvm.functions.Function0<?> onDone) {
        removeAccount(this, account, onDone);
    }

    // Recents, history rows and images.

    /**
     * The history of this device can be shown (its store is open).
     */
    public boolean isHistoryAvailable() {
        return isHistoryAllowed();
    }

    /**
     * The channel invitations the user got (the contact list keeps them).
     */
    public ContactList getChannelInvites() {
        return contactList;
    }

    public boolean isMuteLocked() {
        return isMuteDisabled();
    }

    /**
     * The user removed the contact from the recents.
     */
    public void deleteRecent(Contact contact) {
        removePending(contact);
        requestRefresh();
    }

    /**
     * Votes go to the server, so they are not offered while signed out.
     */
    /**
     * What the account's policy allows (history deletion).
     */
    public ConfigAccess getPolicy() {
        return config;
    }

    public boolean isVotingDisabled() {
        return isOfflineMode();
    }

    /**
     * A text row was shown: the contact's messages count as read.
     */
    public void markTextSeen(Contact contact, app.history2.SavedTrack track) {
        markRead(contact);
    }

    /**
     * A history item of the contact changed (a location picked for it): its screens show it.
     */
    public void updateContactState(app.channel.ChatEntry contact, BaseItem item) {
        updateListing(false, contact);
    }

    /**
     * Sends a picture (camera or library) to the contact through the messaging context: the
     * thumbnail first, then the image.
     */
    public void sendRecording(Contact contact, byte[] thumbnail, byte[] image, String source, long time,
            @Nullable String itemId, @Nullable ChannelUser user) {
        MessagingContext context = AppState.getContactsStore();
        if (context == null) {
            Log2.logError("(IMAGE) Can't send an image without the messaging context");
            return;
        }
        new app.messaging.ImageMessageSender(context).queueImageSend(contact, thumbnail, image, source, time, itemId, user);
    }

    /**
     * A user the talk screen may message while it is offline gets the floating talk button.
     */
    public boolean canDeliverOffline(Contact contact) {
        return isTalkAllowed(contact);
    }

    /**
     * Writes the session's state to the log (a crash report reads it).
     */
    public void logConfigChunks() {
        Log2.logInfo("(SN) Account " + accountId + ", signed in " + signedIn + ", signing in " + signingIn
                + ", reconnecting " + reconnecting + ", status " + status + ", last error " + lastError);
    }

    // The talk screen's checks.

    /**
     * No microphone: the message being sent ends.
     */
    public void pauseAudio() {
        messageManager.endMessageAsync();
    }

    /**
     * While the app is paused (in the background) messages shown are not marked read.
     */
    public boolean isReadSuppressed() {
        return paused;
    }

    /**
     * Channels can be connected only while signed in.
     */
    public boolean isConnectingDisabled() {
        return !signedIn;
    }

    public boolean isConnectAllowed() {
        return !isConnectingDisabled();
    }

    /**
     * The network quality dialog opens: the quality monitor measures again.
     */
    public void refreshNetworkQuality() {
        qualityMonitor.resume();
    }

    public boolean isSigningOut() {
        return disconnecting;
    }

    /**
     * The contact list is not shown (listing suspended), so users are not updated from it.
     */
    public boolean isLimited() {
        return listingSuspended;
    }

    // Alerts from the talk screen.

    /**
     * Sends an alert to a user (a user whose app takes no texts gets the text as an alert).
     */
    public void sendAlert(ChatUser user, String text, @Nullable ChatCallbacksInterface callback, boolean notify) {
        MessagingContext context = AppState.getContactsStore();
        if (context == null) {
            if (callback != null) {
                callback.onFailure(false);
            }
            return;
        }
        runInBackground(() -> new app.messaging.MessageSender(context).sendAlert(user, text, callback, notify,
                app.buttons.ButtonOrigin.Screen));
    }

    /**
     * A message of the contact was read here: its sender is told (a viewed receipt).
     */
    public void markItemRead(Contact contact, @Nullable Object item) {
        if (item instanceof RateState) {
            sendReceipt(contact, (RateState) item, 2, null, null, false);
        }
    }

    /**
     * An image of the contact was seen here: its sender is told (a viewed receipt for the image).
     */
    public void sendImageRead(app.channel.ChatEntry contact, app.history2.RemoteMedia media) {
        queueReceipt(contact, media, 8, 2, media.getId(), media.getTimeSentMs(), null, false);
    }

    /**
     * Large images are sent while the device is on Wi-Fi (or a wired network).
     */
    public boolean allowsLargeImages() {
        return app.core2.NetworkState.getInstance().isWifi();
    }

    /**
     * The quality the camera screens size photos by: 0 small, 1 large (allowsLargeImages).
     */
    public int getImageQuality() {
        return allowsLargeImages() ? 1 : 0;
    }

    public int getPhotoQuality() {
        return getImageQuality();
    }

    public boolean isHistoryLoaded() {
        return isHistoryAllowed();
    }

    /**
     * The alerts the user is notified of; car mode dismisses them when it switches contact.
     */
    public app.notification.NotificationCenter getNotifications() {
        return getNotificationCenter();
    }

    /**
     * The alerts and requests the user is notified of (the push handler SeldezoClientHelper set).
     */
    public app.notification.NotificationCenter getNotificationCenter() {
        return (app.notification.NotificationCenter) AppState.getPushHandler();
    }

    /**
     * The system's notifications of the app.
     */
    public android.app.NotificationManager getNotifier() {
        return (android.app.NotificationManager) AppGlobals.getAppContext()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /**
     * The phone number is verified (or no longer being verified): the request to verify it is
     * no longer pending.
     */
    public void clearPhoneVerifyRequest() {
        phoneVerifyRequested = false;
    }

    public void removeNotification(@Nullable app.request.SortableRequest request) {
        if (request != null) {
            rejectEvent(request);
        }
    }

    /**
     * Drops the contact from the list on this device (a channel that was deleted).
     */
    public void forgetContact(@Nullable Contact contact) {
        if (contact != null && contactList.removeEntry(contact)) {
            requestRefresh();
        }
    }

    /**
     * The names of the channels in the contact list.
     */
    public List<String> getChannels() {
        List<String> names = new ArrayList<>();
        for (app.channel.ChatEntry entry : contactList.getEntries()) {
            if (entry instanceof Channel2) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /**
     * Removes a contact (a reported user) from the list, on the server (remove_contact) and here.
     */
    public void removeItem(@Nullable Contact contact) {
        if (contact == null) {
            return;
        }
        new RemoveContactRequest(this, contact.getName(), contact.getType() == 1).schedule(null, null);
        forgetContact(contact);
    }

    public boolean isChannelLocked() {
        return isRestricted();
    }

    /**
     * The user name the chosen account is stored under.
     */
    @Nullable
    public String getStoredUserName() {
        Account2 account = currentUser;
        return account != null ? account.getUsername() : null;
    }

    /**
     * The users' and channels' profiles as last fetched (looked up by name, category and type).
     */
    public ProfileCache getUsersModel() {
        return profileCache;
    }

    /**
     * The channel's administrators and moderators are asked of the server.
     */
    public void sendTyping(String channelName) {
        requestChannelModerators(channelName);
    }

    /**
     * The user cancelled the sign-in from its progress dialog.
     */
    public void performAction() {
        cancelSignIn("cancelled by the user");
    }

    // What the state broadcast and the history screens read.

    /**
     * Another app (the master app named in the settings) controls this one: its screens are locked.
     */
    public boolean isMasterAppSet() {
        String master = config.getString("masterApp");
        return master != null && !master.isEmpty();
    }

    public boolean hasMasterApp() {
        return isMasterAppSet();
    }

    /**
     * The master app's name and package, as the settings name them (the about screen shows them).
     */
    public String getMasterAppName() {
        return config.getString("masterApp");
    }

    public String getMasterAppPackage() {
        return config.getString("masterPackage");
    }

    /**
     * Messaging is limited while the contact list is not shown.
     */
    public boolean isMessagingLimited() {
        return listingSuspended;
    }

    /**
     * The account keeps a history (the history screen loads it).
     */
    public boolean hasPendingUpdates() {
        return isHistoryEnabled();
    }

    /**
     * Runs the block on the client's thread while the account is still the current one.
     */
    public void runOnUser(@Nullable Account2 account, kotlin.jvm.functions.Function0<kotlin.Unit> block) {
        postTask(() -> {
            if (account == currentUser) {
                block.invoke();
            }
        });
    }

    // The profile screen's actions.

    public void setUserMuted(String name, Channel2 channel, boolean mute) {
        setSenderMuted(name, channel, mute);
    }

    public void addUserContact(String name, boolean authorized, @Nullable ContactEvent.Source source) {
        addContact(name, authorized, source);
    }

    /**
     * Adds the users matched to the address book contacts (their timed names) as contacts, as an
     * invitation screen asks instead of inviting them.
     */
    public void requestImportTimedNames(SortedObjectList contacts) {
        SortedObjectList names = app.contacts.Contact.collectNames(contacts);
        if (names != null) {
            for (Object name : names) {
                addUserContact((String) name, true, ContactEvent.Source.ADDRESS_BOOK);
            }
        }
    }

    /**
     * Adds a channel by name (with its password, which may be empty); displayName is the name the
     * screen showed it under.
     */
    public void addChannelContact(String name, String password, @Nullable String displayName, @Nullable ContactEvent.Source source) {
        addChannel(name, password, false, source);
    }

    public void acceptChannelInvite(String name, @Nullable String passwordHash, @Nullable String displayName) {
        sendInvitation(name, passwordHash, false);
    }

    public void requestChannelInfo(Channel2 channel) {
        requestChannelDetails(channel);
    }

    public boolean hasAccount() {
        return isLoggedIn();
    }

    /**
     * On a config change the account list closes when the device turns into a shared one, whose
     * accounts come with the shifts.
     */
    public boolean shouldCloseAccounts() {
        return AppState.getConfig().sharedDeviceAccountsEntry().getValue();
    }

    public void removeTrusted(String channelName, String username) {
        moderate(channelName, 8, username, 0);
    }

    public void removeModerator(String channelName, String username) {
        moderate(channelName, 4, username, 0);
    }

    /**
     * Takes a user's admin role in the named channel away (remove_admin); the answer is handled on
     * the client's thread (TaskRunnable2).
     */
    public void removeAdmin(String channelName, String username) {
        Channel2 channel = contactList.findChannel(channelName);
        if (channel == null) {
            moderate(channelName, 6, username, 0);
            return;
        }
        ChannelModerationRequest request = new ChannelModerationRequest(this, channel, 6, username, 0);
        request.schedule(commandQueueRunner, new TaskRunnable2(this, request, channel, username));
    }

    /**
     * A remove_admin was answered: once it is through, the user is no admin of the channel here
     * either, the channel's users are asked again and its screens hear of it.
     */
    static void removeAdmin(SessionManager manager, ChannelModerationRequest request, Channel2 channel, String username) {
        if (request.failed) {
            Log2.logError("(CHANNEL) Can't remove admin " + username + " of " + channel.getName() + " (" + request.getError() + ")");
            return;
        }
        channel.removeAdminUser(username);
        manager.requestSync(channel);
        manager.postEvent(new ChannelUserEvent(channel.getName(), username, MODERATION_MODES[6]));
    }

    public void removeGag(String channelName, String username) {
        moderate(channelName, 10, username, 0);
    }

    // Channel moderation from the channel screens.

    public void blockUser(String channelName, String username, long durationMs) {
        moderate(channelName, 1, username, durationMs);
    }

    public void setMuteUntil(String channelName, String username, long durationMs) {
        moderate(channelName, 1, username, durationMs);
    }

    /**
     * Blocks the channel (a report asked for it): it goes on the blocked channels list here and
     * on the server; a failed update takes it off again.
     */
    public static void blockChannel(SessionManager manager, String channelName) {
        ArrayList2 trimmed = new ArrayList2();
        app.channel.Channel entry = manager.contactList.blockChannel(channelName, trimmed);
        if (entry == null) {
            return;
        }
        InviteListCommand command = InviteListCommand.blockedChannelsFiltered(manager, entry, trimmed);
        command.schedule(null, () -> manager.contactList.completeChannelBlock(channelName,
                command.getFailure() == null, null, trimmed));
    }

    public static void unblockUser(SessionManager manager, String channelName, String username) {
        manager.moderate(channelName, 2, username, 0);
    }

    /**
     * Takes a blocked user off the ignore list (part_unsubscribe), here and on the server; the
     * answer reaches the blocked users screen as event 96.
     */
    public static void unblockContact(SessionManager manager, String username) {
        List<String> names = new ArrayList<>();
        names.add(username);
        List<String> removed = manager.contactList.unignore(names);
        if (removed == null) {
            return;
        }
        PartUnsubscribeCommand command = new PartUnsubscribeCommand(manager, removed);
        command.schedule(null, () -> {
            manager.contactList.completeUnignore(removed, !command.isStopped(), new ArrayList2());
            new UnblockLogRunnable(command, removed, 1).run();
            manager.postEvent(new Event(96));
        });
    }

    // The blocked contacts screen's name for unblockContact.
    public static void unblockUser(SessionManager manager, String username) {
        unblockContact(manager, username);
    }

    public static void gagUser(SessionManager manager, String channelName, String username, long durationMs) {
        manager.moderate(channelName, 9, username, durationMs);
    }

    // The channel admin list's name for removeGag.
    public void sendReaction(String channelName, String username) {
        removeGag(channelName, username);
    }

    // The channel admin list's name for removeModerator.
    public void updateTopic(String channelName, String username) {
        removeModerator(channelName, username);
    }

    // The channel admin list's name for removeAdmin.
    public void setStatus(String channelName, String username) {
        removeAdmin(channelName, username);
    }

    // The channel admin list's name for removeTrusted.
    public void renameChannel(String channelName, String username) {
        removeTrusted(channelName, username);
    }

    // Inbound packets from RelayServer.

    /**
     * Inbound JSON commands: presence ("status", with "username" for a user or "name" and
     * "users_online" for a channel) goes to StatusTask on the client thread; emergency starts and
     * ends on a channel to the EmergencyManager; dispatch call events to the dispatch plug-in; text,
     * voice, location, alert and image messages are answered, parsed by CommandMessageParser and handed
     * to the plug-ins and the UI (text through IncomingTextHandler), unless a restriction takes the
     * command first; receipts of the user's texts mark them delivered. A command encrypted for this
     * user arrives without json and is decrypted here.
     */
    @Override
    public void onMessage(boolean requestMessage, Connection connection, PacketParser packet, JSONObject received) {
        // The relay's parser goes on to the next packet; the handlers, on the client thread, keep this one.
        PacketParser parser = packet != null ? packet.copy() : null;
        JSONObject json = received != null ? received : decryptCommand(parser);
        if (json == null) {
            return;
        }
        String command = json.optString("command");
        switch (command) {
            case "status":
                postTask(StatusTask.obtain(this, json));
                return;
            case "conversation_update":
                postTask(() -> adhocHandler.handleUpdate(false, parser, json));
                return;
            case "end_message":
                postTask(() -> messageManager.onVoiceEnd(json));
                return;
            case "emergency_start":
            case "emergency_end":
                postTask(() -> onEmergencyCommand(command, parser, json));
                return;
            case "message":
                // The sender's connect waits for the answer, on the connection it came through.
                postTask(() -> replyTo(connection, parser, onChatCommand(command, parser, json)
                        ? "{\"status\":\"success\"}" : MessageEncoder.encodeError("not accepted")));
                return;
            case "call_update":
            case "call_taken":
            case "call_ended":
            case "call_transferred":
                // A dispatch channel's call changed: the dispatch plug-in keeps the channel's calls.
                answer(connection, "{\"status\":\"success\"}");
                postTask(() -> AppState.getLazyRepo().getDispatcher().handleCallEvent(command, json, findConversation(parser, json)));
                return;
            case "text_message":
            case "channel_text_message":
            case "send_location":
            case "alert":
            case "channel_alert":
            case "image":
                answer(connection, "{\"status\":\"success\"}");
                postTask(() -> onChatCommand(command, parser, json));
                return;
            case "receipt":
                answer(connection, "{\"status\":\"success\"}");
                postTask(() -> onReceipt(parser, json));
                return;
            default:
                Log2.logDebug("(SN) Unhandled command " + command);
        }
    }

    /**
     * A receipt for a text this user sent to a user (ReceiptTask: "received" or "viewed", under
     * the history id it was sent with): a text marked sent (2) becomes delivered (3) in the history
     * and the recents, as a text to a channel is once the server took it.
     */
    private void onReceipt(PacketParser parser, JSONObject json) {
        Contact contact = contactList.findUser(parser != null ? parser.getUserName() : null);
        String status = json.optString("status");
        String id = json.optString("id");
        HistoryQueue log = messageView;
        BaseItem item = log != null ? log.getItemById(id) : null;
        if (contact == null || item == null || item.getStatus() != 2 || !json.optString("for").equals("text_message")
                || !(status.equals("received") || status.equals("viewed"))) {
            return;
        }
        long now = app.core.ServerClock.getDeviceTime();
        log.updateItemStatus(item, 3, now);
        recents.markStatus(contact, id, 3, now);
    }

    /**
     * A command another client sent with a "key" header (MessageEncoder): the AES key, encrypted
     * with this user's public key, unwraps with the private key and decrypts the body (ocl bytes of
     * it; the rest is padding). Null for a body that is not such a command.
     */
    @Nullable
    private static JSONObject decryptCommand(@Nullable PacketParser parser) {
        String key = parser != null ? parser.getHeader("key") : null;
        Session session = AppServices.getProxy();
        byte[] wrapped = key == null || key.isEmpty() ? null : session.toBytes(key);
        byte[] aesKey = wrapped != null ? session.getStatus().getCredentials().digest(wrapped) : null;
        byte[] body = parser != null ? parser.getBodyBytes() : null;
        byte[] plain = aesKey != null && body != null ? session.createCipher(aesKey).encrypt(body, 0, body.length) : null;
        if (plain == null) {
            return null;
        }
        try {
            String ocl = parser.getHeader("ocl");
            int length = ocl != null ? Math.min(Integer.parseInt(ocl), plain.length) : plain.length;
            return new JSONObject(new String(plain, 0, length, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log2.logError("(SN) Can't decrypt a command from " + parser.getUserName());
            return null;
        }
    }

    /**
     * Answers a request from another client on the connection RelayServer made for its sender
     * (under the request's client id); the sender's task reads the reply. Server pushes get none.
     */
    private void answer(@Nullable Connection connection, String body) {
        if (connection != null) {
            connection.send(app.connection.MessageEncoder.encodeWithOptions(false, app.util2.StringUtils.toUtf8Bytes(body),
                    getAccountId(), connection.getKey(), connection.getRemote(), true, getVersionName(),
                    getCurrentChannelName(), null, null, null, false));
        }
    }

    /**
     * The conversation an inbound command belongs to: the channel it names, else its sender.
     */
    @Nullable
    private Contact findConversation(PacketParser parser, JSONObject json) {
        String channel = json.optString("channel", "");
        if (!channel.isEmpty()) {
            return contactList.findChannelOrConversation(channel);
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

    /**
     * Answers a request from a peer with the request's ids.
     */
    private void replyTo(@Nullable Connection connection, @Nullable PacketParser parser, String body) {
        if (connection != null && parser != null) {
            connection.send(MessageEncoder.encodeUnsigned(false, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), getUserName(),
                    parser.getClientId(), parser.getRequestId(), null, null, null, false));
        }
    }

    /**
     * True when the command was taken (parsed and not held back by a restriction).
     */
    private boolean onChatCommand(String command, PacketParser parser, JSONObject json) {
        Contact contact = findConversation(parser, json);
        if (contact == null) {
            Log2.logError("(SN) " + command + " for an unknown contact");
            return false;
        }
        MessagingContext context = AppState.getContactsStore();
        if (context != null && context.handleCommand(command, json)) {
            return false;
        }
        BaseMessage message = new CommandMessageParser(contactList, context).parse(json, contact, null, false);
        if (message instanceof app.messaging.AlertMessage) {
            // An alert: the handler stores it in the history, answers it and notifies the user.
            return new app.messaging.AlertHandler(context).matches(message);
        }
        if (message instanceof app.message.ImageMessageBase) {
            // An image: the handler adds it to the history and its sender's conversation, and
            // ImageSender downloads its thumbnail and image from the servers it names.
            return new app.messaging.ImageMessageHandler(context, AppState.getStatusStore(), null, null,
                    app.history2.MessageBuilder.DefaultMessageBuilder.INSTANCE).matches(message);
        }
        if (message instanceof app.message.LocationMessage) {
            // A location: the handler stores it in the history and the recents and answers it; an
            // emergency's goes to the emergency controller too.
            return new app.messaging.LocationHandler(context, getEmergencyManager()).matches(message);
        }
        if (message instanceof app.message.HistoryItem) {
            // A text message: the handler checks restrictions and duplicates, stores it in the
            // history and the recents, sends its receipt and tells the screens.
            new app.messaging.IncomingTextHandler(context).matches((app.message.HistoryItem) message);
            return true;
        }
        if (message == null || (context != null && context.queueMessage(message))) {
            return false;
        }
        EventSink plugins = PlugInServices.getInstance().getUiHost();
        plugins.onListUpdated(message);
        if (message instanceof app.message.ChatMessage) {
            plugins.onMessageReceived((app.message.ChatMessage) message);
            if (command.equals("message")) {
                messageManager.onVoiceMessage((app.message.ChatMessage) message, json);
            }
        }
        postEvent(new Event(EVENT_MESSAGE_RECEIVED, message));
        return true;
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

    /**
     * Runs after each keep-alive the relay sends (also when it has no pipe for one): no drop.
     */
    @Override
    public void onClosed() {
    }

    @Override
    public void onConnected() {
        signedIn = true;
    }

    /**
     * Signed in: the app's readers (the session state, the ad hoc group button, ...) take it so.
     */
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

    /**
     * The relay lost the server (a keep-alive went unanswered, or the pipe stopped): a signed-in
     * account, unless the user signed out, resumes its session or signs in again after a delay.
     */
    @Override
    public void onPause() {
        paused = true;
        if (signedIn && accountId != null && !cancelled && !disconnecting) {
            signedIn = false;
            postTask(this::resumeSession);
        }
    }

    /**
     * The session goes on over a new connection to its server ("reconnect" with this sign-in's
     * cookie), which becomes the relay's pipe; a refused one signs in again after the reconnect delay.
     */
    private void resumeSession() {
        if (signedIn || cancelled || accountId == null) {
            return;
        }
        long then = android.os.SystemClock.elapsedRealtime();
        ReconnectTask task = new ReconnectTask(this, accountId, authToken, null);
        task.run();
        app.connection.MessageStream stream = task.getConnectionInfo();
        if (stream == null) {
            Log2.logError("(SN) Failed to reconnect (" + task.getError() + ")");
            // The relay ends with the session: the next sign-in starts it with its own cookie.
            RelayServer.getInstance().stop();
            scheduleReconnect();
            return;
        }
        RelayServer.getInstance().setTcpPipe(stream, (int) (android.os.SystemClock.elapsedRealtime() - then));
        signedIn = true;
        paused = false;
        RelayServer.getInstance().setRelayAddress(routes.isEmpty() ? null : routes.get(0));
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
