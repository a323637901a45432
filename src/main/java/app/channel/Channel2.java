/*
 * Models one chat channel as a ChatEntry: the user's own role bits in it, the channel's type,
 * password and permission settings, the names of its admins, moderators, trusted and muted users,
 * and its live talk state (speakers, restriction deadline, cooldown and timeout clocks, dispatch
 * call queue). Data arrives through fromJson, applyFlags, setSpeaker and the setters. It leaves
 * through toJson, the role and permission queries, and copyTo/copyPendingTo, which move state onto
 * another Channel2. Other users' roles are kept both on the ChannelUser objects in userStore and
 * in four case-insensitive name lists, which are changed here only while holding each list's own
 * lock. The add and remove methods update both places. onStateChanged with status 0 and reset
 * clear the live state, and several answers read the ChannelSettings profile in historyStore, with
 * defaults when it is absent.
 */
package app.channel;

import app.contacts.model.ChannelUser;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.calls.CallChannel;
import app.calls.CallQueue;
import app.contacts.model.ChannelContact;
import app.contacts.model.ChannelType;
import app.contacts.model.ContactBadge;
import app.contacts.model.ContactNames;
import app.contacts.model.FlaggedContact;
import app.contacts.model.RoleFlag;
import app.core.CounterState;
import app.core.ServerClock;
import app.core2.ImageUtils;
import app.history2.RateState;
import app.profile2.ChannelSettings;
import app.profile2.Peer;
import app.util2.BooleanHolder;
import app.util2.ListUtils;
import app.util2.SortedObjectList;
import app.util2.StringUtils;
import com.seldezo.platform.audio.AgcConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel2 extends ChatEntry implements CallChannel, ChannelContact, FlaggedContact {
    /**
     * Online member count from the directory JSON ("onlineCount") or setOnlineCount; reset brings
     * it back to 0.
     */
    protected int onlineCount;

    protected int subscriberCount;

    /**
     * Loaded channel users. Where a user is found here, its own role flags win over the name lists
     * below. It is reset on status 0, on reset, and when setChannelType crosses between protected
     * and unprotected types.
     */
    protected final UserList userStore;
    /**
     * Names in these four lists are matched ignoring case through ListUtils. Every change made in
     * this class holds the list's own monitor, and copyPermissionsTo snapshots each list under
     * that lock before writing a target.
     */
    protected final ArrayList<String> moderators;
    protected final ArrayList<String> adminUsers;
    protected final ArrayList<String> trustedUsers;
    protected final ArrayList<String> mutedUsers;

    /**
     * True by default from the one-name constructor, and set back to true by reset whatever it was
     * before.
     */
    protected boolean connected;
    protected boolean connecting;
    protected boolean connectFailed;
    protected int phoneMode;
    protected boolean connectRequested;
    protected int votes;
    /**
     * elapsedRealtime when status 6 began; checkTimeout measures its 15 second limit from here.
     */
    protected long modeStartTime;

    protected String description;
    protected String owner;
    /**
     * Either null or non-empty: setPasswordHash turns empty text into null, so toJson can test for
     * null alone before writing "passwordonlyhash".
     */
    protected String passwordHash;
    protected boolean privileged;
    protected boolean secondaryOption;
    protected boolean passwordProtected;
    protected boolean ignoreUntrusted;
    protected boolean featureEnabled;
    protected boolean allowImages;
    protected boolean allowTextMessages;
    // A managed channel's client settings ("client_settings").
    private boolean noDisconnect;
    private boolean hidePowerButton;
    private boolean listenOnly;
    private boolean allowAlerts;
    /**
     * The alert level the user chose for the channel (get/set_channel_alert); -1 until the server
     * told it.
     */
    private int alertLevel = -1;
    /**
     * Starts true, unlike the other client-setting flags, which start false.
     */
    private boolean allowLocations = true;
    /**
     * Set to -1 by the constructor, reset and onStop.
     */
    protected int selectionIndex;
    /**
     * Only grows through updateLastSeq; reset returns it to 0.
     */
    protected long sequenceNumber;
    /**
     * Integer.MIN_VALUE means no mode has been set yet; getModeValue reports that as 0.
     * updateMode(0) on a fresh channel still returns true, because MIN_VALUE != 0.
     */
    protected int modeValue;
    /**
     * Both speaker fields are filled by setSpeaker. pendingSpeaker takes only a non-privileged
     * speaker and is dropped when that user is made moderator or admin, or when
     * clearPendingSpeaker names them.
     */
    protected BaseChannelUser currentSpeaker;
    protected BaseChannelUser pendingSpeaker;
    /**
     * Dropped lazily: activeSpeakerOrNull nulls it the first time it is read while no longer
     * valid.
     */
    protected RateState activeSpeaker;
    protected ChannelType channelType;
    /**
     * The user's own RoleFlag masks in this channel. The owner, admin and moderator setters clear
     * lower bits, while setMutedRole and setTrustRole touch only their own bit.
     */
    protected int roleBits;
    /**
     * Deadline on the ServerClock device-time scale; 0 means no restriction, and setRestrictUntil
     * stores any value <= 0 as 0.
     */
    protected long restrictUntil;
    /**
     * Raw flags last given to applyFlags; only bit 16 is read back, by hasProtocolFlag16.
     */
    protected int protocolFlags;
    /**
     * Bit field: 1, 2, 4, 8 and 32 through setBitFlagN, 16 through setMeshFlag. Each setter
     * changes only its own bit.
     */
    protected int channelFlags;
    protected ExternalLink dispatchController;
    protected SortedObjectList audioBuffer;
    /**
     * The low 16 bits (1, 2, 32) are per-session state that copyTo and copyPendingTo drop with &
     * ~65535. Bits 65536 and 131072 are carried across. For example 65536|32|2 copies as 65536.
     */
    protected int extendedFlags;
    protected boolean priorityMode;
    protected AgcConfig audioSink;
    protected int mediaCount;
    protected boolean stateFlag;
    protected int mediaFlags;
    protected long lastStatusTime;
    /**
     * In seconds, from the channel details; getLimits and setLimits read and write the same value.
     */
    protected int maxVoiceMessageDuration;
    @Nullable
    protected CallQueue dispatchState;

    /**
     * Defaults: no real name, not owner, connected, entry type 1.
     */
    public Channel2(String name) {
        this(name, null, false, true, 1);
    }

    public Channel2(String name, boolean isOwner, boolean connected) {
        this(name, null, isOwner, connected, 1);
    }

    /**
     * Of the roles, only the owner bit can be set here; others arrive later through the role
     * setters or cleanRoles.
     */
    public Channel2(String name, String realName, boolean isOwner, boolean connected, int type) {
        super(type);

        // Properties.
        description = "";
        owner = "";
        passwordHash = null;
        privileged = false;
        secondaryOption = false;
        ignoreUntrusted = false;
        featureEnabled = true;
        allowImages = true;
        allowTextMessages = true;
        selectionIndex = -1;
        modeValue = Integer.MIN_VALUE;
        channelType = ChannelType.OPEN;
        extendedFlags = 0;
        mediaFlags = 0;
        super.contactName = name;
        super.conversationName = realName;
        roleBits = isOwner ? RoleFlag.ROLE_OWNER.getMask() : 0;
        this.connected = connected;

        // Dependents.
        userStore = new UserList();
        moderators = new ArrayList<>();
        adminUsers = new ArrayList<>();
        trustedUsers = new ArrayList<>();
        mutedUsers = new ArrayList<>();

        // Setup history profile.
        if (historyStore != null) {
            historyStore.setTitle(name);
        }
    }

    /**
     * Builds a channel from one directory JSON entry. It returns null for null JSON, a missing or
     * empty "name", or a name AdhocChat recognises as an adhoc id, so callers must handle null.
     */
    public static Channel2 fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        String name = json.optString("name", "");
        if (ImageUtils.isEmpty(name)) {
            return null;
        }
        if (AdhocChat.isAdhocId(name)) {
            return null;
        }

        Channel2 channel = new Channel2(name);
        // Assigned directly; only owner, type, password flag and description go through their
        // setters.
        channel.subscriberCount = json.optInt("subscribers");
        channel.setOwner(json.optString("owner"));
        // A missing "channelType" falls back to OPEN's code. Since the user store of a fresh
        // channel is empty, the reset setChannelType may trigger loses nothing.
        channel.setChannelType(ChannelType.fromCode(json.optInt("channelType",
            ChannelType.OPEN.getCode())));
        channel.setPasswordProtected(json.optBoolean("passwordProtected"));
        channel.setDescription(json.optString("description"));
        channel.onlineCount = json.optInt("onlineCount");
        // Zeroed so that only a parsed profile timestamp can set it below.
        channel.syncStamp = 0;

        channel.priorityMode = json.optBoolean("priorityMode");
        JSONObject profileJson = json.optJSONObject("profile");
        if (profileJson != null) {
            // The parsed settings serve only for their timestamp and the sameness check;
            // historyStore itself is not replaced by them here.
            Peer cs = ChannelSettings.fromJson(profileJson);
            Peer ps = channel.historyStore;
            if (cs != null) {
                if (ps != null) {
                    // With an existing profile, syncStamp always takes the parsed timestamp, and
                    // the title is re-applied only when both profiles describe the same thing.
                    boolean same = ps.isSameAs(cs);
                    channel.syncStamp = cs.getTimestamp();
                    if (same) {
                        ps.setTitle(channel.contactName);
                    }
                } else {
                    // Without an existing profile the parsed timestamp is copied in only when it
                    // differs; the outcome is the same value either way.
                    long ts = cs.getTimestamp();
                    if (ts != channel.syncStamp) {
                        channel.syncStamp = ts;
                    }
                }
            }
            // Re-read after the block above. When the profile is ChannelSettings, its source text
            // replaces the "description" read from the JSON, with null becoming "".
            ps = channel.historyStore;
            if (ps instanceof ChannelSettings) {
                String desc = ps.getSource();
                channel.description = (desc != null) ? desc : "";
            }
        }

        return channel;
    }

    @Override
    public boolean isNotAdapter() {
        // False only for AdhocChat and its subclasses.
        return !(this instanceof AdhocChat);
    }

    public final String getOwner() {
        return owner;
    }

    /**
     * Returns true only when ContactNames.namesEqual finds the names different, so a caller can
     * skip work when nothing changed; its equality rule decides what counts as a change.
     */
    public final boolean setOwner(String value) {
        if (!ContactNames.namesEqual(value, owner)) {
            owner = value;
            return true;
        }
        return false;
    }

    public final boolean isOwner() {
        return (roleBits & RoleFlag.ROLE_OWNER.getMask()) != 0;
    }

    /**
     * Becoming owner also clears the muted bit; losing ownership leaves every other bit. For
     * example, MUTED with true gives OWNER and returns true, and a second identical call returns
     * false.
     */
    public final boolean setOwnerRole(boolean isOwner) {
        RoleFlag ownerFlag = RoleFlag.ROLE_OWNER;
        RoleFlag mutedFlag = RoleFlag.ROLE_MUTED;
        int temp = roleBits;
        if (isOwner) {
            temp |= ownerFlag.getMask();
            temp &= ~(mutedFlag.getMask());
        } else {
            temp &= ~(ownerFlag.getMask());
        }
        if (temp != roleBits) {
            roleBits = temp;
            return true;
        }
        return false;
    }

    public final boolean isOwnerOrAdmin() {
        return (roleBits & RoleFlag.ROLE_OWNER.getMask()) != 0 || (roleBits & RoleFlag.ROLE_ADMIN.getMask()) != 0;
    }

    @Override
    public int getRole() {
        // Collapses the role bits to 3 for owner or admin and 0 otherwise.
        return isOwnerOrAdmin() ? 3 : 0;
    }

    /**
     * Moderator excludes admin and muted; owner is left as it is. Unlike setOwnerRole this reports
     * no change.
     */
    public final void setModeratorRole(boolean isModerator) {
        RoleFlag moderatorFlag = RoleFlag.ROLE_MODER;
        int temp = roleBits;
        if (isModerator) {
            temp |= (moderatorFlag.getMask());
            temp &= ~(
                RoleFlag.ROLE_ADMIN.getMask() |
                RoleFlag.ROLE_MUTED.getMask());
        } else {
            temp &= ~(moderatorFlag.getMask());
        }
        roleBits = temp;
    }

    public final boolean isOwnerAdminOrModerator() {
        return (roleBits & RoleFlag.ROLE_OWNER.getMask()) != 0 || (roleBits & RoleFlag.ROLE_ADMIN.getMask()) != 0
            || (roleBits & RoleFlag.ROLE_MODER.getMask()) != 0;
    }

    /**
     * Admin excludes moderator and muted, mirroring setModeratorRole.
     */
    public final void setAdminRole(boolean isAdmin) {
        RoleFlag adminFlag = RoleFlag.ROLE_ADMIN;
        int temp = roleBits;
        if (isAdmin) {
            temp |= (adminFlag.getMask());
            temp &= ~(
                RoleFlag.ROLE_MODER.getMask() |
                RoleFlag.ROLE_MUTED.getMask());
        } else {
            temp &= ~(adminFlag.getMask());
        }
        roleBits = temp;
    }

    public final boolean isMutedRole() {
        return (roleBits & RoleFlag.ROLE_MUTED.getMask()) != 0;
    }

    /**
     * Sets or clears muted alone, even alongside owner or admin; cleanRoles is what drops such
     * overlaps.
     */
    public final void setMutedRole(boolean isMuted) {
        RoleFlag mutedFlag = RoleFlag.ROLE_MUTED;
        int temp = roleBits;
        if (isMuted) {
            temp |= mutedFlag.getMask();
        } else {
            temp &= ~(mutedFlag.getMask());
        }
        roleBits = temp;
    }

    public final boolean isTrusted() {
        return (roleBits & RoleFlag.ROLE_TRUST.getMask()) != 0;
    }

    public final void setTrustRole(boolean isTrust) {
        RoleFlag trustFlag = RoleFlag.ROLE_TRUST;
        int temp = roleBits;
        if (isTrust) {
            temp |= (trustFlag.getMask());
        } else {
            temp &= ~(trustFlag.getMask());
        }
        roleBits = temp;
    }

    // Higher roles drop the lower roles they include.
    public final void cleanRoles(int value) {
        RoleFlag moderFlag = RoleFlag.ROLE_MODER;
        RoleFlag mutedFlag = RoleFlag.ROLE_MUTED;
        // Only the highest role present acts, so lower pairs below it are kept.
        // OWNER|ADMIN|MODER|MUTED becomes OWNER|ADMIN|MODER, while ADMIN|MODER|MUTED becomes
        // ADMIN. The result replaces roleBits whole.
        if ((value & RoleFlag.ROLE_OWNER.getMask()) != 0) {
            value &= ~(mutedFlag.getMask());
        } else if ((value & RoleFlag.ROLE_ADMIN.getMask()) != 0) {
            value &= ~(
                moderFlag.getMask() |
                mutedFlag.getMask());
        } else if ((value & moderFlag.getMask()) != 0) {
            value &= ~(mutedFlag.getMask());
        }
        roleBits = value;
    }

    /**
     * Owners, admins and moderators may always talk. Everyone else needs a ChannelSettings profile
     * allowing talk, plus the trusted bit on protected channels, and no broadcast type otherwise.
     * Without such a profile they may not talk.
     */
    public boolean canTalk() {
        if (isOwnerAdminOrModerator()) {
            return true;
        }
        if (historyStore instanceof ChannelSettings cs) {
            if (cs.isAllowTalkingToAdmins()) {
                if (isProtected()) {
                    return isTrusted();
                }
                return !isBroadcast();
            }
        }
        return false;
    }

    public final int getRoleBits() {
        return roleBits;
    }

    public final boolean isAllowTextMessages() {
        return allowTextMessages;
    }

    public final void setAllowTextMessages(boolean value) {
        allowTextMessages = value;
    }

    /**
     * Members of a managed channel that only listen cannot talk or send to it.
     */
    public final boolean isListenOnly() {
        return listenOnly;
    }

    /**
     * Replies in text to the channel are allowed.
     */
    public final boolean isReplyAllowed() {
        return allowTextMessages;
    }

    public final void setListenOnly(boolean value) {
        listenOnly = value;
    }

    /**
     * Talk is refused: a listen-only channel, unless one is its owner, an admin or a moderator.
     */
    public final boolean isTalkDisabled() {
        return listenOnly && !isOwnerAdminOrModerator();
    }

    /**
     * The channel stays connected by itself (it cannot be disconnected).
     */
    public final boolean isAutoConnected() {
        return noDisconnect;
    }

    /**
     * The connect button is hidden for the channel.
     */
    public final boolean isConnectDisabled() {
        return hidePowerButton;
    }

    /**
     * The channel's details (get_metadata) have come in.
     */
    public final boolean isDetailsLoaded() {
        // True once the inherited profile is present, as hasProfile reports it.
        return hasProfile();
    }

    public final void setNoDisconnect(boolean value) {
        noDisconnect = value;
    }

    public final void setHidePowerButton(boolean value) {
        hidePowerButton = value;
    }

    public final void setAllowAlerts(boolean value) {
        allowAlerts = value;
    }

    public final int getAlertLevel() {
        return alertLevel;
    }

    /**
     * A prompt waiting for the user in the channel's options; no server message sets one.
     */
    public final boolean hasPendingPrompt() {
        return false;
    }

    public final void setAlertLevel(int level) {
        alertLevel = level;
    }

    public final void setAllowLocations(boolean value) {
        allowLocations = value;
    }

    public final boolean isAllowLocations() {
        return allowLocations;
    }

    @Override
    public boolean canSendLocation() {
        return allowLocations;
    }

    public final boolean isAllowAlerts() {
        return allowAlerts;
    }

    /**
     * An alert that reached no one still counts as sent where the channel keeps its history on the
     * server (its settings' cloud history), since later comers get it from there.
     */
    public final boolean allowsEmptyAlerts() {
        Peer settings = getPeer();
        return settings instanceof ChannelSettings && ((ChannelSettings) settings).isCloudHistory();
    }

    /**
     * Call alerts to the channel: a managed channel allows them by its client settings, any other
     * channel to those who may talk in it.
     */
    public final boolean canSendAlertsManaged() {
        return isAllowAlerts();
    }

    /**
     * The non-managed rule: whoever may talk may send alerts, by canTalk.
     */
    public final boolean canSendAlerts() {
        return canTalk();
    }

    /**
     * Same answer as canSendAlertsManaged.
     */
    public final boolean isAllowedMode() {
        return canSendAlertsManaged();
    }

    /**
     * The user's alert level for the channel is not off (-1, not known yet, counts as on).
     */
    public final boolean isAlertEnabled() {
        return getAlertLevel() != 0;
    }

    /**
     * Locations may be sent to it: a managed channel by its client settings, any other by its
     * channel settings.
     */
    public final boolean supportsAlerts(boolean managed) {
        if (managed) {
            return isAllowLocations();
        }
        Peer settings = getPeer();
        // Without a ChannelSettings profile locations are allowed.
        return !(settings instanceof ChannelSettings) || ((ChannelSettings) settings).isAllowLocations();
    }

    /**
     * Listen-only members send nothing to the channel.
     */
    public final boolean isAlertable() {
        return !isListenOnly();
    }

    /**
     * Only owners and administrators send messages while the channel is in limited mode.
     */
    public final boolean isModeratedOnly() {
        return isLimitedFlag();
    }

    /**
     * Messages in it can be rated, unless its settings turn reputation off.
     */
    public final boolean isRatable() {
        Peer settings = getPeer();
        return !(settings instanceof ChannelSettings) || ((ChannelSettings) settings).isRepAllowed();
    }

    @Override
    public final boolean isRateable() {
        return isRatable();
    }

    public final boolean isFeatureEnabled() {
        return featureEnabled;
    }

    public final void setFeatureEnabled(boolean value) {
        featureEnabled = value;
    }

    public boolean isAllowImages() {
        return allowImages;
    }

    public final void setAllowImages(boolean value) {
        allowImages = value;
    }

    public final boolean isIgnoreUntrusted() {
        return ignoreUntrusted;
    }

    public final void setIgnoreUntrusted(boolean value) {
        ignoreUntrusted = value;
    }

    /**
     * Feature flag 0x4000, as ChatUser reads it (ContactList keeps flagged channels by it).
     */
    @Override
    public boolean isFlagged() {
        return (featureFlags & 0x4000L) == 0x4000L;
    }

    public final boolean isStateFlag() {
        return stateFlag;
    }

    public final void setStateFlag(boolean value) {
        stateFlag = value;
    }

    public final boolean isPrivileged() {
        return privileged;
    }

    public final void setPrivileged(boolean value) {
        privileged = value;
    }

    public final boolean isSecondaryOption() {
        return secondaryOption;
    }

    public final void setSecondaryOption(boolean value) {
        secondaryOption = value;
    }

    public final void setMediaFlags(int value) {
        mediaFlags = value;
    }

    public final int getMediaFlags() {
        return mediaFlags;
    }

    public final int getSelectionIndex() {
        return selectionIndex;
    }

    public final void setSelectionIndex(int value) {
        selectionIndex = value;
    }

    /**
     * Only ever moves forward. With 10 stored, 12 is stored and returns true; then 11 returns
     * false and changes nothing.
     */
    public final boolean updateLastSeq(long value) {
        if (sequenceNumber < value) {
            sequenceNumber = value;
            return true;
        }
        return false;
    }

    /**
     * Returns whether the mode changed, so a repeated value reports false.
     */
    public final boolean updateMode(int value) {
        if (modeValue != value) {
            modeValue = value;
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public String getLabel() {
        // The label depends only on whether a dispatch queue is attached.
        return (dispatchState != null) ? "dispatch_channel" : "channel";
    }

    public final int getModeValue() {
        int temp = modeValue;
        if (temp == Integer.MIN_VALUE) {
            return 0;
        }
        return temp;
    }

    public final int getMediaCount() {
        return mediaCount;
    }

    public final void setMediaCount(int value) {
        mediaCount = value;
    }

    @Nullable
    public final AgcConfig getAudioSink() {
        return audioSink;
    }

    public final void setAudioSink(@Nullable AgcConfig sink) {
        audioSink = sink;
    }

    @NonNull
    @Override
    public String toString() {
        return "channel " + contactName;
    }

    public void setSubscriberCount(int value) {
        subscriberCount = value;
    }

    public void setOnlineCount(int value) {
        onlineCount = value;
    }

    public int getOnlineCount() {
        return onlineCount;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null is stored as "", so getDescription never returns null.
     */
    public void setDescription(String value) {
        description = (value != null) ? value : "";
    }

    public final boolean hasPasswordText() {
        return !ImageUtils.isEmpty(passwordHash);
    }

    public final String getPasswordHash() {
        return passwordHash;
    }

    /**
     * Empty text clears the hash to null instead of storing it.
     */
    public final void setPasswordHash(String value) {
        if (!ImageUtils.isEmpty(value)) {
            passwordHash = value;
        } else {
            passwordHash = null;
        }
    }

    public final boolean isPasswordProtected() {
        return passwordProtected;
    }

    /**
     * Turning protection off also drops any stored hash; turning it on keeps the hash.
     */
    public final void setPasswordProtected(boolean value) {
        passwordProtected = value;
        if (!value) {
            setPasswordHash(null);
        }
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void setConnected(boolean value) {
        connected = value;
    }

    /**
     * A connect was asked for and the server's status for the channel has not come yet.
     */
    public final boolean isConnecting() {
        return connecting;
    }

    public final void setConnecting(boolean value) {
        connecting = value;
    }

    public final void setConnectFailed(boolean value) {
        connectFailed = value;
    }

    /**
     * The last connect was refused (its password did not match); the next status clears it.
     */
    public final boolean hasInvalidPassword() {
        return connectFailed;
    }

    /**
     * The phone verification the channel asks of its users (its settings' verified-phone level), 0
     * when none or before its details have come.
     */
    public final int getRequiredVerification() {
        Peer settings = getPeer();
        return (settings instanceof ChannelSettings) ? ((ChannelSettings) settings).getRequireVerifiedPhone() : 0;
    }

    public final int getVerificationState() {
        // Same value as getRequiredVerification.
        return getRequiredVerification();
    }

    /**
     * What the server last asked of the user for want of a verified phone ("no phone"): 1 to talk,
     * 2 for anything on a protected channel, 0 nothing.
     */
    public final int getPhoneMode() {
        return phoneMode;
    }

    public final void setPhoneMode(int value) {
        phoneMode = value;
    }

    /**
     * The user asked to connect, so a disconnect the server reports is unexpected.
     */
    public final boolean isConnectRequested() {
        return connectRequested;
    }

    public final void setConnectRequested(boolean value) {
        connectRequested = value;
    }

    /**
     * The channel's vote count as its status gave it ("votes").
     */
    public final int getLimitedCount() {
        return votes;
    }

    public final void setVotes(int value) {
        votes = value;
    }

    /**
     * Voting is on where its items can be voted on (canVote).
     */
    @Override
    public boolean isVotingEnabled() {
        // Whatever the inherited canVote decides.
        return canVote();
    }

    /**
     * An image's review status is shown in a channel whose images are moderated.
     */
    public final boolean isImageStatusVisible() {
        return isModerated();
    }

    /**
     * The channel has moderators.
     */
    /**
     * Flag 2, under which the emergency button's readers (EmergencyButton.wrap, the PTT button
     * screen) take the emergency channel as unavailable.
     */
    public final boolean isEmergencyChannel() {
        return isFlag2();
    }

    public final boolean isModerated() {
        // Depends on the moderators name list alone, not on admins or loaded users, so it is false
        // until that list is filled.
        return !moderators.isEmpty();
    }


    @NonNull
    @Override
    public final ChannelType getChannelType() {
        return channelType;
    }

    public final void setChannelType(ChannelType value) {
        // Switching into or out of a protected type invalidates the user store.
        if ((channelType == ChannelType.PROTECTED || channelType == ChannelType.PROTECTED_PLUS) !=
            (value == ChannelType.PROTECTED || value == ChannelType.PROTECTED_PLUS)) {
            // OPEN to BROADCAST or PROTECTED to PROTECTED_PLUS keeps the store; OPEN to PROTECTED
            // resets it.
            userStore.reset();
        }
        channelType = value;
    }

    public final boolean hasPassword() {
        // True when the channel is flagged protected or a hash is stored, either one.
        return passwordProtected || hasPasswordText();
    }

    public final boolean isBroadcast() {
        return channelType == ChannelType.BROADCAST;
    }

    public final boolean isProtected() {
        return channelType == ChannelType.PROTECTED ||
            channelType == ChannelType.PROTECTED_PLUS;
    }

    /**
     * Trusted users count only in protected channels.
     */
    public final boolean canManageTrusted() {
        return isProtected();
    }

    /**
     * Bit 1 is the password flag. The type follows the first bit found in the order 2, 8, 4: flags
     * 14 give BROADCAST, 12 give PROTECTED_PLUS, 0 gives OPEN. Flags without bit 1 also clear any
     * stored hash through setPasswordProtected.
     */
    public final void applyFlags(int flags) {
        protocolFlags = flags;
        ChannelType channelType;
        boolean passwordProtected = (flags & 1) != 0;
        setPasswordProtected(passwordProtected);
        if ((flags & 2) != 0) {
            channelType = ChannelType.BROADCAST;
        } else if ((flags & 8) != 0) {
            channelType = ChannelType.PROTECTED_PLUS;
        } else if ((flags & 4) != 0) {
            channelType = ChannelType.PROTECTED;
        } else {
            channelType = ChannelType.OPEN;
        }
        setChannelType(channelType);
    }

    public final boolean isOpenExtendedFlag() {
        return (extendedFlags & 65536) != 0;
    }

    /**
     * Bit 65536 is kept by copyTo and copyPendingTo. Returns whether the bit actually changed.
     */
    public final boolean setOpenExtendedFlag(boolean value) {
        int ef = extendedFlags;
        if (value) {
            ef |= 65536;
        } else {
            ef &= ~65536;
        }
        if (ef != extendedFlags) {
            extendedFlags = ef;
            return true;
        }
        return false;
    }

    /**
     * Bit 1, a session bit: onStop clears it and copies drop it.
     */
    public final void setOpenFlag(boolean value) {
        int ef = extendedFlags;
        if (value) {
            ef |= 1;
        } else {
            ef &= ~1;
        }
        extendedFlags = ef;
    }

    public final boolean isOpenFlag() {
        return (extendedFlags & 1) != 0;
    }

    /**
     * Bit 131072, also kept across copies; returns whether it changed.
     */
    public final boolean setLimitedExtendedFlag(boolean value) {
        int ef = extendedFlags;
        if (value){
            ef |= 131072;
        }
        else {
            ef &= ~131072;
        }
        if (ef != extendedFlags) {
            extendedFlags = ef;
            return true;
        }
        return false;
    }
    public final boolean isLimitedExtendedFlag() {
        return ((extendedFlags & 131072) != 0);
    }

    /**
     * Extended flag 32: the channel's administrators and moderators are in, as the server gave
     * them (SessionManager.requestChannelModerators).
     */
    public final boolean isModeratorListLoaded() {
        return (extendedFlags & 32) != 0;
    }

    /**
     * Set only, never cleared here. Reset clears it with the rest of extendedFlags, and copies
     * drop it as a low bit, so a copied channel must load its moderators again.
     */
    public final void setModeratorListLoaded() {
        extendedFlags |= 32;
    }

    /**
     * Bit 2, read by isModeratedOnly; onStop clears it.
     */
    public final void setLimitedFlag(boolean value) {
        int ef = extendedFlags;
        if (value) {
            ef |= 2;
        } else {
            ef &= ~2;
        }
        extendedFlags = ef;
    }

    public final boolean isLimitedFlag() {
        return (extendedFlags & 2) != 0;
    }

    public final boolean isFlag1() {
        return (channelFlags & 1) != 0;
    }

    public final void setBitFlag1(boolean newValue) {
        int flags = channelFlags;
        if (newValue) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
        channelFlags = flags;
    }

    public final boolean isFlag32() {
        return (channelFlags & 32) != 0;
    }

    public final void setBitFlag32(boolean newValue) {
        int flags = channelFlags;
        if (newValue) {
            flags |= 32;
        } else {
            flags &= ~32;
        }
       channelFlags = flags;
    }

    public boolean isFlag2() {
        return (channelFlags & 2) != 0;
    }

    public final void setBitFlag2(boolean newValue) {
        int flags = channelFlags;
        if (newValue) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
        channelFlags = flags;
    }

    public boolean isFlag8() {
        return (channelFlags & 8) != 0;
    }

    public final void setBitFlag8(boolean newValue) {
        int flags = channelFlags;
        if (newValue) {
            flags |= 8;
        } else {
            flags &= ~8;
        }
        channelFlags = flags;
    }

    @Override
    public boolean isMesh(boolean fromFlags) {
        if (fromFlags) {
            return (channelFlags & 16) != 0;
        }
        ChannelSettings cs = (ChannelSettings)historyStore;
        return (cs != null) && cs.isMesh();
    }

    public final void setMeshFlag(boolean newValue) {
        int flags = channelFlags;
        if (newValue) {
            flags |= 16;
        } else {
            flags &= ~16;
        }
        channelFlags = flags;
    }

    public boolean isFlag4() {
        return (channelFlags & 4) != 0;
    }

    public final void setBitFlag4(boolean newValue) {
        int flags = channelFlags;
        if (newValue) {
            flags |= 4;
        } else {
            flags &= ~4;
        }
        channelFlags = flags;
    }

    @Override
    public final boolean hasProtocolFlag16() {
        return (protocolFlags & 16) != 0;
    }

    @Override
    public final boolean isOnline() {
        return true;
    }

    @Override
    public boolean isHidden() {
        // True when there is no profile; otherwise the profile's isRepAllowed value.
        ChannelSettings cs = (ChannelSettings)historyStore;
        return (cs == null) || cs.isRepAllowed();
    }

    /**
     * Images are premoderated (img "premod"), so a reported image is declined as well.
     */
    public final boolean hidesReportedImages() {
        ChannelSettings cs = (ChannelSettings)historyStore;
        return (cs != null) && (cs.getImg() == 2);
    }

    public final ExternalLink getController() {
        return dispatchController;
    }

    /**
     * The cross-link the contact list names for this channel (dispatchController).
     */
    public final void setCrosslink(ExternalLink crosslink) {
        dispatchController = crosslink;
    }

    /**
     * The cross-links this channel is shared with (audioBuffer), as the contact list reads them.
     */
    public final void setSharedWith(SortedObjectList sharedWith) {
        audioBuffer = sharedWith;
    }

    @Override
    public final boolean isExpanded() {
        return true;
    }

    @Override
    public final int getStatus() {
        return status;
    }

    /**
     * The user's role bits in this channel.
     */
    @Override
    public final int getAccessLevel() {
        return roleBits;
    }

    public final boolean isPriorityMode() {
        return priorityMode;
    }

    public final void setPriorityMode(boolean value) {
        priorityMode = value;
    }

    /**
     * The channel's limit on voice message length in seconds, from its settings; 0 for none.
     */
    public final int getMessageDurationLimit() {
        return maxVoiceMessageDuration;
    }

    public final void setMaxVoiceMessageDuration(int seconds) {
        maxVoiceMessageDuration = seconds;
    }

    /**
     * The channel's limits as the channel details give them (the voice message length limit).
     */
    public final int getLimits() {
        return maxVoiceMessageDuration;
    }

    public final void setLimits(int limits) {
        maxVoiceMessageDuration = limits;
    }

    @Override
    public int getSubscriberCount() {
        return subscriberCount;
    }

    public final BaseChannelUser getCurrentSpeaker() {
        return currentSpeaker;
    }

    public final BaseChannelUser getModeratorSpeaker() {
        return pendingSpeaker;
    }

    public final RateState getActiveSpeakerOrNull() {
        return activeSpeakerOrNull();
    }

    /**
     * An invalid state is nulled on read, so later calls return null at once without checking it
     * again.
     */
    public final RateState activeSpeakerOrNull() {
        RateState as = activeSpeaker;
        if (as != null) {
            if (as.isValid()) {
                return as;
            }
            activeSpeaker = null;
        }
        return null;
    }

    public final void setRestrictUntil(long value) {
        restrictUntil = (value <= 0) ? 0 : value;
    }

    /**
     * Time left on the ServerClock device clock. With the deadline 3000 ms ahead it returns 3000;
     * at or after the deadline, or with none set, it returns 0.
     */
    public final long remainingRestrictionMs() {
        if (restrictUntil > 0) {
            long time = ServerClock.getDeviceTime();
            if (time < restrictUntil) {
                return restrictUntil - time;
            }
        }
        return 0;
    }

    @Nullable
    @Override
    public Peer createProfile() {
        // Channels use ChannelSettings profiles, which the instanceof checks throughout this class
        // rely on.
        return new ChannelSettings();
    }

    @Override
    public void onStateChanged(int status) {
        super.onStateChanged(status);
        if (status == 6) {
            // modeStartTime feeds checkTimeout and lastStatusTime feeds remainingCooldownMs, so
            // both start together.
            modeStartTime = SystemClock.elapsedRealtime();
            lastStatusTime = SystemClock.elapsedRealtime();
        } else if (status == 0) {
            userStore.reset();
            currentSpeaker = null;
            pendingSpeaker = null;
            activeSpeaker = null;
            restrictUntil = 0;
            // modeValue returns to unset only when the inherited status field is not 0 after the
            // base call.
            if (super.status != 0) {
                modeValue = Integer.MIN_VALUE;
            }
            if (dispatchState != null) {
                dispatchState.reset();
            }
        } else if (status == 2) {
            lastStatusTime = 0;
        }
    }

    @Override
    public void reset() {
        super.reset();
        onlineCount = 0;
        subscriberCount = 0;
        userStore.reset();
        // Each list is cleared under its own lock, one at a time, so no two locks are held
        // together.
        synchronized (mutedUsers) {
            mutedUsers.clear();
        }
        synchronized (trustedUsers) {
            trustedUsers.clear();
        }
        synchronized (adminUsers) {
            adminUsers.clear();
        }
        synchronized (moderators) {
            moderators.clear();
        }
        connected = true;
        modeStartTime = 0;
        description = "";
        owner = "";
        passwordHash = null;
        privileged = false;
        secondaryOption = false;
        extendedFlags = 0;
        ignoreUntrusted = false;
        featureEnabled = true;
        allowImages = true;
        allowTextMessages = true;
        selectionIndex = -1;
        sequenceNumber = 0;
        modeValue = Integer.MIN_VALUE;
        currentSpeaker = null;
        pendingSpeaker = null;
        activeSpeaker = null;
        passwordProtected = false;
        channelType = ChannelType.OPEN;
        roleBits = 0;
        restrictUntil = 0;
        protocolFlags = 0;
        channelFlags = 0;
        mediaFlags = 0;
        mediaCount = 0;
    }

    @Override
    public void onStop(boolean error) {
        super.onStop(error);
        if (!error) {
            ignoreUntrusted = false;
        }
        setOpenFlag(false);
        setLimitedFlag(false);
        selectionIndex = -1;
    }

    /**
     * A loaded user's own flag decides, and the list is read only when the user is not in
     * userStore. With "Bob" in adminUsers but a loaded Bob without the admin role, this returns
     * false.
     */
    public final boolean isAdminUser(String name) {
        if (!ImageUtils.isEmpty(name)) {
            ChannelUser user = userStore.findUser(name);
            if (user != null) {
                return user.isAdmin();
            }
            synchronized (adminUsers) {
                return ListUtils.containsIgnoreCase(adminUsers, name);
            }
        }
        return false;
    }

    /**
     * Same rule as isAdminUser: the loaded user first, then the name list.
     */
    public final boolean isMutedUser(String name) {
        ChannelUser user = userStore.findUser(name);
        if (user != null) {
            return user.isMuted();
        }
        synchronized (mutedUsers) {
            return ListUtils.containsIgnoreCase(mutedUsers, name);
        }
    }

    public final boolean isModeratorUser(String name) {
        if (!ImageUtils.isEmpty(name)) {
            ChannelUser user = userStore.findUser(name);
            if (user != null) {
                return user.isModerator();
            }
            synchronized (moderators) {
                return ListUtils.containsIgnoreCase(moderators, name);
            }
        }
        return false;
    }

    public final boolean isTrustedUser(String name) {
        ChannelUser user = userStore.findUser(name);
        if (user != null) {
            return user.isTrusted();
        }
        synchronized (trustedUsers) {
            return ListUtils.containsIgnoreCase(trustedUsers, name);
        }
    }

    /**
     * Compares with the owner name ignoring case. A null owner compares against "", which no
     * non-empty name matches, so the result is false.
     */
    public final boolean isNamedUser(String name) {
        if (!ImageUtils.isEmpty(name)) {
            String item = owner;
            return (item != null) ? item.equalsIgnoreCase(name) : "".equalsIgnoreCase(name);
        }
        return false;
    }

    public boolean isIsolated() {
        return false;
    }

    public final void updateUserStore(SortedObjectList users) {
        // Ignored while status is 0, so a list arriving after leaving does not refill the store.
        if (status != 0) {
            synchronized (userStore) {
                userStore.setItems(users);
            }
        }
    }

    public final void clearUserStore() {
        userStore.setLoading();
    }

    public final void refreshUserStore() {
        userStore.refresh();
    }

    public final UserList getUserStore() {
        return userStore;
    }

    /**
     * The channel's users as last synced, null until they were synced once.
     */
    @Nullable
    public final SortedObjectList getLastUserSync() {
        return userStore.snapshot(null, null);
    }

    /**
     * Null for an empty name; otherwise the lookup holds the userStore lock.
     */
    public final ChannelUser findUser(String name) {
        if (!ImageUtils.isEmpty(name)) {
            synchronized (userStore) {
                return userStore.findUser(name);
            }
        }
        return null;
    }

    public final ChannelUser findUserByContact(ChatUser user) {
        if (user != null) {
            return findUser(user.contactName);
        }
        return null;
    }

    /**
     * Copies in two phases: snapshots under the source locks, then writes under the target locks.
     * No source and target lock are ever held together, and copying a channel onto itself keeps
     * its data, because the snapshots are taken before the clears.
     */
    public void copyPermissionsTo(Channel2 target) {
        if (target != null) {
            UserList temp = new UserList();
            ArrayList<String> admins, muted, trusted, mods;
            synchronized (mutedUsers) {
                muted = new ArrayList<>(mutedUsers);
            }
            synchronized (trustedUsers) {
                trusted = new ArrayList<>(trustedUsers);
            }
            synchronized (adminUsers) {
                admins = new ArrayList<>(adminUsers);
            }
            synchronized (moderators) {
                mods = new ArrayList<>(moderators);
            }
            synchronized (userStore) {
                temp.copyFrom(userStore);
            }
            synchronized (target.mutedUsers) {
                target.mutedUsers.clear();
                target.mutedUsers.addAll(muted);
            }
            synchronized (target.trustedUsers) {
                target.trustedUsers.clear();
                target.trustedUsers.addAll(trusted);
            }
            synchronized (target.adminUsers) {
                target.adminUsers.clear();
                target.adminUsers.addAll(admins);
            }
            synchronized (target.moderators) {
                target.moderators.clear();
                target.moderators.addAll(mods);
            }
            synchronized (target.userStore) {
                target.userStore.copyFrom(temp);
            }
        }
    }

    @Override
    public final void copyStateLight(ChatEntry target) {
        super.copyStateLight(target);
        if (target instanceof Channel2 c2) {
            c2.roleBits = roleBits;
        }
    }

    @Override
    protected void copyStateTo(ChatEntry target) {
        super.copyStateTo(target);
    }

    /**
     * Full copy. The speakers, profile, controller, shared-with list and audio sink are shared by
     * reference, while the dispatch queue is duplicated. channelType is assigned without
     * setChannelType, so the target's user store is not reset for a type change. alertLevel and
     * the connect-status fields are not copied.
     */
    protected void copyTo(Channel2 target) {
        copyPermissionsTo(target);
        target.onlineCount = onlineCount;
        target.subscriberCount = subscriberCount;
        target.description = description;
        target.owner = owner;
        target.passwordHash = passwordHash;
        target.privileged = privileged;
        target.secondaryOption = secondaryOption;
        target.passwordProtected = passwordProtected;
        target.channelType = channelType;
        target.roleBits = roleBits;
        target.restrictUntil = restrictUntil;
        // Session bits below 65536 are dropped; see extendedFlags.
        target.extendedFlags = extendedFlags & ~65535;
        target.connected = connected;
        target.historyStore = historyStore;
        target.ignoreUntrusted = ignoreUntrusted;
        target.featureEnabled = featureEnabled;
        target.allowImages = allowImages;
        target.noDisconnect = noDisconnect;
        target.hidePowerButton = hidePowerButton;
        target.listenOnly = listenOnly;
        target.allowAlerts = allowAlerts;
        target.allowLocations = allowLocations;
        target.allowTextMessages = allowTextMessages;
        target.selectionIndex = selectionIndex;
        target.stateFlag = stateFlag;
        target.sequenceNumber = sequenceNumber;
        target.modeValue = modeValue;
        target.currentSpeaker = currentSpeaker;
        target.pendingSpeaker = pendingSpeaker;
        target.activeSpeaker = activeSpeaker;
        target.protocolFlags = protocolFlags;
        target.channelFlags = channelFlags;
        target.dispatchController = dispatchController;
        target.audioBuffer = audioBuffer;
        target.mediaFlags = mediaFlags;
        target.priorityMode = priorityMode;
        target.maxVoiceMessageDuration = maxVoiceMessageDuration;
        target.audioSink = audioSink;
        target.mediaCount = mediaCount;
        // A fresh CallQueue keeps the source and target from sharing one queue; no queue stays no
        // queue.
        CallQueue state = dispatchState;
        CallQueue copy = null;
        if (state != null) {
            copy = new CallQueue();
            copy.copyFrom(state);
        }
        target.dispatchState = copy;
    }

    @NonNull
    @Override
    public ChatEntry clone() {
        Channel2 temp = new Channel2(contactName, isOwner(), connected);
        copyStateTo(temp);
        copyTo(temp);
        return temp;
    }

    @Override
    public final boolean isSameState(ChatEntry other) {
        return other != null && other.status == status && other instanceof Channel2
            && roleBits == ((Channel2) other).roleBits;
    }

    /**
     * Only pendingSpeaker is updated, and only while status is not 0 and its name matches;
     * userStore and the name lists are untouched.
     */
    public final void updateOperatorBit(String name, RoleFlag flag) {
        if ((status != 0) && !ImageUtils.isEmpty(name)) {
            if ((pendingSpeaker != null) && pendingSpeaker.hasName(name)) {
                pendingSpeaker.addRole(flag);
            }
        }
    }

    public final void updateOperatorRole(String name, RoleFlag flag) {
        if ((status != 0) && !ImageUtils.isEmpty(name)) {
            if ((pendingSpeaker != null) && pendingSpeaker.hasName(name)) {
                pendingSpeaker.removeRole(flag);
            }
        }
    }

    public final void clearPendingSpeaker(String name) {
        if (!ImageUtils.isEmpty(name)) {
            if ((pendingSpeaker != null) && pendingSpeaker.hasName(name)) {
                pendingSpeaker = null;
            }
        }
    }

    /**
     * Ignored while status is 0 or without a current speaker. The speaker must also be a
     * ChannelUser, as the cast requires. A privileged speaker leaves the previous pendingSpeaker
     * in place.
     */
    public final void setSpeaker(
        BaseChannelUser currentSpeaker,
        String moderatorSpeaker,
        BaseChannelUser publicSpeaker,
        RateState restrictedSpeaker) {
        if ((status != 0) && (currentSpeaker != null)) {
            this.currentSpeaker = currentSpeaker;
            ChannelUser user = (ChannelUser)currentSpeaker;
            if (!user.isPrivileged()) {
                pendingSpeaker = currentSpeaker;
            }
            // The restricted state is kept only when it is valid and there is neither a moderator
            // speaker name nor a public speaker.
            RateState state = (restrictedSpeaker != null) && restrictedSpeaker.isValid() &&
                ImageUtils.isEmpty(moderatorSpeaker) && (publicSpeaker == null) ?
                restrictedSpeaker : null;
            if (state != null) {
                ChannelType type = channelType;
                // On protected channels an untrusted speaker also loses it: PROTECTED, an
                // untrusted user and a valid state with no other speakers still leave
                // activeSpeaker null.
                if ((type == ChannelType.PROTECTED) || (type == ChannelType.PROTECTED_PLUS)) {
                    if (!user.isTrusted()) {
                        state = null;
                    }
                }
            }
            activeSpeaker = state;
        }
    }

    /**
     * Mirrors setModeratorRole in the name lists: the name joins moderators and leaves adminUsers
     * and mutedUsers. A matching pendingSpeaker is dropped. The loaded user gets the role through
     * BaseChannelUser.addRole.
     */
    public final void addModerator(String name) {
        if (!ImageUtils.isEmpty(name)) {
            ChannelUser user = userStore.findUser(name);
            if (user != null) {
                ((BaseChannelUser) user).addRole(RoleFlag.ROLE_MODER);
            }
            synchronized (moderators) {
                ListUtils.addIgnoreCase(moderators, name);
            }
            synchronized (adminUsers) {
                ListUtils.removeIgnoreCase(adminUsers, name);
            }
            synchronized (mutedUsers) {
                ListUtils.removeIgnoreCase(mutedUsers, name);
            }
            if ((pendingSpeaker != null) && pendingSpeaker.hasName(name)) {
                pendingSpeaker = null;
            }
        }
    }

    /**
     * Mirrors setAdminRole: the name leaves moderators and mutedUsers, joins adminUsers, and
     * clears a matching pendingSpeaker.
     */
    public final void addAdmin(String name) {
        if (!ImageUtils.isEmpty(name)) {
            ChannelUser user = userStore.findUser(name);
            if (user != null) {
                ((BaseChannelUser) user).addRole(RoleFlag.ROLE_ADMIN);
            }
            synchronized (moderators) {
                ListUtils.removeIgnoreCase(moderators, name);
            }
            synchronized (mutedUsers) {
                ListUtils.removeIgnoreCase(mutedUsers, name);
            }
            synchronized (adminUsers) {
                ListUtils.addIgnoreCase(adminUsers, name);
            }
            if ((pendingSpeaker != null) && pendingSpeaker.hasName(name)) {
                pendingSpeaker = null;
            }
        }
    }

    /**
     * Adds muted only; the admin and moderator lists keep the name.
     */
    public final void addMuted(String name) {
        if (!ImageUtils.isEmpty(name)) {
            ChannelUser user = userStore.findUser(name);
            if (user != null) {
                ((BaseChannelUser) user).addRole(RoleFlag.ROLE_MUTED);
            }
            synchronized (mutedUsers) {
                ListUtils.addIgnoreCase(mutedUsers, name);
            }
        }
    }

    public final void addTrustedUser(String name) {
        if (!ImageUtils.isEmpty(name)) {
            ChannelUser user = userStore.findUser(name);
            if (user != null) {
                ((BaseChannelUser) user).addRole(RoleFlag.ROLE_TRUST);
            }
            synchronized (trustedUsers) {
                ListUtils.addIgnoreCase(trustedUsers, name);
            }
        }
    }

    /**
     * Each remove method drops one role from the loaded user and from one list, and leaves the
     * others.
     */
    public final void removeAdminUser(String name) {
        if (!ImageUtils.isEmpty(name)) {
            ChannelUser user = userStore.findUser(name);
            if (user != null) {
                ((BaseChannelUser) user).removeRole(RoleFlag.ROLE_ADMIN);
            }
            synchronized (adminUsers) {
                ListUtils.removeIgnoreCase(adminUsers, name);
            }
        }
    }

    public final void removeModeratorUser(String name) {
        if (!ImageUtils.isEmpty(name)) {
            ChannelUser user = userStore.findUser(name);
            if (user != null) {
                ((BaseChannelUser) user).removeRole(RoleFlag.ROLE_MODER);
            }
            synchronized (moderators) {
                ListUtils.removeIgnoreCase(moderators, name);
            }
        }
    }

    public final void removeMutedUser(String name) {
        if (!ImageUtils.isEmpty(name)) {
            ChannelUser user = userStore.findUser(name);
            if (user != null) {
                ((BaseChannelUser) user).removeRole(RoleFlag.ROLE_MUTED);
            }
            synchronized (mutedUsers) {
                ListUtils.removeIgnoreCase(mutedUsers, name);
            }
        }
    }

    public final void removeTrustedUser(String name) {
        if (!ImageUtils.isEmpty(name)) {
            ChannelUser user = userStore.findUser(name);
            if (user != null) {
                ((BaseChannelUser) user).removeRole(RoleFlag.ROLE_TRUST);
            }
            synchronized (trustedUsers) {
                ListUtils.removeIgnoreCase(trustedUsers, name);
            }
        }
    }

    /**
     * Replaces the list wholesale and sorts it ignoring case; null leaves it empty. Duplicates in
     * the input are kept.
     */
    public final void setModerators(List<String> all) {
        synchronized (moderators) {
            moderators.clear();
            if (all != null) {
                moderators.addAll(all);
                Collections.sort(moderators, StringUtils.getIgnoreCaseOrder());
            }
        }
    }

    /**
     * Returns the live list itself, so later changes show through it; this class changes it only
     * while holding its lock.
     */
    public final List<String> moderatorList() {
        return moderators;
    }

    public final void setAdminUsers(List<String> users) {
        synchronized (adminUsers) {
            adminUsers.clear();
            if (users != null) {
                adminUsers.addAll(users);
                Collections.sort(adminUsers, StringUtils.getIgnoreCaseOrder());
            }
        }
    }

    public final List<String> adminUserList() {
        return adminUsers;
    }

    /**
     * Null unless both a hash and a name are present. Otherwise it is StringUtils.encodeString of
     * the stored hash followed by the name as ImageUtils.toUpperCaseChars gives it, so the name's
     * case cannot alter the result.
     */
    public final String hashedPassword(String connectName) {
        String result = null;
        String hash = passwordHash;
        if (!ImageUtils.isEmpty(hash) && !ImageUtils.isEmpty(connectName)) {
            StringBuilder temp = new StringBuilder();
            temp.append(hash);
            temp.append(ImageUtils.toUpperCaseChars(connectName));
            result = StringUtils.encodeString(temp.toString());
        }
        return result;
    }

    /**
     * A 5 second window from lastStatusTime: 1200 ms elapsed leaves 3800, 6000 ms leaves 0, and an
     * elapsed time below zero gives the full 5000. It is 0 when the window never started or status
     * 2 cleared it.
     */
    public final int remainingCooldownMs() {
        if (lastStatusTime == 0) {
            return 0;
        }
        long time = SystemClock.elapsedRealtime() - lastStatusTime;
        if (time < 0) {
            return 5000;
        }
        if (time <= 5000L) {
            return (int)(5000L - time);
        }
        // Past the window the cooldown is over.
        return 0;
    }

    @Override
    public final void setCallbacks(@Nullable CounterState primary, @Nullable CounterState secondary) {
        primaryCallback = primary;
        secondaryCallback = secondary;
        CallQueue state = dispatchState;
        if (state != null) {
            state.setLimiter(secondary);
        }
    }

    @Override
    public final boolean checkTimeout(BooleanHolder pending) {
        if (status == 6 && connected) {
            if ((SystemClock.elapsedRealtime() - modeStartTime) >= 15000L) {
                return true;
            }
            pending.setFlag(true);
        }
        return false;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 1);
            json.put("name", contactName);
            String realName = conversationName;
            // A missing real name is written as "".
            json.put("full_name", realName == null ? "" : realName);
            json.put("channel", true);
            json.put("connected", connected);
            String hash = passwordHash;
            if (hash != null) {
                json.put("passwordonlyhash", hash);
            }
            if (!allowImages) {
                json.put("images", false);
            }
            json.put("allow_text_messages", allowTextMessages);
            if (ignoreUntrusted) {
                json.put("ignore_untrusted", true);
            }
            json.put("owner", owner);
            json.put("subscribers", getSubscriberCount());
            json.put("onlineCount", getOnlineCount());
            json.put("description", getDescription());
            json.put("channelType", channelType.getCode());
            json.put("passwordProtected", passwordProtected);
            json.put("priorityMode", priorityMode);
            Peer profile = historyStore;
            if (profile != null) {
                json.put("profile", profile.toJson());
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    // Dispatch support.

    @Override
    public boolean canBePooled() {
        // Dispatch channels are not pooled.
        return dispatchState == null;
    }

    @Nullable
    public final CallQueue getDispatchState() {
        return dispatchState;
    }

    /**
     * The dispatch call queue, as CallChannel names it.
     */
    @Nullable
    @Override
    public final CallQueue getCallStore() {
        return dispatchState;
    }

    @Override
    public final void setCallStore(@Nullable CallQueue value) {
        setDispatchState(value);
    }

    /**
     * Null detaches the queue. The first queue is stored as given, and later ones are copied into
     * it, so anyone holding the queue keeps the same object. The limiter is applied each time.
     * Null with no queue does nothing.
     */
    public final void setDispatchState(@Nullable CallQueue value) {
        if ((dispatchState != null) || (value != null)) {
            if (value == null) {
                dispatchState = null;
                return;
            }
            if (dispatchState == null) {
                dispatchState = value;
            } else {
                dispatchState.copyFrom(value);
            }
            dispatchState.setLimiter(secondaryCallback);
        }
    }

    public final boolean hasDispatchState() {
        // Needs bit 1 of channelFlags as well as a queue; hasDispatchStateSet checks only the
        // queue.
        return (dispatchState != null) && (isFlag1());
    }

    public final boolean hasDispatchStateSet() {
        return dispatchState != null;
    }

    @NonNull
    @Override
    public final ContactBadge getSummary() {
        // A badge carrying the queue's ready count is merged in; without a queue null is merged.
        return super.getSummary().merge((dispatchState != null) ?
            new ContactBadge(dispatchState.getReadyCount(), null) :
            null);
    }

    @Override
    public boolean copyPendingTo(ChatEntry target) {
        super.copyPendingTo(target);
        if (target instanceof Channel2 ch) {
            boolean isDirty = false;
            if (ch.connected != connected) {
                ch.connected = connected;
                isDirty = true;
            }
            ch.onlineCount = onlineCount;
            ch.subscriberCount = subscriberCount;
            ch.description = description;
            ch.owner = owner;
            ch.passwordHash = passwordHash;
            ch.privileged = privileged;
            ch.secondaryOption = secondaryOption;
            ch.passwordProtected = passwordProtected;
            // Assigned directly, bypassing setChannelType, so the target's user store is not reset
            // for a type change.
            ch.channelType = channelType;
            ch.roleBits = roleBits;
            ch.restrictUntil = restrictUntil;
            ch.extendedFlags = extendedFlags & ~65535;
            ch.historyStore = historyStore;
            ch.ignoreUntrusted = ignoreUntrusted;
            ch.featureEnabled = featureEnabled;
            ch.allowImages = allowImages;
            ch.noDisconnect = noDisconnect;
            ch.hidePowerButton = hidePowerButton;
            ch.listenOnly = listenOnly;
            ch.allowAlerts = allowAlerts;
            ch.allowLocations = allowLocations;
            ch.allowTextMessages = allowTextMessages;
            ch.selectionIndex = selectionIndex;
            ch.stateFlag = stateFlag;
            ch.sequenceNumber = sequenceNumber;
            ch.modeValue = modeValue;
            ch.currentSpeaker = currentSpeaker;
            ch.pendingSpeaker = pendingSpeaker;
            ch.activeSpeaker = activeSpeaker;
            ch.mediaFlags = mediaFlags;
            ch.priorityMode = priorityMode;
            ch.audioSink = audioSink;
            ch.mediaCount = mediaCount;
            return isDirty;
        } else {
            return false;
        }
    }
}
