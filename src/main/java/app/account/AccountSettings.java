/*
 * Keeps one account's settings in memory and persists them as one JSON document. The state is
 * sorted lists of channels, ad hoc channels, gains, muted users, contacts, muted entries and login
 * servers, plus flag words, a config object, widgets, recent searches and offline messages. Most
 * mutators call markDirty, which bumps revision and schedules one delayed task; when onProgress
 * receives that task id, flush writes the toJson output under storageKey. loadAccount saves
 * pending changes for the old key, clears all state and rebuilds it through applyJson. Most public
 * methods lock the instance, and lookups rely on each sorted list staying in comparator order
 * without duplicates.
 */
package app.account;

import androidx.annotation.Nullable;
import app.channel.ChatEntry;
import app.channel.Channel2;
import app.contacts.model.ContactList;
import app.contacts.model.ContactNames;
import app.contacts.model.FlaggedContact;
import app.controls.ChannelController;
import app.core.BaseComparator;
import app.core.IntCompare;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.ui.KeyValueStore;
import app.ui.Logger;
import app.ui.ProxyEndpoint;
import app.ui.SyncController;
import app.ui.SyncNotifier;
import app.util2.JsonUtils;
import app.util2.ListUtils;
import app.util2.SortableEntry;
import app.util2.SortedIndexList;
import app.util2.StringUtils;

import accounts.AccountPreferences;

import androidx.annotation.NonNull;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SyncController.ProgressListener so the scheduled save task reports back through
 * onProgress and onComplete, which ties the delayed save cycle to this object.
 */
public final class AccountSettings implements AccountPreferences, SyncController.ProgressListener {
    /**
     * Channel entries sorted by name with Channel.comparator; loadConversation rebuilds this set
     * from the live contact list and removes entries whose contact it no longer sees.
     */
    private final ArrayList2 channels = new ArrayList2();
    /**
     * AdhocChannel entries sorted by id with AdhocChannel.comparator; each entry owns a subscriber
     * list that it also uses as its own lock.
     */
    private final ArrayList2 adhocChannels = new ArrayList2();
    /**
     * Gain entries sorted by normalized, lower-cased name; toJson writes at most 500 of them,
     * choosing the ones with the newest timestamps.
     */
    private final ArrayList2 gains = new ArrayList2();
    /**
     * Muted user names held as SortableEntry items sorted by name, each tagged with an insertion
     * sequence that contains uses to evict the oldest entry once more than 1000 are held.
     */
    private final SortedIndexList mutedUsers;
    /**
     * Contact records sorted by type, then name; each holds a list position, fileTime and
     * defaultTime that removeConversation copies onto live entries.
     */
    private final ArrayList2 contacts = new ArrayList2();
    /**
     * MutedEntry records sorted by type, then name; setActiveConversation applies them to live
     * contacts and drops the ones without a match.
     */
    private final ArrayList2 mutedEntries = new ArrayList2();
    /**
     * Login endpoints kept in insertion order rather than sorted; applyJson removes host-and-port
     * duplicates after loading.
     */
    private final ArrayList2 loginServers = new ArrayList2();

    /**
     * Optional; the load summaries in applyJson are logged only when it is non-null.
     */
    @Nullable
    private final Logger logger;
    /**
     * Backing store: loadAccount reads the saved document with getSecret and flush writes it with
     * putStringIfAbsent, both under storageKey.
     */
    @NonNull
    private final KeyValueStore storage;
    /**
     * Schedules the delayed save task; the task id comes back through onProgress, which matches it
     * against pendingSaveTask.
     */
    @NonNull
    private final SyncController scheduler;

    /**
     * Free-form key/value settings behind the typed getters and setters; null until first written
     * or loaded, and created on demand by ensureConfig.
     */
    private JSONObject config;
    /**
     * Widgets object stored and handed back as given by setJson and getJsonObject; written under
     * widgets only when non-empty.
     */
    private JSONObject widgets;
    /**
     * Storage key of the loaded account; while it is null or empty, flush serializes and writes
     * nothing.
     */
    private String storageKey;
    /**
     * Incremented by every markDirty call; the in-memory state has unsaved changes while
     * savedRevision is below it.
     */
    private long revision;
    /**
     * The revision that the last serializing flush captured; flushAndClear resets both counters to
     * 0.
     */
    private long savedRevision;
    /**
     * Id of the outstanding save task, or 0 when none is scheduled; markDirty schedules at most
     * one at a time.
     */
    private long pendingSaveTask;
    /**
     * Feature bit word set by setLongValue and persisted as features; isDirty tests mask 8 of it.
     */
    private long features;
    /**
     * Only assigned through setVersion, which keeps it at 262144 or above; flushAndClear sets it
     * to 0 directly.
     */
    private int maxPayloadSize;
    /**
     * Client and server flag words, persisted as foff and f and replaced together by applyFlags;
     * isPersisted, hasPending and isUpgradeNeeded test masks across them.
     */
    private long clientFlags;
    private long serverFlags;
    /**
     * Set by setToken, returned by getSelectedId and persisted under defaultContact.
     */
    private String defaultContact;
    /**
     * Recent search strings, newest first, capped at 25 entries by removeKey and by applyJson;
     * null when none are kept.
     */
    private ArrayList recentSearches;

    /**
     * Persisted as backupLoginServer only when non-empty; applyJson turns an empty stored value
     * back into null.
     */
    @Nullable
    private String backupServer;
    /**
     * OfflineMessage records; set back to null rather than left empty when shouldNotify removes
     * the last one, so checks test both null and empty.
     */
    private ArrayList2 offlineMessages;

    /**
     * logger may be null, while storage and scheduler are used without null checks by flush,
     * loadAccount and markDirty.
     */
    public AccountSettings(@Nullable Logger logger, @NonNull KeyValueStore storage, @NonNull SyncController scheduler) {
        this.logger = logger;
        this.storage = storage;
        // MutedUsers supplies the onCompacted hook that contains calls after each successful
        // insertion.
        this.mutedUsers = new MutedUsers();
        this.scheduler = scheduler;
    }

    /**
     * Only the setters call this; the getters treat a null config as every key missing and return
     * their defaults.
     */
    private void ensureConfig() {
        if (config == null) {
            config = new JSONObject();
        }
    }

    /**
     * Writes unsaved changes to storage and settles the outstanding save task. Nothing is
     * serialized unless a storage key exists and savedRevision trails revision.
     */
    private void flush() {
        String key = null;
        JSONObject json = null;

        // savedRevision is advanced as soon as the snapshot is built, so any later change raises
        // revision above it again and gets saved by a later flush.
        if (!ImageUtils.isEmpty(storageKey) && savedRevision < revision) {
            key = storageKey;
            json = toJson();
            savedRevision = revision;
        }

        // Hands the outstanding task id to scheduler.isComplete and then clears it, so the next
        // markDirty schedules a fresh task instead of relying on this one.
        if (pendingSaveTask != 0) {
            scheduler.isComplete(pendingSaveTask);
            pendingSaveTask = 0;
        }

        // The write comes last, after the task bookkeeping; json is non-null only when the first
        // check passed, so unchanged state writes nothing.
        if (json != null && storageKey != null) {
            storage.putStringIfAbsent(key, json.toString());
        }
    }

    /**
     * Maps a stored (name, type) pair to a live entry: type 0 looks up a channel, any other type a
     * contact by name. Returns null when contactList has no match, which the callers treat as a
     * stale record to drop.
     */
    private ChatEntry findEntry(String name, int type, ContactList contactList) {
        ChatEntry contact = null;
        if (type == 0) {
            FlaggedContact chan = contactList.getChannel(name);
            if (chan != null) {
                contact = (ChatEntry) chan;
            }
        } else {
            app.contacts.model.Contact c = contactList.getContactByName(name);
            if (c != null) {
                contact = (ChatEntry) c;
            }
        }
        return contact;
    }

    /**
     * Builds the full persisted document from the current state. Each collection is written only
     * when it holds something, so a missing key means empty on reload. The keys match what
     * applyJson reads, and channels are always written under channels, never as
     * disconnectedChannels.
     */
    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // f and foff hold serverFlags and clientFlags; mps stores getVersion, so the saved
            // value is never below 262144 even when maxPayloadSize is 0.
            json.put("f", serverFlags);
            json.put("foff", clientFlags);
            json.put("features", features);
            json.put("mps", getVersion());
            json.put("defaultContact", defaultContact);
            String backup = backupServer;
            // An empty or null backup server omits the key entirely, and applyJson reads a missing
            // key back as null.
            if (!ImageUtils.isEmpty(backup)) {
                json.put("backupLoginServer", backup);
            }
        } catch (JSONException ignored) {

        }
        JSONArray channelArray = null;
        // Each Channel contributes its name and connected state; the transient pending mark is not
        // saved.
        if (!channels.isEmpty()) {
            channelArray = new JSONArray();
            for (int i = 0; i < channels.size(); i++) {
                Channel channel = (Channel) channels.get(i);
                channelArray.put(channel.toJson());
            }
        }
        if (channelArray != null && channelArray.length() > 0) {
            try {
                json.put("channels", channelArray);
            } catch (JSONException ignored) {

            }
        }
        JSONArray adhocArray = null;
        if (!adhocChannels.isEmpty()) {
            adhocArray = new JSONArray();
            for (int i = 0; i < adhocChannels.size(); i++) {
                AdhocChannel channel = (AdhocChannel) adhocChannels.get(i);
                adhocArray.put(channel.toJson());
            }
        }
        if (adhocArray != null && adhocArray.length() > 0) {
            try {
                json.put("adhocs", adhocArray);
            } catch (JSONException ignored) {

            }
        }
        JSONObject gainsMap = null;
        if (!gains.isEmpty()) {
            gainsMap = new JSONObject();
            // Above 500 entries only the most recently used ones are kept
            ArrayList2 preservedEntries = gains.size() > 500 ? new ArrayList2() : gains;
            // Worked example: with 620 gains, all are copied into a new list, sorted newest first,
            // and the first 500 are written, so the 120 oldest are gone after the next reload.
            // With 500 or fewer, the sorted list itself is used in name order and the loop bound
            // never cuts anything.
            if (preservedEntries != gains) {
                for (int i = 0; i < gains.size(); i++) {
                    preservedEntries.add(gains.get(i));
                }
                preservedEntries.sort(Gain.timestampComparator());
            }
            for (int i = 0; i < preservedEntries.size() && i < 500; i++) {
                Gain gain = (Gain) preservedEntries.get(i);
                try {
                    // Each gain is keyed by its name in the gains object, so Gain.toJson leaves
                    // the name out of the entry.
                    gainsMap.put(gain.getName(), gain.toJson());
                } catch (JSONException ignored) {

                }
            }
        }
        if (gainsMap != null && gainsMap.length() > 0) {
            try {
                json.put("gains", gainsMap);
            } catch (JSONException ignored) {

            }
        }
        // Only names are written; the insertion sequences are not saved and applyJson reassigns
        // them in array order.
        JSONArray mutedArray = new JSONArray();
        if (!mutedUsers.isEmpty()) {
            for (int i = 0; i < mutedUsers.size(); i++) {
                SortableEntry entry = (SortableEntry) mutedUsers.get(i);
                mutedArray.put(entry.getName());
            }
        } else mutedArray = null;
        if (mutedArray != null && mutedArray.length() > 0) {
            try {
                json.put("mutedUsers", mutedArray);
            } catch (JSONException ignored) {

            }
        }
        JSONArray contactArray = null;
        if (!contacts.isEmpty()) {
            contactArray = new JSONArray();
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = (Contact) contacts.get(i);
                contactArray.put(contact.toJson());
            }
        }
        if (contactArray != null && contactArray.length() > 0) {
            try {
                json.put("contacts", contactArray);
            } catch (JSONException ignored) {

            }
        }
        JSONArray entryArray = null;
        if (!mutedEntries.isEmpty()) {
            entryArray = new JSONArray();
            for (int i = 0; i < mutedEntries.size(); i++) {
                MutedEntry entry = (MutedEntry) mutedEntries.get(i);
                entryArray.put(entry.toJson());
            }
        }
        if (entryArray != null && entryArray.length() > 0) {
            try {
                json.put("muted", entryArray);
            } catch (JSONException ignored) {

            }
        }
        JSONArray loginArray = null;
        if (!loginServers.isEmpty()) {
            loginArray = new JSONArray();
            for (int i = 0; i < loginServers.size(); i++) {
                ProxyEndpoint server = (ProxyEndpoint) loginServers.get(i);
                // Each endpoint is written as the string from format(true), and applyJson rebuilds
                // it from that string with new ProxyEndpoint(text, false).
                loginArray.put(server.format(true));
            }
        }
        if (loginArray != null && loginArray.length() > 0) {
            try {
                json.put("loginServers", loginArray);
            } catch (JSONException ignored) {

            }
        }
        JSONArray searchArray = null;
        ArrayList copy = recentSearches;
        // The field is read into a local first; searchArray is created only when the list has
        // entries, so the non-null check below is enough.
        if (copy != null && !copy.isEmpty()) {
            searchArray = new JSONArray();
            for (int i = 0; i < copy.size(); i++) {
                String str = (String) copy.get(i);
                searchArray.put(str);
            }
        }
        if (searchArray != null) {
            try {
                json.put("recentChannelSearches", searchArray);
            } catch (JSONException ignored) {

            }
        }
        JSONArray offlineArray = null;
        ArrayList2 offlineCopy = offlineMessages;
        // Messages whose toJson returns null are skipped, and the array is created on the first
        // usable one, so a list where every entry fails writes no key.
        if (offlineCopy != null && !offlineCopy.empty()) {
            for (int i = 0; i < offlineCopy.size(); i++) {
                OfflineMessage object = (OfflineMessage) offlineCopy.get(i);
                JSONObject messageJson = object.toJson();
                if (messageJson != null) {
                    if (offlineArray == null) {
                        offlineArray = new JSONArray();
                    }
                    offlineArray.put(messageJson);
                }
            }
        }
        if (offlineArray != null) {
            try {
                json.put("offlineMessages", offlineArray);
            } catch (JSONException ignored) {

            }
        }
        JSONObject configObject = config;
        // config and widgets are embedded only when they hold at least one key; an empty object is
        // saved as absent and reloads as null.
        if (configObject != null && configObject.length() > 0) {
            try {
                json.put("config", configObject);
            } catch (JSONException ignored) {

            }
        }
        JSONObject widgetsObject = widgets;
        if (widgetsObject != null && widgetsObject.length() > 0) {
            try {
                json.put("widgets", widgetsObject);
            } catch (JSONException ignored) {

            }
        }
        return json;
    }

    /**
     * Saves outstanding changes when a save task is pending, then resets every field to its empty
     * state for the next account. flush runs only in that branch, so with no pending task nothing
     * is written here.
     */
    private void flushAndClear() {
        if (pendingSaveTask != 0) {
            scheduler.isComplete(pendingSaveTask);
            pendingSaveTask = 0;
            // pendingSaveTask is already 0 at this point, so flush skips its own scheduler call
            // and only serializes and writes.
            flush();
        }
        // Clearing storageKey and both counters means later changes are not written until
        // loadAccount sets a new key.
        storageKey = null;
        savedRevision = 0;
        revision = 0;
        channels.clear();
        adhocChannels.clear();
        offlineMessages = null;
        serverFlags = clientFlags = features = 0;
        maxPayloadSize = 0;
        defaultContact = null;
        backupServer = null;
        gains.clear();
        contacts.clear();
        mutedEntries.clear();
        mutedUsers.reset();
        loginServers.clear();
        if (recentSearches != null) {
            recentSearches.clear();
        }
        config = null;
        widgets = null;
    }

    /**
     * Coalesces bursts of changes: every call bumps revision, but only a call made while no task
     * is outstanding schedules a save, with delay argument 5000. Example: three setters in a row
     * raise revision by 3 and schedule one task, and the flush in onProgress saves all three.
     */
    private void markDirty() {
        revision++;
        if (pendingSaveTask == 0) {
            pendingSaveTask = scheduler.scheduleDelayed(5000, 0, this, "save account settings");
        }
    }

    /**
     * Removes key from the muted user names by binary search; marks dirty only when an entry was
     * actually removed.
     */
    @Override
    public final synchronized void setCachedString(@NonNull String key) {
        if (ListUtils.removeSorted(SortableEntry.getNameComparator(), mutedUsers, key) != null) {
            markDirty();
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while removeKey keeps editing
     * the stored list. An empty list stands in for no stored searches.
     */
    @Override
    @NonNull
    public final List<String> getStringKeys() {
        synchronized (this) {
            ArrayList tmpSearches = recentSearches;
            if (tmpSearches != null) {
                return new ArrayList<>(tmpSearches);
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Returns early when features already has this value, so an unchanged value schedules no save.
     */
    @Override
    public final synchronized void setLongValue(long value) {
        if (value == features) {
            return;
        }
        features = value;
        markDirty();
    }

    /**
     * Drops all offline messages at once; a null or already empty list causes no save.
     */
    @Override
    public final synchronized void clearAll() {
        ArrayList2 tmpOfflineMessages = offlineMessages;
        if (tmpOfflineMessages != null && !tmpOfflineMessages.empty()) {
            offlineMessages = null;
            markDirty();
        }
    }

    /**
     * For the contact matching (type, key): removes the record when its fileTime is 0, otherwise
     * resets its index to 0 if it was not already. A miss changes nothing. The probe from
     * Contact.obtain is a shared reused object, so it is only compared and never stored.
     */
    @Override
    public final synchronized void setIntValue(@NonNull String key, int type) {
        if (ImageUtils.isEmpty(key)) {
            return;
        }
        BaseComparator comparator = Contact.comparator();
        Contact probe = Contact.obtain(type, key);
        int i = contacts.findIndex(comparator, probe);
        // The code treats the result of findIndex as a match position or an insertion point; only
        // positions inside the list can hold a match, so size itself also ends the call here.
        if (i < 0 || i >= contacts.size()) {
            return;
        }
        // findIndex can land on a neighbouring record, so an exact compare decides whether this is
        // the same (type, key).
        if (comparator.compare(probe, contacts.get(i)) == 0) {
            Contact contact = (Contact) contacts.get(i);
            long flags = contact.getFileTime();
            if (flags == 0) {
                contacts.remove(i);
                markDirty();
            } else if (contact.getIndex() != 0) {
                contact.updateIndex(0);
                markDirty();
            }
        }
    }

    /**
     * Creates the ad hoc channel key with names, or updates the subscribers of an existing one.
     * Lookup and insertion run under the instance lock; the subscriber update runs outside it
     * under the channel's own list lock, and the instance lock is taken again only for markDirty.
     */
    @Override
    public final void setStringList(@NonNull String key, @Nullable List<String> names) {
        if (ImageUtils.isEmpty(key)) {
            return;
        }
        BaseComparator comparator = AdhocChannel.comparator();
        AdhocChannel channel = null;
        synchronized (this) {
            int index = adhocChannels.findIndex(comparator, key);
            // Positions 0 through size are usable; size means the new channel belongs at the end
            // of the list.
            if (index < 0 || index > adhocChannels.size()) {
                return;
            }
            if (index < adhocChannels.size()) {
                AdhocChannel entry = (AdhocChannel) adhocChannels.get(index);
                if (comparator.compare(entry, key) == 0) {
                    channel = entry;
                }
            }
            if (channel == null) {
                // The new channel keeps the caller's list object itself when names is non-null, so
                // later changes to that list show up in the channel's subscribers.
                adhocChannels.insertAt(new AdhocChannel(key, names), index);
                markDirty();
                return;
            }
        }
        if (channel.updateSubscribers(names)) {
            synchronized (this) {
                markDirty();
            }
        }
    }

    /**
     * Ignores callbacks for any task other than the outstanding save. Clearing the id before flush
     * lets changes made from here on schedule a new task, and flush then skips its scheduler call
     * because the id is already 0.
     */
    @Override
    public final void onProgress(long taskId) {
        synchronized (this) {
            if (taskId == pendingSaveTask) {
                pendingSaveTask = 0;
                if (savedRevision < revision) {
                    flush();
                }
            }
        }
    }

    /**
     * With no config returns defaultValue as is. Otherwise a missing key yields defaultValue, or
     * an empty string when defaultValue is null, and the result passes through
     * ImageUtils.emptyToNull.
     */
    @Override
    @Nullable
    public final synchronized String getString(@NonNull String key, @Nullable String defaultValue) {
        JSONObject tmpConfig = config;
        if (tmpConfig != null) {
            return ImageUtils.emptyToNull(tmpConfig.optString(key, defaultValue != null ? defaultValue : ""));
        }
        return defaultValue;
    }

    /**
     * Marks dirty after every successful put, even when the stored value is unchanged; a
     * JSONException skips the save.
     */
    @Override
    public final synchronized void setJsonArray(@NonNull String key, @Nullable JSONArray value) {
        ensureConfig();
        try {
            config.put(key, value);
            markDirty();
        } catch (JSONException ignored) {
        }
    }

    /**
     * optInt falls back to defaultValue when the key is missing or its value cannot be read as a
     * number.
     */
    @Override
    public final synchronized int getInt(@NonNull String key, int defaultValue) {
        JSONObject tmpConfig = config;
        if (tmpConfig != null) {
            return tmpConfig.optInt(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Forces an immediate flush under the lock. With no storage key or no unsaved changes nothing
     * is written, but any outstanding save task is still settled.
     */
    @Override
    public final void save() {
        synchronized (this) {
            flush();
        }
    }

    /**
     * Drops ad hoc channels whose id has no entry of type 4 in list. The index advances only when
     * an entry is kept, because removal shifts the next entry into slot i. One markDirty covers
     * all removals.
     */
    @Override
    public final synchronized void addConversation(@NonNull ContactList list) {
        boolean modified = false;
        for (int i = 0; i < adhocChannels.size(); ) {
            AdhocChannel entry = (AdhocChannel) adhocChannels.get(i);
            String channel = entry.getId();
            if (list.getContactByNameAndType(channel, 4) == null) {
                adhocChannels.remove(i);
                modified = true;
            } else {
                i++;
            }
        }
        if (modified) {
            markDirty();
        }
    }

    /**
     * Returns null for an empty key, an unknown id or a channel with no subscribers, and otherwise
     * a fresh copy of the names. The copy is made after the instance lock is released, under the
     * channel's list lock.
     */
    @Override
    @Nullable
    public final List<String> getConversationIds(@NonNull String key) {
        if (ImageUtils.isEmpty(key)) {
            return null;
        }
        AdhocChannel channel;
        synchronized (this) {
            BaseComparator comparator = AdhocChannel.comparator();
            channel = (AdhocChannel) ListUtils.findSorted(comparator, adhocChannels, key);
            if (channel == null) {
                return null;
            }
        }
        return channel.copySubscribers();
    }

    /**
     * Moves key to the front of the recent searches, creating the list on first use. An existing
     * copy is removed first, then the tail is trimmed to 24 so the insert leaves at most 25.
     * Example: 25 stored and key new, one tail item is dropped and key goes to position 0, leaving
     * 25. Marks dirty even when key was already first.
     */
    @Override
    public final synchronized void removeKey(@NonNull String key) {
        if (ImageUtils.isEmpty(key)) {
            return;
        }
        ArrayList tmpSearches = recentSearches;
        if (tmpSearches == null) {
            recentSearches = tmpSearches = new ArrayList<>();
        } else tmpSearches.remove(key);
        while (tmpSearches.size() >= 25) {
            tmpSearches.remove(tmpSearches.size() - 1);
        }
        tmpSearches.add(0, key);
        markDirty();
    }

    /**
     * Replaces both flag words together and returns true only when either one changed; identical
     * values cause no save.
     */
    @Override
    public final boolean applyFlags(long serverMask, long clientMask) {
        synchronized (this) {
            if (serverFlags != serverMask || clientFlags != clientMask) {
                serverFlags = serverMask;
                clientFlags = clientMask;
                markDirty();
                return true;
            }
            return false;
        }
    }

    /**
     * Marks dirty on every call, even when the value is unchanged.
     */
    @Override
    public final synchronized void setToken(@Nullable String token) {
        defaultContact = token;
        markDirty();
    }

    /**
     * Marks dirty on every call; toJson writes the server only when it is non-empty.
     */
    @Override
    public final synchronized void setBackupServer(@Nullable String server) {
        backupServer = server;
        markDirty();
    }

    /**
     * optBoolean falls back to defaultValue when the key is missing or its value cannot be read as
     * a boolean.
     */
    @Override
    public final synchronized boolean getBoolean(@NonNull String key, boolean defaultValue) {
        JSONObject tmpConfig = config;
        if (tmpConfig != null) {
            return tmpConfig.optBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Builds a new top-level document on every call, under the lock so all sections come from the
     * same state.
     */
    @Override
    @NonNull
    public final JSONObject getJson() {
        synchronized (this) {
            return toJson();
        }
    }

    /**
     * Sets or clears the muted entry for (type, key): flag true inserts it at its sorted position
     * when absent, flag false removes it when present, and the other two cases change nothing. The
     * shared probe from MutedEntry.obtain is only compared; a fresh MutedEntry is what gets
     * inserted.
     */
    @Override
    public final synchronized void setEntry(@NonNull String key, int type, boolean flag) {
        if (ImageUtils.isEmpty(key)) {
            return;
        }
        BaseComparator comparator = MutedEntry.comparator();
        MutedEntry probe = MutedEntry.obtain(type, key);
        int index = mutedEntries.findIndex(comparator, probe);
        // Position equal to size means the entry belongs at the end, so the match test also
        // requires a position below size.
        if (index >= 0 && index <= mutedEntries.size()) {
            if (index < mutedEntries.size() && comparator.compare(probe, mutedEntries.get(index)) == 0) {
                if (!flag) {
                    mutedEntries.remove(index);
                    markDirty();
                }
            } else if (flag) {
                MutedEntry entry = new MutedEntry(type, key);
                mutedEntries.insertAt(entry, index);
                markDirty();
            }
        }
    }

    /**
     * Reconciles channels with the contacts in contactList as a mark-and-sweep pass: every pending
     * mark is cleared, each channel contact of kind 1 or 3 marks or creates its stored entry, and
     * unmarked entries are removed at the end. It also sets each of those contacts' connected
     * state.
     */
    @Override
    public final synchronized void loadConversation(@NonNull ContactList contactList, boolean flag, @NonNull ChannelController controller) {
        for (int i = 0; i < channels.size(); i++) {
            Channel entry = (Channel) channels.get(i);
            entry.setPending(false);
        }
        BaseComparator comparator = Channel.comparator();
        // The lambda runs inside this synchronized method, so list changes made in it are covered
        // by the instance lock.
        contactList.forEachContact(contact -> {
            int kind = contact.getKind();
            if (kind == 1 || kind == 3) {
                Channel2 channel = (Channel2) contact;
                // Contacts reporting isFlag1 are forced connected, and their stored entry is
                // created as connected or switched to connected when it was not.
                if (channel.isFlag1()) {
                    channel.setConnected(true);
                    int i = channels.findIndex(comparator, channel.getName());
                    // An out-of-range position ends this lambda call without marking anything, so
                    // such a channel's stored entry can be swept below.
                    if (i < 0 || i > channels.size()) {
                        return Unit.INSTANCE;
                    }
                    Channel entry = null;
                    if (i < channels.size()) {
                        Channel tmp = (Channel) channels.get(i);
                        if (comparator.compare(tmp, channel.getName()) == 0) {
                            entry = tmp;
                        }
                    }
                    if (entry != null) {
                        entry.setPending(true);
                        boolean connected = entry.isConnected();
                        if (!connected) {
                            entry.updateConnected(true);
                            markDirty();
                        }
                    } else {
                        entry = new Channel(channel.getName(), true);
                        entry.setPending(true);
                        channels.insertAt(entry, i);
                        markDirty();
                    }
                } else {
                    int i = channels.findIndex(comparator, channel.getName());
                    Channel entry = null;
                    boolean created = true;
                    // An existing entry keeps its stored connected state; a missing one is created
                    // with the caller's flag as its initial state.
                    if (i < channels.size() && comparator.compare(channels.get(i), channel.getName()) == 0) {
                        entry = (Channel) channels.get(i);
                        created = false;
                    }
                    if (entry == null) {
                        entry = new Channel(channel.getName(), flag);
                        channels.insertAt(entry, i);
                    }
                    // The contact is connected when controller.canSendTo allows it, or when its
                    // stored entry is connected and controller.isChannelSelected reports it; &&
                    // binds tighter than ||.
                    channel.setConnected(controller.canSendTo(channel) || entry.isConnected() && controller.isChannelSelected(channel));
                    entry.setPending(true);
                    // created is true only for a newly created entry, so existing entries are marked
                    // without dirtying.
                    if (created) {
                        markDirty();
                    }
                }
            }
            return Unit.INSTANCE;
        });
        // Iterates backwards so removing position i leaves the earlier positions unchanged. Each
        // removal calls markDirty, but only the first can schedule a task.
        for (int i = channels.size(); --i >= 0; ) {
            Channel entry = (Channel) channels.get(i);
            if (!entry.isPending()) {
                channels.remove(i);
                markDirty();
            }
        }
    }

    /**
     * Upserts the contact record for (type, key). An existing record is removed when index and
     * fileTime are both 0; otherwise its three values are updated and a save is scheduled only if
     * one changed. A missing record is created only when index or fileTime is nonzero. Example:
     * setRange(k, 1, 0, 0, 5) on a missing contact stores nothing, since defaultTime alone does
     * not keep a record.
     */
    @Override
    public final synchronized void setRange(@NonNull String key, int type, int index, long fileTime, long defaultTime) {
        if (ImageUtils.isEmpty(key)) {
            return;
        }
        BaseComparator comparator = Contact.comparator();
        Contact probe = Contact.obtain(type, key);
        int i = contacts.findIndex(comparator, probe);
        if (i < 0 || i > contacts.size()) {
            return;
        }
        if (i < contacts.size() && comparator.compare(probe, contacts.get(i)) == 0) {
            if (index == 0 && fileTime == 0) {
                contacts.remove(i);
                markDirty();
            } else {
                Contact contact = (Contact) contacts.get(i);
                // All three updates run before the check, so every field is written even when an
                // earlier one already reported a change.
                boolean indexChanged = contact.updateIndex(index);
                boolean fileTimeChanged = contact.updateFileTime(fileTime);
                boolean defaultTimeChanged = contact.updateDefaultTime(defaultTime);
                if (indexChanged || fileTimeChanged || defaultTimeChanged) markDirty();
            }
        } else if (index != 0 || fileTime != 0) {
            Contact contact = new Contact(type, key, index, fileTime, defaultTime);
            contacts.insertAt(contact, i);
            markDirty();
        }
    }

    @Override
    public final synchronized void setString(@NonNull String key, @Nullable String value) {
        ensureConfig();
        try {
            config.put(key, value);
            markDirty();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Looks up by normalized, lower-cased name, the same steps the Gain constructors apply. A hit
     * refreshes the entry's timestamp and marks dirty, so reads count as use when toJson keeps the
     * 500 newest. An empty normalized name returns defaultValue.
     */
    @Override
    public final synchronized int getGain(@NonNull String key, int defaultValue) {
        String tmpKey = Account2.normalizeUsername(key);
        if (ImageUtils.isEmpty(tmpKey)) {
            return defaultValue;
        }
        tmpKey = ImageUtils.toLowerCaseChars(tmpKey);
        BaseComparator comparator = Gain.getNameComparator();
        Gain entry = (Gain) ListUtils.findSorted(comparator, gains, tmpKey);
        if (entry != null) {
            entry.touch();
            markDirty();
            return entry.getGain();
        }
        return defaultValue;
    }

    @Override
    public final synchronized void setLong(@NonNull String key, long value) {
        ensureConfig();
        try {
            config.put(key, value);
            markDirty();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Upserts the gain for a normalized, lower-cased name; setGain and the new Gain both stamp the
     * current time. An unchanged value neither refreshes the timestamp nor schedules a save.
     */
    @Override
    public final synchronized void setInt(@NonNull String key, int value) {
        key = Account2.normalizeUsername(key);
        if (ImageUtils.isEmpty(key)) {
            return;
        }
        key = ImageUtils.toLowerCaseChars(key);
        BaseComparator comparator = Gain.getNameComparator();
        Gain entry = (Gain) ListUtils.findSorted(comparator, gains, key);
        if (entry != null) {
            if (entry.getGain() != value) {
                entry.setGain(value);
                markDirty();
            }
        } else {
            entry = new Gain(key, value);
            ListUtils.addUniqueSorted(comparator, gains, entry);
            markDirty();
        }
    }

    /**
     * Stores the caller's object itself and marks dirty; null or an empty object leaves the
     * widgets key out of the saved document.
     */
    @Override
    public final synchronized void setJson(@Nullable JSONObject object) {
        widgets = object;
        markDirty();
    }

    /**
     * Returns null when config is absent or the key does not hold an array.
     */
    @Override
    public final synchronized JSONArray getJsonArray(@NonNull String key) {
        JSONObject tmpConfig = config;
        if (tmpConfig != null) {
            return tmpConfig.optJSONArray(key);
        }
        return null;
    }

    /**
     * Removes the offline message equal to (name, flag, timestamp, type) under
     * OfflineMessage.comparator and returns true when one was removed. The list goes back to null
     * once empty.
     */
    @Override
    public final synchronized boolean shouldNotify(@NonNull String name, boolean flag, long timestamp, int type) {
        if (offlineMessages == null || offlineMessages.empty()) {
            return false;
        }
        BaseComparator comparator = OfflineMessage.comparator();
        // obtain reuses one static instance, so the probe is only passed to removeSorted and never
        // stored.
        OfflineMessage message = OfflineMessage.obtain(name, flag, timestamp, type);
        message = (OfflineMessage) ListUtils.removeSorted(comparator, offlineMessages, message);
        if (message == null) {
            return false;
        }
        markDirty();
        if (offlineMessages.empty()) offlineMessages = null;
        return true;
    }

    /**
     * Records an offline message, ignoring an empty name or a timestamp of 0. A message equal on
     * all four fields is not added twice and causes no save.
     */
    @Override
    public final synchronized void updateState(@NonNull String name, boolean connected, long timestamp, int type) {
        if (ImageUtils.isEmpty(name) || timestamp == 0) {
            return;
        }
        if (offlineMessages == null) {
            offlineMessages = new ArrayList2();
        }
        BaseComparator comparator = OfflineMessage.comparator();
        OfflineMessage entry = new OfflineMessage(name, connected, timestamp, type);
        if (ListUtils.addUniqueSorted(comparator, offlineMessages, entry)) markDirty();
    }

    /**
     * Pushes stored contact values onto matching live entries: index to setListPosition,
     * defaultTime to setExtra, fileTime to setFlags. Records with no live match are dropped, and
     * one save is scheduled for all of them.
     */
    @Override
    public final synchronized void removeConversation(@NonNull ContactList contactList) {
        boolean modified = false;
        for (int i = 0; i < contacts.size(); ) {
            Contact entry = (Contact) contacts.get(i);
            ChatEntry contact = findEntry(entry.getName(), entry.getType(), contactList);
            if (contact != null) {
                contact.setListPosition(entry.getIndex());
                contact.setExtra(entry.getDefaultTime());
                contact.setFlags(entry.getFileTime());
                i++;
            } else {
                contacts.remove(i);
                modified = true;
            }
        }
        if (modified) {
            markDirty();
        }
    }

    /**
     * flushAndClear runs first so the previous account's unsaved changes go to the old key before
     * storageKey changes. A missing key or empty stored data leaves the cleared state. A parse
     * failure in the JSONObject constructor happens before applyJson, so nothing is partly
     * applied.
     */
    public final synchronized void loadAccount(@Nullable String name, @Nullable String server) {
        flushAndClear();
        // An empty key from Account2.getSettingsPath leaves the instance cleared, and flush then
        // writes nothing until a later load sets a key.
        storageKey = Account2.getSettingsPath(name, server);
        if (ImageUtils.isEmpty(storageKey)) {
            return;
        }
        // Reads the document that flush writes under the same key.
        String data = storage.getSecret(storageKey);
        if (ImageUtils.isEmpty(data)) {
            return;
        }
        try {
            // applyJson can call markDirty itself, for instance when it imports
            // disconnectedChannels or trims muted users, which schedules a save back under the new
            // key.
            applyJson(new JSONObject(data));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Saves only when the key existed; JSONObject.remove returns the removed value, or null when
     * there was none.
     */
    @Override
    public final synchronized void deleteKey(@NonNull String key) {
        JSONObject tmpConfig = config;
        if (tmpConfig == null) {
            return;
        }
        if (tmpConfig.remove(key) != null) {
            markDirty();
        }
    }

    /**
     * Marks dirty after every successful put, even when the value is unchanged.
     */
    @Override
    public final synchronized void setBoolean(@NonNull String key, boolean value) {
        ensureConfig();
        try {
            config.put(key, value);
            markDirty();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Adds key as a muted user name and returns true only when it was not already present; a
     * duplicate or empty key returns false without saving. The new entry gets the current sequence
     * number, which then advances by one. Above 1000 entries, the entry with the smallest sequence
     * is removed.
     */
    @Override
    public final synchronized boolean contains(@NonNull String key) {
        if (ImageUtils.isEmpty(key)) {
            return false;
        }
        long value = mutedUsers.getSequence();
        BaseComparator comparator = SortableEntry.getNameComparator();
        SortableEntry entry = new SortableEntry(key, value);
        boolean inserted = ListUtils.addUniqueSorted(comparator, mutedUsers, entry);
        if (!inserted) {
            return false;
        }
        mutedUsers.setSequence(mutedUsers.getSequence() + 1L);
        if (mutedUsers.size() > 1000) {
            // Drop the oldest entry
            int minIndex = 0;
            // The scan starts from the new entry's sequence and keeps any lower one; with stored
            // sequences 4, 9 and 2 and a new entry of 12, it settles on the entry with 2 and
            // removes it.
            for (int i = 0; i < mutedUsers.size(); i++) {
                SortableEntry item = (SortableEntry) mutedUsers.get(i);
                long sequence = item.getValue();
                if (sequence < value) {
                    minIndex = i;
                    value = sequence;
                }
            }
            mutedUsers.remove(minIndex);
        }
        // Runs after every successful insert, whether or not an entry was evicted; MutedUsers
        // implements it by calling renumber on the list.
        mutedUsers.onCompacted();
        markDirty();
        return true;
    }

    /**
     * Marks dirty after every successful put, even when the value is unchanged.
     */
    @Override
    public final synchronized void setCount(@NonNull String key, int value) {
        ensureConfig();
        try {
            config.put(key, value);
            markDirty();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Replaces the in-memory state with the contents of json, reading the keys toJson writes plus
     * disconnectedChannels. Most lists are cleared, filled with the entries that parse, then
     * sorted and stripped of adjacent duplicates so the binary-search helpers can find them.
     * Malformed entries are skipped one at a time instead of failing the load.
     */
    public final void applyJson(@NonNull JSONObject json) {
        serverFlags = json.optLong("f", 0);
        clientFlags = json.optLong("foff", 0);
        features = json.optLong("features", 0);
        // A missing mps gives 262144, and setVersion raises any smaller stored value to that
        // floor.
        setVersion(json.optInt("mps", 262144));

        // disconnectedChannels, when present, takes precedence over channels, and each non-empty
        // normalized name in it becomes a disconnected entry.
        JSONArray disconnectedArray = json.optJSONArray("disconnectedChannels");
        if (disconnectedArray != null) {
            channels.clear();
            channels.ensureCapacity(disconnectedArray.length());
            int i = 0;
            while (i < disconnectedArray.length()) {
                String name = Account2.normalizeUsername(disconnectedArray.optString(i));
                if (!ImageUtils.isEmpty(name)) {
                    Channel entry = new Channel(name, false);
                    channels.add(entry);
                }
                i++;
            }
            channels.sort(Channel.comparator());
            ListUtils.removeAdjacentDuplicates(Channel.comparator(), channels);
            if (channels.size() > 0 && logger != null) {
                logger.warn("(ACCOUNTS) Imported " + channels.size() + " disabled channels");
            }
            // Schedules a save, which writes these entries under channels because toJson never
            // emits disconnectedChannels.
            markDirty();
        } else {
            JSONArray array = json.optJSONArray("channels");
            channels.clear();
            if (array != null) {
                channels.ensureCapacity(array.length());
                int i = 0;
                while (i < array.length()) {
                    JSONObject channelJson = array.optJSONObject(i);
                    String name;
                    Channel entry = null;
                    // Entries need a non-empty n; a missing c counts as connected.
                    if (channelJson != null && !ImageUtils.isEmpty(name = channelJson.optString("n"))) {
                        boolean connected = channelJson.optBoolean("c", true);
                        entry = new Channel(name, connected);
                    }
                    if (entry != null) {
                        channels.add(entry);
                    }
                    i++;
                }
                channels.sort(Channel.comparator());
                ListUtils.removeAdjacentDuplicates(Channel.comparator(), channels);
                if (!channels.isEmpty() && logger != null) {
                    logger.warn("(ACCOUNTS) Loaded " + channels.size() + " channels");
                }
            }
        }

        JSONArray adhocArray = json.optJSONArray("adhocs");
        adhocChannels.clear();
        if (adhocArray != null) {
            adhocChannels.ensureCapacity(adhocArray.length());
            int i = 0;
            while (i < adhocArray.length()) {
                JSONObject adhocJson = adhocArray.optJSONObject(i);
                String id = null;
                AdhocChannel entry = null;
                // Ad hoc entries need a non-empty id; subscribers are parsed with
                // JsonUtils.parseList using READ_SINGLE.
                if (adhocJson != null && !ImageUtils.isEmpty(id = adhocJson.optString("id", ""))) {
                    List<String> names = JsonUtils.parseList(adhocJson.opt("subscribers"), JsonUtils.READ_SINGLE);
                    entry = new AdhocChannel(id, names);
                }
                if (entry != null) {
                    adhocChannels.add(entry);
                }
                i++;
            }
            adhocChannels.sort(AdhocChannel.comparator());
            ListUtils.removeAdjacentDuplicates(AdhocChannel.comparator(), adhocChannels);
            if (!adhocChannels.isEmpty() && logger != null) {
                logger.warn("(ACCOUNTS) Loaded " + adhocChannels.size() + " adhocs");
            }
        }
        JSONObject gainObj = json.optJSONObject("gains");
        gains.clear();
        if (gainObj != null) {
            gains.ensureCapacity(gainObj.length());
            // Gains are stored as an object keyed by name; Gain.fromJson rejects an entry without
            // ts or gain, since getLong and getInt throw on a missing key and the exception is
            // caught there.
            Iterator<String> it = gainObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject entryJson = gainObj.optJSONObject(key);
                Gain entry = Gain.fromJson(entryJson, key);
                if (entry != null) {
                    gains.add(entry);
                }
            }
            // Gain names are lower-cased on construction, so keys differing only by case sort next
            // to each other and collapse into one entry here.
            gains.sort(Gain.getNameComparator());
            ListUtils.removeAdjacentDuplicates(Gain.getNameComparator(), gains);
            if (!gains.isEmpty() && logger != null) {
                logger.warn("(ACCOUNTS) Loaded " + gains.size() + " gain entries");
            }
        }

        JSONArray mutedArray = json.optJSONArray("mutedUsers");
        mutedUsers.reset();
        if (mutedArray != null) {
            mutedUsers.ensureCapacity(mutedArray.length());
            int i = 0;
            while (i < mutedArray.length()) {
                String name = mutedArray.optString(i);
                if (!ImageUtils.isEmpty(name)) {
                    // Sequences follow array order, so names earlier in the saved array count as
                    // older when contains evicts.
                    SortableEntry entry = new SortableEntry(name, mutedUsers.getSequence());
                    mutedUsers.add(entry);
                    mutedUsers.setSequence(mutedUsers.getSequence() + 1);
                }
                i++;
            }
            mutedUsers.sort(SortableEntry.getNameComparator());
            ListUtils.removeAdjacentDuplicates(SortableEntry.getNameComparator(), mutedUsers);

            // Trims to 1000 entries and sorts by name again so binary search works; markDirty then
            // schedules a save of the trimmed list.
            if (mutedUsers.size() > 1000) {
                mutedUsers.sort(SortableEntry.getReverseComparator());
                while (mutedUsers.size() > 1000) {
                    mutedUsers.remove(mutedUsers.size() - 1);
                }
                mutedUsers.sort(SortableEntry.getNameComparator());
                markDirty();
            }
            if (!mutedUsers.isEmpty() && logger != null) {
                logger.warn("(ACCOUNTS) Loaded " + mutedUsers.size() + " muted channel users");
            }
        }

        JSONArray contactsArray = json.optJSONArray("contacts");
        contacts.clear();
        if (contactsArray != null) {
            contacts.ensureCapacity(contactsArray.length());
            int i = 0;
            while (i < contactsArray.length()) {
                Contact contact = Contact.fromJson(contactsArray.optJSONObject(i));
                if (contact != null) {
                    contacts.add(contact);
                }
                i++;
            }
            contacts.sort(Contact.comparator());
            ListUtils.removeAdjacentDuplicates(Contact.comparator(), contacts);
            if (!contacts.isEmpty() && logger != null) {
                logger.warn("(ACCOUNTS) Loaded " + contacts.size() + " image entries");
            }
        }

        JSONArray mutedEntriesArray = json.optJSONArray("muted");
        mutedEntries.clear();
        if (mutedEntriesArray != null) {
            mutedEntries.ensureCapacity(mutedEntriesArray.length());
            int i = 0;
            while (i < mutedEntriesArray.length()) {
                MutedEntry entry = MutedEntry.fromJson(mutedEntriesArray.optJSONObject(i));
                if (entry != null) {
                    mutedEntries.add(entry);
                }
                i++;
            }
            mutedEntries.sort(MutedEntry.comparator());
            ListUtils.removeAdjacentDuplicates(MutedEntry.comparator(), mutedEntries);
            if (!mutedEntries.isEmpty() && logger != null) {
                logger.warn("(ACCOUNTS) Loaded " + mutedEntries.size() + " muted users");
            }
        }

        JSONArray loginArray = json.optJSONArray("loginServers");
        loginServers.clear();
        if (loginArray != null) {
            loginServers.ensureCapacity(loginArray.length());
            int i = 0;
            while (i < loginArray.length()) {
                String endpoint = loginArray.optString(i);
                // Endpoints whose string yields no host are dropped.
                ProxyEndpoint server = new ProxyEndpoint(endpoint, false);
                if (server.hasHost()) {
                    loginServers.add(server);
                }
                i++;
            }
        }
        // Runs even when the array is absent, when the list is already empty after the clear
        // above.
        ListUtils.removeDuplicates(ProxyEndpoint.getHostPortComparator(), loginServers);
        if (!loginServers.isEmpty() && logger != null) {
            logger.warn("(ACCOUNTS) Loaded " + loginServers.size() + " login servers");
        }

        backupServer = ImageUtils.emptyToNull(json.optString("backupLoginServer", ""));
        defaultContact = json.optString("defaultContact");
        // config and widgets become the parsed objects from json, or null when absent.
        config = json.optJSONObject("config");
        widgets = json.optJSONObject("widgets");

        JSONArray searchesArray = json.optJSONArray("recentChannelSearches");
        ArrayList searches = null;
        if (searchesArray != null) {
            // At most 25 searches are read, the same cap removeKey keeps; an empty or absent array
            // leaves recentSearches null.
            int capacity = Math.min(searchesArray.length(), 25);
            int i = 0;
            while (i < searchesArray.length()) {
                String search = searchesArray.optString(i);
                if (search != null) {
                    if (searches == null) searches = new ArrayList(capacity);
                    searches.add(search);
                    if (searches.size() >= capacity) {
                        break;
                    }
                }
                i++;
            }
            if (searches != null && logger != null) {
                logger.warn("(ACCOUNT) Loaded " + searches.size() + " recent searches");
            }
        }
        recentSearches = searches;

        JSONArray offlineArray = json.optJSONArray("offlineMessages");
        ArrayList2 offlineCopy = null;
        if (offlineArray != null) {
            for (int i = 0; i < offlineArray.length(); i++) {
                JSONObject messageJson = offlineArray.optJSONObject(i);
                OfflineMessage message = null;
                if (messageJson != null) {
                    String name = messageJson.optString("n");
                    if (!ImageUtils.isEmpty(name)) {
                        long timestamp = messageJson.optLong("ts");
                        // A message needs a non-empty n and a non-negative ts; a missing ts reads
                        // as 0 and is accepted, and c and t default to false and 0.
                        if (timestamp >= 0) {
                            boolean connected = messageJson.optBoolean("c");
                            int type = messageJson.optInt("t");
                            message = new OfflineMessage(name, connected, timestamp, type);
                        }
                    }
                }
                if (message != null) {
                    if (offlineCopy == null) {
                        offlineCopy = new ArrayList2();
                        offlineCopy.ensureCapacity(offlineArray.length());
                    }
                    offlineCopy.add(message);
                }
            }
            if (offlineCopy != null && logger != null) {
                logger.warn("(ACCOUNT) Loaded " + offlineCopy.size() + " offline messages");
            }
        }
        // Stays null when no message parsed, the same empty state shouldNotify and clearAll leave
        // behind.
        offlineMessages = offlineCopy;
    }

    /**
     * optLong falls back to defaultValue when the key is missing or its value cannot be read as a
     * number.
     */
    @Override
    public final synchronized long getLong(@NonNull String key, long defaultValue) {
        JSONObject tmpConfig = config;
        if (tmpConfig != null) {
            return tmpConfig.optLong(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Returns null when none are stored, otherwise a new array holding the stored endpoint objects
     * themselves.
     */
    @Override
    @Nullable
    public final synchronized ProxyEndpoint[] getLoginServers() {
        if (loginServers.isEmpty()) {
            return null;
        }
        ProxyEndpoint[] array = new ProxyEndpoint[loginServers.size()];
        for (int i = 0; i < loginServers.size(); i++) {
            ProxyEndpoint item = (ProxyEndpoint) loginServers.get(i);
            array[i] = item;
        }
        return array;
    }

    /**
     * Sets the connected state of the named channel, creating the entry at its sorted position
     * when absent. An existing entry schedules a save only when its state changes.
     */
    @Override
    public final void setFlag(@NonNull String name, boolean flag) {
        if (ImageUtils.isEmpty(name)) {
            return;
        }
        synchronized (this) {
            BaseComparator comparator = Channel.comparator();
            int index = channels.findIndex(comparator, name);
            if (index < 0 || index > channels.size()) {
                return;
            }
            if (index < channels.size()) {
                Channel channel = (Channel) channels.get(index);
                if (comparator.compare(channel, name) == 0) {
                    if (channel.updateConnected(flag)) {
                        markDirty();
                    }
                    return;
                }
            }
            Channel inserted = new Channel(name, flag);
            channels.insertAt(inserted, index);
            markDirty();
        }
    }

    /**
     * Replaces the whole list, and null clears it. Each element is rebuilt with new
     * ProxyEndpoint(item), and a save is scheduled even when nothing changed.
     */
    @Override
    public final void setLoginServers(@Nullable ProxyEndpoint[] endpoints) {
        synchronized (this) {
            loginServers.clear();
            if (endpoints != null) {
                loginServers.ensureCapacity(endpoints.length);
                for (int i = 0; i < endpoints.length; i++) {
                    ProxyEndpoint item = endpoints[i];
                    loginServers.add(new ProxyEndpoint(item));
                }
            }
            markDirty();
        }
    }

    /**
     * Removes the ad hoc channel with this id; saves only when one existed.
     */
    @Override
    public final synchronized void clearKey(@NonNull String key) {
        if (ImageUtils.isEmpty(key)) {
            return;
        }
        if (ListUtils.removeSorted(AdhocChannel.comparator(), adhocChannels, key) != null) {
            markDirty();
        }
    }

    /**
     * Applies each stored muted entry to its live contact with setMuted(true) and drops entries
     * whose contact is gone, with one save for all removals.
     */
    @Override
    public final synchronized void setActiveConversation(@NonNull ContactList list) {
        boolean modified = false;
        for (int i = 0; i < mutedEntries.size(); ) {
            MutedEntry entry = (MutedEntry) mutedEntries.get(i);
            String name = entry.getName();
            int type = entry.getType();
            ChatEntry contact = findEntry(name, type, list);
            if (contact != null) {
                contact.setMuted(true);
                i++;
            } else {
                mutedEntries.remove(i);
                modified = true;
            }
        }
        if (modified) {
            markDirty();
        }
    }

    /**
     * Drops all recent searches; no save when there are none.
     */
    @Override
    public final synchronized void reset() {
        if (recentSearches == null) {
            return;
        }
        recentSearches = null;
        markDirty();
    }

    /**
     * Reads the field without the lock.
     */
    @Override
    @Nullable
    public final String getBackupServer() {
        return backupServer;
    }

    /**
     * True when mask 0x8000 is set in serverFlags and clear in clientFlags. Example: serverFlags
     * 0x8004 with clientFlags 0x0004 gives true; clientFlags 0x8000 gives false.
     */
    @Override
    public final boolean isPersisted() {
        return (serverFlags & 0x8000) != 0 && (clientFlags & 0x8000) == 0;
    }

    /**
     * Never below 262144: after flushAndClear sets maxPayloadSize to 0, this still reports 262144.
     */
    @Override
    public final int getVersion() {
        return Math.max(maxPayloadSize, 262144);
    }

    /**
     * Binary-searches the muted user names; there is no empty-key check here, unlike contains.
     */
    @Override
    public final synchronized boolean hasKey(@NonNull String key) {
        BaseComparator comparator = SortableEntry.getNameComparator();
        SortableEntry entry = (SortableEntry) ListUtils.findSorted(comparator, mutedUsers, key);
        return entry != null;
    }

    /**
     * Passes the finished task id and this instance to SyncNotifier.notifyChanged; the save itself
     * is driven by onProgress.
     */
    @Override
    public final void onComplete(long taskId) {
        SyncNotifier.notifyChanged(this, taskId);
    }

    /**
     * Returns the stored widgets object itself, read without the lock.
     */
    @Override
    @Nullable
    public final JSONObject getJsonObject() {
        return widgets;
    }

    /**
     * Tests mask 8 of features only; it does not look at revision or savedRevision.
     */
    @Override
    public final boolean isDirty() {
        return (features & 8) == 8;
    }

    /**
     * Same pattern as isPersisted with mask 4: set in serverFlags and clear in clientFlags.
     */
    @Override
    public final boolean hasPending() {
        return (serverFlags & 4) != 0 && (clientFlags & 4) == 0;
    }

    @Override
    @Nullable
    public final synchronized String getSelectedId() {
        return defaultContact;
    }

    /**
     * Clamps to at least 262144. It does not call markDirty, so a changed value is saved only with
     * the next change that does.
     */
    @Override
    public final void setVersion(int version) {
        maxPayloadSize = Math.max(version, 262144);
    }

    /**
     * True while mask 0x80 is clear in clientFlags.
     */
    @Override
    public final boolean isUpgradeNeeded() {
        return (clientFlags & 0x80) == 0;
    }

    /**
     * One offline state record; the comparator covers all four fields, so only an exact match is
     * removed.
     */
    private final static class OfflineMessage {
        /**
         * Shared probe reused by obtain; each call overwrites it, so it must never be stored in a
         * list.
         */
        private static OfflineMessage instance;
        private static BaseComparator comparator;

        private String name;
        private boolean connected;
        private long timestamp;
        private int type;

        public OfflineMessage(@NonNull String name, boolean connected, long timestamp, int type) {
            this.name = name;
            this.connected = connected;
            this.timestamp = timestamp;
            this.type = type;
        }

        public static BaseComparator comparator() {
            if (comparator == null) {
                // Orders by name through StringUtils.compareText, then disconnected before
                // connected, then older timestamp first, then type. Example: two disconnected
                // messages for one name with timestamps 100 and 200 sort the 100 one first. An
                // argument that is not an OfflineMessage compares as a null name, false, 0 and 0.
                comparator = new BaseComparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        String name1 = null;
                        String name2 = null;
                        boolean connected1 = false;
                        boolean connected2 = false;
                        long deltaTime1 = 0L;
                        long deltaTime2 = 0L;
                        int type2 = 0;
                        int type1 = 0;

                        if (first != null && first instanceof OfflineMessage) {
                            OfflineMessage tmp2 = (OfflineMessage) first;
                            name1 = nameOf(tmp2);
                            connected1 = connectedOf(tmp2);
                            deltaTime1 = timestampOf(tmp2);
                            type1 = typeOf(tmp2);
                        }

                        if (second != null && second instanceof OfflineMessage) {
                            OfflineMessage tmp2 = (OfflineMessage) second;
                            name2 = nameOf(tmp2);
                            connected2 = connectedOf(tmp2);
                            deltaTime2 = timestampOf(tmp2);
                            type2 = typeOf(tmp2);
                        }

                        int nameResult = StringUtils.compareText(name1, name2);
                        if (nameResult != 0) {
                            return nameResult;
                        } else {
                            if (connected1 != connected2) {
                                return !connected1 ? -1 : 1;
                            } else if (deltaTime1 != deltaTime2) {
                                // Reached only when the timestamps differ, so the >= still yields
                                // plain ascending order.
                                return deltaTime1 >= deltaTime2 ? 1 : -1;
                            } else {
                                return IntCompare.compareInts(type1, type2);
                            }
                        }
                    }
                };
            }

            return comparator;
        }

        private static boolean connectedOf(OfflineMessage entry) {
            return entry.connected;
        }

        /**
         * Creates the shared instance on first use and afterwards overwrites all four fields of
         * it.
         */
        public static OfflineMessage obtain(String name, boolean connected, long timestamp, int type) {
            OfflineMessage tmp = instance;
            if (tmp == null) {
                tmp = new OfflineMessage(name, connected, timestamp, type);
                instance = tmp;
            } else {
                tmp.name = name;
                tmp.connected = connected;
                tmp.timestamp = timestamp;
                tmp.type = type;
            }
            return tmp;
        }

        private static String nameOf(OfflineMessage entry) {
            return entry.name;
        }

        private static long timestampOf(OfflineMessage entry) {
            return entry.timestamp;
        }

        private static int typeOf(OfflineMessage entry) {
            return entry.type;
        }

        /**
         * Returns null if a put fails; AccountSettings.toJson skips such messages.
         */
        public final JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("n", name);
                result.put("c", connected);
                result.put("ts", timestamp);
                result.put("t", type);
                return result;
            } catch (JSONException ignored) {
                return null;
            }
        }
    }

    /**
     * A stored channel name with its connected state. pending is a transient mark used by the
     * sweep in loadConversation and is not saved.
     */
    private final static class Channel {
        private static BaseComparator comparator;
        private final String name;
        private boolean pending;
        private boolean connected;

        public Channel(String channel, boolean connected) {
            this.name = channel;
            this.connected = connected;
        }

        public static BaseComparator comparator() {
            if (comparator == null) {
                // Accepts a Channel or a plain String on either side, so lists can be searched by
                // name without building a probe; null names and other types compare as empty
                // strings.
                comparator = new BaseComparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        String name1 = "";
                        String name2 = "";
                        if (first != null) {
                            if (first instanceof Channel) {
                                String name = nameOf((Channel) first);
                                if (name == null) {
                                    name = "";
                                }
                                name1 = name;
                            } else if (first instanceof String) {
                                name1 = (String) first;
                            }
                        }
                        if (second != null) {
                            if (second instanceof Channel) {
                                String name = nameOf((Channel) second);
                                if (name == null) {
                                    name = "";
                                }
                                name2 = name;
                            } else if (second instanceof String) {
                                name2 = (String) second;
                            }
                        }
                        return StringUtils.compareCharSequences(name1, name2);
                    }
                };
            }
            return comparator;
        }

        /**
         * Returns true only when the state changed, which lets callers skip the save.
         */
        public final boolean updateConnected(boolean connected) {
            if (this.connected != connected) {
                this.connected = connected;
                return true;
            }
            return false;
        }

        /**
         * Writes n and c, the keys applyJson reads back.
         */
        public final JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("n", name);
                result.put("c", connected);
            } catch (JSONException ignored) {

            }
            return result;
        }

        private static String nameOf(Channel channel) {
            return channel.name;
        }

        public final boolean isConnected() {
            return this.connected;
        }

        public final boolean isPending() {
            return this.pending;
        }

        public final void setPending(boolean pending) {
            this.pending = pending;
        }

        /**
         * Text form: the name followed by connected or disconnected.
         */
        @NonNull
        @Override
        public final String toString() {
            String channelName = this.name;
            String state;
            if (this.connected) {
                state = "connected";
            } else {
                state = "disconnected";
            }

            return channelName + ": " + state;
        }
    }

    /**
     * An ad hoc channel id with its subscriber names. The subscriber list is the lock for every
     * read and write of it, which lets callers use it after releasing the AccountSettings lock.
     */
    private final static class AdhocChannel {
        private static BaseComparator comparator;
        private final String id;
        private final List<String> subscribers;

        public AdhocChannel(String id, @Nullable List<String> subscribers) {
            this.id = id;
            // A null list becomes a new empty one, so subscribers is never null.
            this.subscribers = subscribers != null ? subscribers : new ArrayList<>();
        }

        /**
         * Accepts an AdhocChannel or a plain String id on either side; null ids and other types
         * compare as empty strings.
         */
        public static BaseComparator comparator() {
            if (comparator == null) {
                comparator = new BaseComparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        String name1 = "";
                        String name2 = "";
                        if (first != null) {
                            if (first instanceof AdhocChannel) {
                                String tmp = idOf((AdhocChannel) first);
                                if (tmp == null) {
                                    tmp = "";
                                }
                                name1 = tmp;
                            } else if (first instanceof String) {
                                name1 = (String) first;
                            }
                        }
                        if (second != null) {
                            if (second instanceof AdhocChannel) {
                                String tmp = idOf((AdhocChannel) second);
                                if (tmp == null) {
                                    tmp = "";
                                }
                                name2 = tmp;
                            } else if (second instanceof String) {
                                name2 = (String) second;
                            }
                        }
                        return StringUtils.compareCharSequences(name1, name2);
                    }
                };
            }
            return comparator;
        }

        /**
         * Returns null instead of an empty list when there are no subscribers, which
         * getConversationIds passes on.
         */
        @Nullable
        public final List<String> copySubscribers() {
            synchronized (subscribers) {
                if (subscribers.isEmpty()) {
                    return null;
                }
                ArrayList<String> result = new ArrayList<>();
                for (Iterator<String> iterator = subscribers.iterator(); iterator.hasNext(); ) {
                    String name = iterator.next();
                    result.add(name);
                }
                return result;
            }
        }

        /**
         * Returns true when the stored subscribers changed. For equal sizes, names are compared in
         * order with namesEqual. From the first differing position on, changed stays true, so that
         * position and every later one are overwritten. Example: old [a, b, c] and new [a, x, c]
         * rewrite positions 1 and 2 and return true. A size change replaces the list wholesale,
         * and null clears a non-empty list.
         */
        public final boolean updateSubscribers(@Nullable List<String> names) {
            boolean changed = false;
            synchronized (subscribers) {
                if (names != null) {
                    if (subscribers.size() == names.size()) {
                        for (int i = 0; i < subscribers.size(); i++) {
                            String name = names.get(i);
                            if (!changed)
                                changed = !ContactNames.namesEqual(subscribers.get(i), name);
                            if (changed) subscribers.set(i, name);
                        }
                        return changed;
                    }
                    subscribers.clear();
                    subscribers.addAll(names);
                    return true;
                } else if (!subscribers.isEmpty()) {
                    subscribers.clear();
                    return true;
                }
            }
            return false;
        }

        /**
         * Writes the subscriber array even when it is empty; applyJson reads it back with
         * JsonUtils.parseList.
         */
        public final JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("id", id);
                JSONArray array = new JSONArray();
                synchronized (subscribers) {
                    for (int i = 0; i < subscribers.size(); i++) {
                        String name = subscribers.get(i);
                        array.put(name);
                    }
                }
                result.put("subscribers", array);
            } catch (JSONException ignored) {

            }
            return result;
        }

        private static String idOf(AdhocChannel channel) {
            return channel.id;
        }

        public final String getId() {
            return id;
        }

        @NonNull
        @Override
        public final String toString() {
            return id;
        }
    }

    /**
     * A per-name integer value with a last-used timestamp. Both constructors normalize and
     * lower-case the name, so lookups must apply the same steps to match.
     */
    private final static class Gain {
        /**
         * Compares names with String.compareTo; a plain String argument is used as given, so
         * callers pass a key that is already normalized and lower-cased.
         */
        private static final BaseComparator nameComparator = new BaseComparator() {
            @Override
            public final int compare(Object first, Object second) {
                String name1 = "";
                String name2 = "";

                if (first != null) {
                    if (first instanceof Gain) {
                        String firstName = nameOf((Gain) first);
                        if (firstName == null) {
                            firstName = "";
                        }
                        name1 = firstName;
                    } else if (first instanceof String) {
                        name1 = (String) first;
                    }
                }
                if (second != null) {
                    if (second instanceof Gain) {
                        String secondName = nameOf((Gain) second);
                        if (secondName == null) {
                            secondName = "";
                        }
                        name2 = secondName;
                    } else if (second instanceof String) {
                        name2 = (String) second;
                    }
                }
                return name1.compareTo(name2);
            }
        };
        /**
         * Used only by toJson to choose which 500 entries to keep.
         */
        private static final BaseComparator timestampComparator = new BaseComparator() {
            @Override
            public final int compare(Object first, Object second) {
                long deltaTime1 = 0L;
                long deltaTime2 = 0L;
                if (first != null && first instanceof Gain) {
                    deltaTime1 = timestampOf((Gain) first);
                }
                if (second != null && second instanceof Gain) {
                    deltaTime2 = timestampOf((Gain) second);
                }
                // Newest first
                return Long.compare(deltaTime2, deltaTime1);
            }
        };
        private final String name;
        private long timestamp;
        private int gain;

        public Gain(String name, int gain) {
            this.name = ImageUtils.toLowerCaseChars(Account2.normalizeUsername(name));
            this.gain = gain;
            // A new entry counts as just used.
            this.timestamp = System.currentTimeMillis();
        }

        private Gain(String name, long timestamp, int gain) {
            this.name = ImageUtils.toLowerCaseChars(Account2.normalizeUsername(name));
            this.timestamp = timestamp;
            this.gain = gain;
        }

        /**
         * Returns null for a null object, an empty name, or a missing or unreadable ts or gain.
         */
        public static Gain fromJson(JSONObject json, String name) {
            if (json == null || ImageUtils.isEmpty(name)) {
                return null;
            }
            Gain entry = null;
            try {
                long timestamp = json.getLong("ts");
                int gain = json.getInt("gain");
                entry = new Gain(name, timestamp, gain);
            } catch (Exception ignored) {
            }
            return entry;
        }

        private static String nameOf(Gain entry) {
            return entry.name;
        }

        private static long timestampOf(Gain entry) {
            return entry.timestamp;
        }

        public static BaseComparator getNameComparator() {
            return nameComparator;
        }

        public static BaseComparator timestampComparator() {
            return timestampComparator;
        }

        public final int getGain() {
            return this.gain;
        }

        public final String getName() {
            return this.name;
        }

        /**
         * Refreshes the timestamp together with the value.
         */
        public final void setGain(int gain) {
            this.timestamp = System.currentTimeMillis();
            this.gain = gain;
        }

        /**
         * The name is left out because the caller uses it as the key in the gains object.
         */
        public final JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("ts", timestamp);
                result.put("gain", gain);
            } catch (JSONException ignored) {
                return null;
            }
            return result;
        }

        /**
         * Marks the entry as used now, so toJson's 500-entry cut keeps it ahead of older ones.
         */
        public final void touch() {
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * A stored contact record keyed by (type, name), holding the index, fileTime and defaultTime
     * that removeConversation copies onto live entries.
     */
    private final static class Contact {
        /**
         * Shared probe reused by obtain; it is overwritten on each call and never inserted.
         */
        private static Contact instance;
        private static BaseComparator comparator;

        private String name;
        private int type;
        private long fileTime;
        private int index;
        private long defaultTime;

        /**
         * Requires a non-empty n; t, i, f and df default to 0 when missing.
         */
        public static Contact fromJson(JSONObject json) {
            if (json != null) {
                String name = json.optString("n");
                if (!ImageUtils.isEmpty(name)) {
                    int type = json.optInt("t");
                    int index = json.optInt("i");
                    long fileTime = json.optLong("f");
                    long defaultTime = json.optLong("df");
                    return new Contact(type, name, index, fileTime, defaultTime);
                }
            }
            return null;
        }

        /**
         * Orders by type first, then name. An argument that is not a Contact counts as type -1
         * with an empty name, so it sorts before every record of type 0 or more. Example: (1, "b")
         * sorts before (2, "a").
         */
        public static BaseComparator comparator() {
            if (comparator == null) {
                comparator = new BaseComparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        String name1 = "";
                        String name2 = "";
                        int type1 = -1;
                        int type2 = -1;

                        if (first != null && first instanceof Contact) {
                            Contact channel = (Contact) first;
                            type1 = typeOf(channel);
                            String tmp0 = nameOf(channel);
                            if (tmp0 == null) {
                                tmp0 = "";
                            }
                            name1 = tmp0;
                        }

                        if (second != null && second instanceof Contact) {
                            Contact channel = (Contact) second;
                            type2 = typeOf(channel);
                            String tmp1 = nameOf(channel);
                            if (tmp1 == null) {
                                tmp1 = "";
                            }
                            name2 = tmp1;
                        }

                        if (type1 != type2) {
                            return type1 >= type2 ? 1 : -1;
                        } else {
                            return StringUtils.compareCharSequences(name1, name2);
                        }
                    }
                };
            }

            return comparator;
        }

        /**
         * Sets only type and name on the shared instance; index and the time fields keep earlier
         * values, which the comparator ignores.
         */
        public static Contact obtain(int type, String name) {
            Contact shared = instance;
            if (shared == null) {
                shared = new Contact();
                instance = shared;
            }
            shared.type = type;
            shared.name = name;
            return shared;
        }

        private static String nameOf(Contact channel) {
            return channel.name;
        }

        private static int typeOf(Contact channel) {
            return channel.type;
        }

        private Contact() {
        }

        private Contact(int type, String name, int index, long fileTime, long defaultTime) {
            this.type = type;
            this.name = name;
            this.index = index;
            this.fileTime = fileTime;
            this.defaultTime = defaultTime;
        }

        public final long getDefaultTime() {
            return defaultTime;
        }

        public final long getFileTime() {
            return this.fileTime;
        }

        public final int getIndex() {
            return this.index;
        }

        public final String getName() {
            return this.name;
        }

        public final int getType() {
            return this.type;
        }

        /**
         * Each update method returns true only on change, so setRange can combine the three
         * results into one save decision.
         */
        public final boolean updateDefaultTime(long defaultTime) {
            if (this.defaultTime == defaultTime) {
                return false;
            }
            this.defaultTime = defaultTime;
            return true;
        }

        public final boolean updateFileTime(long fileTime) {
            if (this.fileTime == fileTime) {
                return false;
            }
            this.fileTime = fileTime;
            return true;
        }

        public final boolean updateIndex(int newIndex) {
            if (index != newIndex) {
                index = newIndex;
                return true;
            }
            return false;
        }

        /**
         * Writes t, n, i, f and df, the keys fromJson reads back.
         */
        public final JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("t", type);
                result.put("n", name);
                result.put("i", index);
                result.put("f", fileTime);
                result.put("df", defaultTime);
            } catch (JSONException ignored) {

            }
            return result;
        }
    }

    /**
     * A muted (type, name) pair, with the same shared-probe and type-then-name ordering pattern as
     * Contact.
     */
    private final static class MutedEntry {
        private static MutedEntry instance;
        private static BaseComparator comparator;
        private String name;
        private int type;

        private static String nameOf(MutedEntry entry) {
            return entry.name;
        }

        /**
         * Requires a non-empty n; a missing t reads as 0.
         */
        public static MutedEntry fromJson(JSONObject json) {
            if (json != null) {
                String name = json.optString("n");
                if (!ImageUtils.isEmpty(name)) {
                    int type = json.optInt("t");
                    return new MutedEntry(type, name);
                }
            }
            return null;
        }

        private static int typeOf(MutedEntry entry) {
            return entry.type;
        }

        /**
         * Used only to create the shared probe in obtain.
         */
        private MutedEntry() {
        }

        private MutedEntry(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public final String getName() {
            return name;
        }

        public final int getType() {
            return type;
        }

        /**
         * Orders by type, then name; an argument that is not a MutedEntry counts as type -1 with
         * an empty name.
         */
        public static BaseComparator comparator() {
            if (comparator == null) {
                comparator = new BaseComparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        String name1 = "";
                        String name2 = "";
                        int type1 = -1;
                        int type2 = -1;

                        if (first != null && first instanceof MutedEntry) {
                            MutedEntry entry = (MutedEntry) first;
                            type1 = typeOf(entry);
                            String tmp = nameOf(entry);
                            if (tmp == null) {
                                tmp = "";
                            }
                            name1 = tmp;
                        }

                        if (second != null && second instanceof MutedEntry) {
                            MutedEntry tmp = (MutedEntry) second;
                            type2 = typeOf(tmp);
                            String secondName = nameOf(tmp);
                            if (secondName == null) {
                                secondName = "";
                            }
                            name2 = secondName;
                        }

                        if (type1 != type2) {
                            return type1 >= type2 ? 1 : -1;
                        } else {
                            return StringUtils.compareCharSequences(name1, name2);
                        }
                    }
                };
            }

            return comparator;
        }

        /**
         * Creates the shared instance on first use and overwrites type and name on every call.
         */
        public static MutedEntry obtain(int type, String name) {
            MutedEntry entry = instance;
            if (entry == null) {
                entry = new MutedEntry();
                instance = entry;
            }
            entry.type = type;
            entry.name = name;
            return entry;
        }

        /**
         * Writes t and n, the keys fromJson reads back.
         */
        public final JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("t", type);
                result.put("n", name);
            } catch (JSONException ignored) {

            }
            return result;
        }
    }
}
