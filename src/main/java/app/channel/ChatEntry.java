package app.channel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.avatar.StoredItem;
import app.contacts.model.Contact;
import app.contacts.model.ContactAction;
import app.contacts.model.ContactBadge;
import app.contacts.model.ContactCallback;
import app.contacts.model.ContactObserver;
import app.core.CounterState;
import app.core2.ArrayList2;
import app.crypto.Key;
import app.history3.Message2;
import app.message.MessageAction;
import app.profile2.Peer;
import app.ui.ProxyEndpoint;
import app.util2.BooleanHolder;
import app.util2.SortedObjectList;
import favorites.FavoritesFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of every entry of the contact list: users (ChatUser, kind 0), channels (Channel2, kind 1),
 * adhoc conversations (AdhocChat, kind 4). Holds what the server reports about the contact
 * (status, endpoints, key, flags) and the local list state.
 */
public abstract class ChatEntry implements Contact {
    public static final int KIND_USER = 0;
    public static final int KIND_CHANNEL = 1;
    public static final int KIND_ADHOC = 4;

    private static final String[] STATUS_NAMES = {"offline", "standby", "online", "busy", "away", "headphones"};

    protected String contactName;
    protected String conversationName;
    protected Peer historyStore;
    protected Object extraInfo;
    protected long syncStamp;
    protected int status;
    protected boolean visible;
    protected boolean silenced;
    protected boolean pinned;
    protected long featureFlags;
    protected int mode;
    @Nullable
    protected CounterState primaryCallback;
    @Nullable
    protected CounterState secondaryCallback;

    private final int kind;
    private String aliasBeforeRename;
    private boolean renaming;
    private PendingChange pendingChange;
    private String statusMessage;
    private Key publicKey;
    private ArrayList<ProxyEndpoint> endpoints = new ArrayList<>();
    private ProxyEndpoint altEndpoint;
    private int platforms;
    private int imagesMode;
    private int version;
    private int codecs;
    private int cr;
    private long extra;
    private boolean authorized = true;
    private boolean inList = true;
    private boolean online;
    private boolean selected;
    private boolean expanded;
    private boolean favorite;
    private boolean active = true;
    private boolean deleted;
    private boolean flagD;
    private boolean temporary;
    private int unread;
    private long lastActivity;
    private Message2 lastItem;
    private final ArrayList<Message2> items = new ArrayList<>();
    private final ArrayList<ContactBadge> extraBadges = new ArrayList<>();
    private final ArrayList<ContactObserver> observers = new ArrayList<>();
    private final ArrayList<ContactCallback> callbacks = new ArrayList<>();

    protected ChatEntry(int kind) {
        this.kind = kind;
        historyStore = createStore();
    }

    // Ids and names.

    /**
     * The id under which the contact list sorts and finds entries: the kind, then the name.
     */
    public static String makeId(String name, int kind) {
        return kind + ":" + (name != null ? name : "");
    }

    public static String buildId(String name, int kind) {
        return makeId(name, kind);
    }

    public static String getOrCreateId(String name, int kind) {
        return makeId(name, kind);
    }

    public static boolean sameUser(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    public static String statusName(int status) {
        return (status >= 0 && status < STATUS_NAMES.length) ? STATUS_NAMES[status] : "unknown";
    }

    /**
     * Names the server keeps for itself: empty, "echo", or the adhoc "c##" prefix.
     */
    public static boolean isReservedName(String name) {
        return name == null || name.isEmpty() || name.equalsIgnoreCase("echo") || name.startsWith("c##");
    }

    /**
     * A name the server already holds for itself, so no new account can take it (sign-up reports
     * it as taken): "echo" and the built-in "x##" ids (c## adhoc chats, f## the news bot).
     */
    public static boolean isLinuxoidName(String name) {
        return name != null && (isReservedName(name) || name.matches("[a-z]##.*"));
    }

    public String getId() {
        return makeId(contactName, kind);
    }

    @Nullable
    public String getName() {
        return contactName;
    }

    public void setName(String name) {
        contactName = name;
    }

    public int getKind() {
        return kind;
    }

    public int getType() {
        return kind;
    }

    public String getTypeName() {
        return getLabel();
    }

    public String getAnalyticsId() {
        return getLabel();
    }

    public abstract String getLabel();

    @Nullable
    public String getAlias() {
        return conversationName;
    }

    public void setAlias(@Nullable String alias) {
        conversationName = alias;
    }

    /**
     * Shows the new name while the rename is sent; completeBusy settles it.
     */
    public void beginRenameAction(String name) {
        if (!renaming) {
            aliasBeforeRename = conversationName;
            renaming = true;
        }
        conversationName = name;
    }

    /**
     * The rename ended: a refused one brings the previous name back.
     */
    public void completeBusy(boolean renamed) {
        if (renaming && !renamed) {
            conversationName = aliasBeforeRename;
        }
        renaming = false;
        aliasBeforeRename = null;
    }

    /**
     * A local change not yet confirmed by the server; ContactList.revertPendingChanges undoes it.
     */
    public interface PendingChange {
        void revert(ChatEntry entry);
    }

    @Nullable
    public PendingChange getPendingChange() {
        return pendingChange;
    }

    public void setPendingChange(@Nullable PendingChange change) {
        pendingChange = change;
    }

    public String getKey() {
        return contactName != null ? contactName : "";
    }

    /**
     * The alias (the full name the account's list gives), else the name.
     */
    @NonNull
    public String getDisplayName() {
        if (conversationName != null && !conversationName.isEmpty()) {
            return conversationName;
        }
        return contactName != null ? contactName : "";
    }

    /**
     * A name to show besides the contact's own: an alias or a full name, or any channel or
     * conversation (the profile screen's title); a plain user shows its name.
     */
    public boolean hasDisplayName() {
        return kind != KIND_USER || (conversationName != null && !conversationName.isEmpty());
    }

    public boolean matchesName(String name) {
        return sameUser(contactName, name);
    }

    public boolean hasSameId(@Nullable String otherId) {
        return getId().equals(otherId);
    }

    public boolean sameAs(@Nullable Contact other) {
        return other instanceof ChatEntry && ((ChatEntry) other).kind == kind && matchesName(((ChatEntry) other).contactName);
    }

    public boolean isSameAs(@Nullable ChatEntry other) {
        return sameAs(other);
    }

    public boolean isSameContact(@Nullable ChatUser other) {
        return sameAs(other);
    }

    public boolean matches(@Nullable Contact other) {
        return sameAs(other);
    }

    public boolean matchesFilter(String query, BooleanHolder refine) {
        boolean matches = query == null || (contactName != null && contactName.toLowerCase().contains(query.toLowerCase()));
        if (refine != null) {
            refine.setFlag(false);
        }
        return matches;
    }

    // Profile store.

    @Nullable
    public Peer createStore() {
        return createProfile();
    }

    @Nullable
    public Peer createProfile() {
        return null;
    }

    @Nullable
    public Peer getStore() {
        return historyStore;
    }

    @Nullable
    public Peer getPeer() {
        return historyStore;
    }

    /**
     * Returns whether the peer changed.
     */
    public boolean updatePeer(@Nullable Peer peer) {
        boolean changed = historyStore != peer;
        historyStore = peer;
        return changed;
    }

    @Nullable
    public StoredItem getProfileInfo() {
        return historyStore;
    }

    /**
     * A channel's policy, which would take the place of the work network's channel settings
     * (ContactList.load); nothing in the app hands one out, so channels take those settings.
     */
    @Nullable
    public StoredItem getPolicy() {
        return null;
    }

    public boolean hasProfile() {
        return historyStore != null;
    }

    /**
     * The profile came from the server (an uploaded or loaded one has a time stamp above 1).
     */
    public boolean hasFullProfile() {
        return historyStore != null && historyStore.getCreatedAt() > 1;
    }

    /**
     * Users and channels load their profile from the server; conversations and the app's own
     * accounts do not.
     */
    public boolean canLoadProfile() {
        return (kind == KIND_USER || kind == KIND_CHANNEL) && !isOfficial();
    }

    /**
     * An account of the app itself (the news bot), which cannot be reported.
     */
    public boolean isOfficial() {
        return false;
    }

    @Nullable
    public Object getExtraInfo() {
        return extraInfo;
    }

    public boolean hasExtraInfo() {
        return extraInfo != null;
    }

    public boolean matchesProfile(@Nullable StoredItem profile) {
        return profile != null && profile == historyStore;
    }

    public boolean matchesAccount(@Nullable StoredItem profile) {
        return matchesProfile(profile);
    }

    public long getSyncStamp() {
        return syncStamp;
    }

    public void setSyncStamp(long syncStamp) {
        this.syncStamp = syncStamp;
    }

    // Status.

    public int getStatus() {
        return status;
    }

    /**
     * onStateChanged sees the new status while the field still holds the old one.
     */
    public void setPriority(int value) {
        if (value != status) {
            onStateChanged(value);
            status = value;
            notifyStatusChanged();
        }
    }

    public void setStatus(int value) {
        setPriority(value);
    }

    public int getPriority() {
        return status;
    }

    public void onStateChanged(int newStatus) {
        if (newStatus != 0) {
            lastActivity = System.currentTimeMillis();
        }
    }

    public void onStop(boolean error) {
        setPriority(0);
    }

    /**
     * What the entry adds to the contact list's status total: 1 while online.
     */
    public int getStatusWeight() {
        return isOnline() ? 1 : 0;
    }

    /**
     * Sets the entry offline; NoChange when it already was.
     */
    @NonNull
    public ChangeState resetStatus() {
        if (!isOnline()) {
            return ChangeState.NoChange;
        }
        setPriority(0);
        return ChangeState.ChangedPending;
    }

    public void notifyStatusChanged() {
        ArrayList<ContactObserver> list;
        synchronized (observers) {
            list = new ArrayList<>(observers);
        }
        for (ContactObserver observer : list) {
            if (observer.isObserving()) {
                observer.onContactChanged(this);
            }
        }
    }

    public boolean isOnline() {
        return status != 0;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * A user can be talked to while online; a channel answers for its own connection.
     */
    public boolean isConnected() {
        return isOnline();
    }

    public boolean isOnlineNow() {
        return online || status != 0;
    }

    public boolean isAvailable() {
        return status == 2;
    }

    /**
     * The entry is in use, whatever its presence: the selection hides one that is not, and a send
     * to one fails as "contact not found" (an offline contact's messages go to its offline route).
     */
    public boolean isActiveNow() {
        return active;
    }

    public boolean isBusy() {
        return status == 3;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String message) {
        statusMessage = message;
    }

    public int getPlatforms() {
        return platforms;
    }

    public void setPlatforms(int platforms) {
        // ChatUser reads the platform bits as mode (isSorted: a radio gateway).
        this.platforms = mode = platforms;
    }

    /**
     * The user is a radio gateway (its status names the "radio gateway" platform).
     */
    public boolean isGateway() {
        return (platforms & 1048576) != 0;
    }

    public int getImagesMode() {
        return imagesMode;
    }

    @Override
    public int getImageMode() {
        return getImagesMode();
    }

    public void setImagesMode(int mode) {
        imagesMode = mode;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getCodecs() {
        return codecs;
    }

    public void setCodecs(int codecs) {
        this.codecs = codecs;
    }

    /**
     * Codec ids are bit numbers in the codec mask the contact reported (MessageEncoder.codecToId).
     */
    public boolean supportsCodec(int codec) {
        return codec >= 0 && codec < 32 && (codecs & (1 << codec)) != 0;
    }

    public int getCr() {
        return cr;
    }

    public void setCr(int cr) {
        this.cr = cr;
    }

    public long getExtra() {
        return extra;
    }

    public void setExtra(long extra) {
        this.extra = extra;
    }

    public int getFlags() {
        return (int) featureFlags;
    }

    public void setFlags(long flags) {
        featureFlags = flags;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The contact left the standby state (StatusTask, for any other status). Its status is kept by
     * setStatus; the entry stays active, so the contact and channel lists keep showing it.
     */
    public void deactivate() {
    }

    // Endpoints and keys.

    /**
     * The endpoints where the contact is signed in. Never null.
     */
    public List<ProxyEndpoint> getMessages() {
        return endpoints;
    }

    public void setMessages(@Nullable List<ProxyEndpoint> list) {
        endpoints = (list != null) ? new ArrayList<>(list) : new ArrayList<>();
        if (!endpoints.isEmpty()) {
            active = true;
        }
    }

    public ArrayList<ProxyEndpoint> getLocations() {
        return endpoints;
    }

    /**
     * The contact can be sent to: it has a location, in the list or given apart.
     */
    public boolean supportsLocation() {
        return !endpoints.isEmpty() || altEndpoint != null;
    }

    public void setLocations(@Nullable ArrayList<ProxyEndpoint> list) {
        setMessages(list);
    }

    public ArrayList<ProxyEndpoint> getEndpoints() {
        return endpoints;
    }

    @Nullable
    public ProxyEndpoint getAddress() {
        return endpoints.isEmpty() ? null : endpoints.get(0);
    }

    /**
     * The endpoint given apart from the list (reached with the session key), if any.
     */
    @Nullable
    public ProxyEndpoint getDraft() {
        return altEndpoint;
    }

    public void setAltLocation(@Nullable ProxyEndpoint endpoint) {
        altEndpoint = endpoint;
    }

    @Nullable
    public ProxyEndpoint getPreview() {
        return altEndpoint;
    }

    @Nullable
    public Key getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(@Nullable Key key) {
        publicKey = key;
    }

    @Nullable
    public Key getLocation() {
        return publicKey;
    }

    public void setLocation(@Nullable Key key) {
        publicKey = key;
    }

    public boolean isEncrypted() {
        return publicKey != null;
    }

    // Items.

    /**
     * The position the account's saved contact list gives the contact, kept as its priority.
     */
    public final void setListPosition(int index) {
        setPriority(index);
    }

    /**
     * The server refused a message because the contact's inbox is full: the contact is shown
     * anew, and the message is not marked failed.
     */
    public final void onInboxFull() {
        onUpdate();
    }

    public boolean addItem(Message2 item) {
        synchronized (items) {
            if (items.contains(item)) {
                return false;
            }
            items.add(item);
            return true;
        }
    }

    public boolean removeItem(Message2 item) {
        synchronized (items) {
            return items.remove(item);
        }
    }

    public boolean containsItem(Message2 item) {
        synchronized (items) {
            return items.contains(item);
        }
    }

    public void setItem(Message2 item) {
        lastItem = item;
        lastActivity = System.currentTimeMillis();
    }

    /**
     * A received item becomes the contact's last item and, while the contact is not the one on
     * screen (countUnread), adds to its unread count; changed tells that the count changed. True
     * when the contact had no item before, so the contact list shows it anew.
     */
    public boolean addUnread(Message2 item, BooleanHolder changed, boolean countUnread) {
        boolean first = lastItem == null;
        setItem(item);
        if (countUnread) {
            unread++;
            if (changed != null) {
                changed.setFlag(true);
            }
        }
        return first;
    }

    public boolean enqueueItem(Message2 item, BooleanHolder changed, boolean countUnread) {
        return addUnread(item, changed, countUnread);
    }

    public int getMessageCount() {
        synchronized (items) {
            return items.size();
        }
    }

    public int getCount() {
        return getMessageCount();
    }

    public void clearMessages() {
        synchronized (items) {
            items.clear();
        }
    }

    /**
     * Empties the queued items; true if there were any.
     */
    public boolean clearQueued() {
        synchronized (items) {
            boolean had = !items.isEmpty();
            items.clear();
            return had;
        }
    }

    /**
     * A copy of the queued items to send again, or null when none is queued.
     */
    @Nullable
    public SortedObjectList getPendingItems() {
        synchronized (items) {
            if (items.isEmpty()) {
                return null;
            }
            ArrayList2 copy = new ArrayList2();
            copy.addAll(items);
            return copy;
        }
    }

    /**
     * The message actions hidden in this contact's history (its message menu, the media toolbar,
     * the gallery's delete), as the news bot lists its own: none where the history is supported.
     */
    public List<MessageAction> getHistory() {
        return supportsHistory() ? Collections.emptyList() : new ArrayList<>(List.of(MessageAction.values()));
    }

    public boolean supportsHistory() {
        return true;
    }

    @Nullable
    public ProxyEndpoint getLastMessage() {
        return altEndpoint;
    }

    public void setLastMessage(ProxyEndpoint message) {
        altEndpoint = message;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public long getLastSeen() {
        return lastActivity;
    }

    public void setLastSeen(long time) {
        lastActivity = time;
    }

    public long getUpdated() {
        return syncStamp;
    }

    public long getTimestamp() {
        return syncStamp;
    }

    // Badges.

    @NonNull
    public ContactBadge getSummary() {
        synchronized (extraBadges) {
            return ContactBadge.Companion.combine(new ArrayList<>(extraBadges)).merge(new ContactBadge(unread, null));
        }
    }

    public void addBadge(ContactBadge badge) {
        synchronized (extraBadges) {
            extraBadges.add(badge);
        }
    }

    public boolean hasBadge(ContactBadge badge) {
        synchronized (extraBadges) {
            return extraBadges.contains(badge);
        }
    }

    @NonNull
    public List<ContactAction> getBadges() {
        return new ArrayList<>();
    }

    public boolean hasTag(@Nullable String name) {
        return false;
    }

    public boolean hasType(int type, @Nullable String name) {
        return type == kind && (name == null || matchesName(name));
    }

    public boolean isInRange(int type, int max) {
        return kind >= type && kind <= max;
    }

    // Observers.

    public void addObserver(ContactObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeObserver(ContactObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public void addCallback(ContactCallback callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeCallback(ContactCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public void setCallbacks(@Nullable CounterState primary, @Nullable CounterState secondary) {
        primaryCallback = primary;
        secondaryCallback = secondary;
    }

    public void update() {
        ArrayList<ContactCallback> list;
        synchronized (callbacks) {
            list = new ArrayList<>(callbacks);
        }
        for (ContactCallback callback : list) {
            if (callback.isActive()) {
                callback.onContact(this);
            }
        }
    }

    public void onUpdate() {
        update();
    }

    public void refresh() {
        notifyStatusChanged();
    }

    public void invalidate() {
        syncStamp = 0;
    }

    // List state.

    public boolean isInList() {
        return inList;
    }

    public void setInList(boolean inList) {
        this.inList = inList;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Whether text messages reach the contact (the screens' supportsText: the menus and the talk
     * screen check text sending for it, else audio), as Channel2 always does.
     */
    public boolean isExpanded() {
        return supportsText();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isStarred() {
        return favorite;
    }

    public boolean isPinned() {
        return inList;
    }

    public boolean isMuted() {
        return silenced;
    }

    public boolean setMuted(boolean muted) {
        boolean changed = silenced != muted;
        silenced = muted;
        return changed;
    }

    public boolean isQuiet() {
        return silenced;
    }

    public boolean isSilent() {
        return silenced;
    }

    /**
     * The contact and channel lists show the entry. Nothing hides a listed entry under this name;
     * isHidden is another member (a channel's "reputation allowed", see canVote).
     */
    public boolean isVisible() {
        return true;
    }

    public boolean isHidden() {
        return false;
    }

    /**
     * Images can be voted on where isHidden says so (a channel that allows reputation).
     */
    public boolean canVote() {
        return isHidden();
    }

    public void setHidden(boolean hidden) {
        visible = !hidden;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public void markNotFound() {
        deleted = true;
    }

    public boolean isRemoved() {
        return deleted;
    }

    public void setRemoved(boolean removed) {
        deleted = removed;
    }

    /**
     * Still stands for a contact: not deleted and with a name.
     */
    public boolean isValid() {
        return !deleted && !isEmptyContact();
    }

    /**
     * Kept only for its history: no longer in the contact list.
     */
    public boolean isHistoryOnly() {
        return !inList;
    }

    public boolean isEmptyContact() {
        return contactName == null || contactName.isEmpty();
    }

    public boolean isEmpty() {
        return isEmptyContact();
    }

    public boolean isDefaultContact() {
        return false;
    }

    public boolean isNotAdapter() {
        return true;
    }

    /**
     * A user answers as asked; a channel (Channel2) reads its mesh flag or its settings' mesh.
     */
    public boolean isMesh(boolean fromFlags) {
        return fromFlags;
    }

    /**
     * isMesh as its callers name it (AdhocChat overrides it under this name, Channel2 as isMesh).
     */
    public boolean setMesh(boolean mesh) {
        return isMesh(mesh);
    }

    public boolean hasProtocolFlag16() {
        return false;
    }

    public int getSubscriberCount() {
        return 0;
    }

    public boolean canBePooled() {
        return true;
    }

    public boolean checkTimeout(BooleanHolder pending) {
        return false;
    }

    public boolean isSorted() {
        return false;
    }

    public boolean isTemporary() {
        return temporary;
    }

    /**
     * A contact made only to show something (an avatar, a row) is not persistent.
     */
    public void setPersistent(boolean persistent) {
        temporary = !persistent;
    }

    public boolean isBlockable() {
        return true;
    }

    public boolean isInviteOnly() {
        return false;
    }

    public boolean isShareable() {
        return false;
    }

    public boolean isGroup() {
        return kind != KIND_USER;
    }

    // Channels and conversations: the requests send them as "channel" (load_history) and list
    // them under "channels" (subscribe, part_unsubscribe), users under "user(s)".
    public boolean isPrivate() {
        return kind != KIND_USER;
    }

    public boolean isLinked() {
        return false;
    }

    public boolean isFirst() {
        return false;
    }

    public boolean isGuest() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isFrozen() {
        return false;
    }

    public boolean isBlockedByMe() {
        return false;
    }

    public boolean isBlockingMe() {
        return false;
    }

    public boolean isEditable() {
        return true;
    }

    /**
     * The contact's profile is as new as the server's (the profile_ts of its status): StatusTask
     * asks for it again (ContactTask) when not.
     */
    public boolean isEnabled() {
        return historyStore != null && historyStore.getTimestamp() >= syncStamp;
    }

    public boolean isRoot() {
        return false;
    }

    public boolean isLoaded() {
        return historyStore != null;
    }

    public boolean isSynced() {
        return syncStamp != 0;
    }

    public boolean isWaiting() {
        return !authorized;
    }

    public boolean isPending() {
        return !authorized;
    }

    public boolean isReady() {
        return active && authorized;
    }

    public boolean isArchived() {
        return false;
    }

    public boolean isDirty() {
        return false;
    }

    /**
     * In the favourites (the menus' favourite items and the rows' favourite icon read it so).
     */
    public boolean isOpen() {
        return FavoritesFacade.INSTANCE.contains(this);
    }

    public boolean isMessaging() {
        return lastItem != null;
    }

    public boolean isTyping() {
        return false;
    }

    public boolean isRinging() {
        return false;
    }

    public boolean isSelectable() {
        return !isEmptyContact();
    }

    public boolean isRecent() {
        return lastActivity != 0;
    }

    public void setFlagD(boolean flag) {
        flagD = flag;
    }

    /**
     * The name history items are kept under (BaseItem.isFromContact, CachedItem.bind).
     */
    @Nullable
    public String getNote() {
        return contactName;
    }

    @NonNull
    public ChangeState getChangeState() {
        return ChangeState.NoChange;
    }

    @Nullable
    public Contact getContact() {
        return this;
    }

    @NonNull
    public JSONObject toDetails() {
        return toJson();
    }

    /**
     * Reads back what toJson wrote: a channel (type 1) through Channel2.fromJson, otherwise a user
     * with its full name. Null for no JSON or no name.
     */
    @Nullable
    public static ChatEntry fromJson(@Nullable JSONObject json) {
        if (json == null) {
            return null;
        }
        if (json.optInt("type") == 1) {
            return Channel2.fromJson(json);
        }
        String name = json.optString("name", "");
        if (name.isEmpty()) {
            return null;
        }
        ChatUser user = new ChatUser(name, json.optString("full_name", ""), 0);
        user.setJobTitle(json.optString("job_title", null));
        return user;
    }

    public boolean onSaved(boolean success) {
        return success;
    }

    public void onLoaded() {
    }

    public void onClick() {
    }

    public void onReset() {
        reset();
    }

    public void onStart() {
        active = true;
    }

    public void clearAll() {
        clearMessages();
        synchronized (extraBadges) {
            extraBadges.clear();
        }
        unread = 0;
    }

    public void clearDraft() {
        altEndpoint = null;
    }

    public void clearTyping() {
    }

    // Copies.

    /**
     * Forgets everything the server reported; the name and the profile store stay.
     */
    public void reset() {
        status = 0;
        statusMessage = null;
        publicKey = null;
        endpoints = new ArrayList<>();
        altEndpoint = null;
        platforms = 0;
        imagesMode = 0;
        version = 0;
        codecs = 0;
        cr = 0;
        extra = 0;
        featureFlags = 0;
        mode = 0;
        authorized = true;
        active = true;
        syncStamp = 0;
    }

    /**
     * The status and list state only.
     */
    public void copyStateLight(ChatEntry target) {
        target.status = status;
        target.silenced = silenced;
        target.pinned = pinned;
        target.visible = visible;
        target.favorite = favorite;
    }

    protected void copyStateTo(ChatEntry target) {
        copyStateLight(target);
        target.conversationName = conversationName;
        target.statusMessage = statusMessage;
        target.publicKey = publicKey;
        target.endpoints = new ArrayList<>(endpoints);
        target.altEndpoint = altEndpoint;
        target.platforms = platforms;
        target.imagesMode = imagesMode;
        target.version = version;
        target.codecs = codecs;
        target.cr = cr;
        target.extra = extra;
        target.featureFlags = featureFlags;
        target.mode = mode;
        target.authorized = authorized;
        target.inList = inList;
        target.syncStamp = syncStamp;
        target.unread = unread;
        target.lastActivity = lastActivity;
    }

    /**
     * Copies the state onto an entry of the list; true when the target's status changed.
     */
    public boolean copyPendingTo(ChatEntry target) {
        boolean changed = target.status != status;
        copyStateTo(target);
        return changed;
    }

    public boolean isSameState(ChatEntry other) {
        return other != null && other.status == status;
    }

    @NonNull
    @Override
    public abstract ChatEntry clone();

    @NonNull
    public abstract JSONObject toJson();
}
