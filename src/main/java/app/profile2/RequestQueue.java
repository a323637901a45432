/*
 * Caches profile lookups for plain peers and channel settings, keyed by kind, tag and URL, and
 * batches network fetches for the keys that are missing or stale. request finds or creates an
 * entry in delayedEntries, which is sorted by keyComparator. It moves the entry to the newest end
 * of readyEntries, which is sorted by timeComparator and sets the eviction order, and adds the
 * entry to fetchQueue. fetchPending runs either at once or when the 500 ms timer reports back
 * through onProgress; it hands the whole batch to a ProfilesTask and routes each returned Peer to
 * the callbacks waiting on its entry. start must be called before anything is cached or fetched,
 * and reset ends the session and drops all state.
 */
package app.profile2;

import app.avatar.AvatarFactory;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.chat.ProfilesTask;
import app.chat.SessionManager;
import app.chat.UiTask;
import app.core.BaseComparator;
import app.core.ServerClock;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import app.ui.SyncController;
import app.ui.SyncNotifier;
import app.util2.BooleanHolder;
import app.util2.ListUtils;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Serves AvatarFactory through create, which only reads or refreshes the cache, and receives the
 * delay timer's callbacks through the ProgressListener methods. The list fields and lookupKey are
 * read and changed under the instance lock.
 */
public final class RequestQueue
implements AvatarFactory,
SyncController.ProgressListener {
    private final SessionManager host;
    /**
     * Created by start and nulled by reset. While it is null or its flag is false, request returns
     * null without touching the cache. reset clears the flag before dropping the holder, so
     * anything still holding the old object sees the session as ended.
     */
    private BooleanHolder cacheSession;
    /**
     * Cap on readyEntries, fixed at 200 by the constructor; eviction runs only while it is
     * non-negative.
     */
    private final int maxEntries;
    /**
     * Token of the scheduled 500 ms batch timer, or -1 when none is pending; onProgress ignores
     * callbacks whose token does not match.
     */
    private long delayToken = -1L;
    /**
     * Cached entries ordered by timeComparator, so index 0 holds the entry with the oldest
     * lastUpdate and is evicted first.
     */
    private final ArrayList2 readyEntries = new ArrayList2();
    /**
     * Cached entries ordered by keyComparator and used for lookups by key; entries are added to
     * and evicted from this list and readyEntries together.
     */
    private final ArrayList2 delayedEntries = new ArrayList2();
    /**
     * Entries waiting for the next fetch, sorted by keyComparator, or null when nothing is queued.
     */
    private ArrayList2 fetchQueue = null;
    /**
     * Scratch key reused for every search; it is shared mutable state, so it must be filled and
     * searched while holding the queue's lock.
     */
    private final RequestKey lookupKey = new RequestKey();

    public RequestQueue(SessionManager host) {
        this.maxEntries = 200;
        this.host = host;
    }

    /**
     * Reports failure to every callback still attached to the given entries. Callbacks are taken
     * and cleared under the entry's lock, so an entry already answered in notifyProfiles has null
     * callbacks and is skipped by notifyCallbacks, and no callback hears both success and failure.
     * Clearing also lets a later request queue the entry again, since request queues a fetch only
     * when callbacks is null.
     */
    public static void flushEntries(RequestQueue requestQueue, SortedObjectList entries) {
        Objects.requireNonNull(requestQueue);
        int index = 0;
        while (index < entries.size()) {
            RequestEntry requestEntry = (RequestEntry)entries.get(index);
            ArrayList callbacks = null;
            synchronized (requestEntry) {
                callbacks = requestEntry.callbacks;
                requestEntry.callbacks = null;
            }
            requestQueue.notifyCallbacks(callbacks, requestEntry.url, requestEntry.tag, requestEntry.kind, null, false);
            ++index;
        }
    }

    /**
     * Delivers one result to each callback that is still reachable: onSuccess with the peer when
     * one is given, otherwise onFailure. Callbacks whose uploader was garbage-collected are
     * skipped, and the token may come back null if it was collected. With addToRooms the peer is
     * saved into the rooms model before each live callback is told, so three live callbacks save
     * it three times.
     */
    private void notifyCallbacks(@Nullable List<CallbackRef> list, String url, String tag, int kind, @Nullable Peer peer, boolean addToRooms) {
        if (list == null) {
            return;
        }
        for (CallbackRef callbackRef : list) {
            BaseUploader baseUploader = callbackRef.callbackRef.get();
            if (baseUploader == null) continue;
            Object token = callbackRef.tokenRef.get();
            if (peer != null) {
                if (addToRooms) {
                    this.host.getRoomsModel().awaitIdle(null);
                    this.host.getRoomsModel().saveProfile(peer, tag);
                }
                baseUploader.onSuccess(token, url, kind, peer);
                continue;
            }
            baseUploader.onFailure(token, url, kind);
        }
    }

    /**
     * Takes the current batch and starts one ProfilesTask for it. Only kinds 0 and 1 become URLs:
     * kind 0 goes to the first list and kind 1, which lookupKey assigns to ChannelSettings peers,
     * goes to the second. When the session was reset the batch is dropped.
     */
    private void fetchPending() {
        ArrayList2 pending = this.fetchQueue;
        SortedObjectList pendingEntries = pending;
        // The field is cleared before the task runs, so requests that arrive during the fetch
        // collect into a fresh list instead of changing the one the task reads.
        this.fetchQueue = null;
        if (pending != null && pending.size() > 0 && this.cacheSession != null) {
            List<String> urls = null;
            List<String> channelUrls = null;
            for (int i = 0; i < pending.size(); ++i) {
                RequestEntry requestEntry = (RequestEntry)pending.get(i);
                int kind = requestEntry.kind;
                if (kind == 0) {
                    if (urls == null) {
                        urls = new ArrayList<String>();
                    }
                    urls.add(requestEntry.url);
                } else if (kind == 1) {
                    if (channelUrls == null) {
                        channelUrls = new ArrayList<String>();
                    }
                    channelUrls.add(requestEntry.url);
                }
            }
            // A list that stays null is passed as null; for example, a batch holding only kind 0
            // entries passes a null channel list.
            new ProfilesTask(this.host, urls, channelUrls){

                @Override
                protected final void notifyProfiles(@Nullable List<Peer> list, @Nullable List<Peer> list2, boolean done, @Nullable String tag) {
                    if (list != null) {
                        for (Peer peer : list) {
                            RequestEntry requestEntry;
                            // Locks the queue because lookupKey is shared with request and
                            // storeResult. The search runs over this batch, not the cache, so only
                            // entries from this batch are matched.
                            synchronized (RequestQueue.this) {
                                RequestQueue.getLookupKey(RequestQueue.this).update(peer, tag);
                                requestEntry = (RequestEntry)ListUtils.findSorted(RequestEntry.keyComparator, pendingEntries, RequestQueue.getLookupKey(RequestQueue.this));
                            }
                            if (requestEntry == null) continue;
                            requestEntry.result = peer;
                            ArrayList callbacks;
                            // This pairs with addCallback, which is synchronized on the entry, so
                            // a callback added concurrently goes either into the list taken here
                            // or into a fresh list on the entry.
                            synchronized (requestEntry) {
                                callbacks = requestEntry.callbacks;
                                requestEntry.callbacks = null;
                            }
                            RequestQueue.forwardNotify(RequestQueue.this, callbacks, requestEntry.url, requestEntry.tag, requestEntry.kind, peer, requestEntry.hasPendingFlag);
                        }
                    }
                    if (list2 != null) {
                        for (Peer peer : list2) {
                            RequestEntry requestEntry;
                            synchronized (RequestQueue.this) {
                                RequestQueue.getLookupKey(RequestQueue.this).update(peer, tag);
                                requestEntry = (RequestEntry)ListUtils.findSorted(RequestEntry.keyComparator, pendingEntries, RequestQueue.getLookupKey(RequestQueue.this));
                            }
                            if (requestEntry == null) continue;
                            peer.delete();
                            requestEntry.result = peer;
                            // A peer from this list is saved to rooms only when some request for
                            // its entry asked for addToRooms.
                            if (!requestEntry.hasPendingFlag) continue;
                            host.getRoomsModel().awaitIdle(null);
                            host.getRoomsModel().saveProfile(peer, requestEntry.tag);
                        }
                    }
                }
            }.execute(null, new UiTask(this, pending, 1));
        }
    }

    /**
     * Timer callback for the delayed batch. Only the token held in delayToken triggers a fetch, so
     * a timer that request or reset has released is ignored, and the fetch also needs the session
     * flag to be set.
     */
    @Override
    public final void onProgress(long token) {
        synchronized (this) {
            if (this.delayToken == token) {
                this.delayToken = -1L;
                if (this.cacheSession.getFlag()) {
                    this.fetchPending();
                }
            }
            return;
        }
    }

    /**
     * Forwards completion to SyncNotifier with this listener and the token; no queue state
     * changes.
     */
    @Override
    public final void onComplete(long token) {
        SyncNotifier.notifyChanged(this, token);
    }

    /**
     * Reads the cache without a callback. A missing key is not cached and yields null. A known key
     * returns its last result, and if that result is older than an hour and no fetch is waiting,
     * it is refetched at once with no delay.
     */
    @Override
    @Nullable
    public final Peer create(@NonNull String url, @Nullable String tag, int kind) {
        return this.request(url, tag, kind, false, null, null, false);
    }

    /**
     * Empties the cache but keeps the session, fetchQueue and any pending timer, so a batch that
     * is already queued still gets fetched.
     */
    public final void clearQueues() {
        synchronized (this) {
            this.readyEntries.clear();
            this.delayedEntries.clear();
            return;
        }
    }

    /**
     * Ends the session and drops every entry, the queued batch and the timer; request then returns
     * null until start is called again. A ProfilesTask already running keeps its own batch list
     * and may still notify that batch's callbacks.
     */
    public final void reset() {
        synchronized (this) {
            if (this.cacheSession != null) {
                this.cacheSession.setFlag(false);
                this.cacheSession = null;
            }
            this.readyEntries.clear();
            this.delayedEntries.clear();
            if (this.fetchQueue != null) {
                this.fetchQueue.clear();
                this.fetchQueue = null;
            }
            if (this.delayToken >= 0L) {
                // Hands the outstanding timer token to TimerManager and forgets it, so a late
                // onProgress with that token does nothing.
                TimerManager.getInstance().isComplete(this.delayToken);
                this.delayToken = -1L;
            }
            return;
        }
    }

    /**
     * Returns the cached Peer for the key, or null, and decides whether to fetch. An empty URL or
     * an inactive session returns null with no side effects. A known entry with no waiting
     * callbacks that was accessed less than an hour ago is a cache hit. Otherwise the entry is
     * queued, unless a fetch is already waiting for it, in which case the new callback joins that
     * wait. An unknown key is cached only when a callback is given. With delayed set, fetches are
     * batched by a 500 ms timer; otherwise the batch is fetched now.
     */
    public final Peer request(@Nullable String url, @Nullable String tag, int kind, boolean delayed, BaseUploader baseUploader, Object token, boolean addToRooms) {
        boolean empty = ImageUtils.isEmpty(url);
        Peer result = null;
        if (!empty) {
            int clockNone = ServerClock.NONE;
            long now = SystemClock.elapsedRealtime();
            int limit = this.maxEntries;
            synchronized (this) {
                BooleanHolder session = this.cacheSession;
                if (session != null && session.getFlag()) {
                    RequestKey key = this.lookupKey;
                    key.url = url;
                    key.tag = tag;
                    key.kind = kind;
                    ArrayList2 entries = this.delayedEntries;
                    BaseComparator keyComparator = RequestEntry.keyComparator;
                    // The code counts the index as a match only when the entry there compares
                    // equal to the key; otherwise it uses the index as the insertion point for a
                    // new entry.
                    int index = entries.findIndex(keyComparator, key);
                    RequestEntry requestEntry;
                    if (index >= 0 && index < this.delayedEntries.size() && keyComparator.compare(this.lookupKey, this.delayedEntries.get(index)) == 0) {
                        requestEntry = (RequestEntry)this.delayedEntries.get(index);
                    } else {
                        requestEntry = null;
                    }
                    boolean needsFetch = true;
                    if (requestEntry != null) {
                        synchronized (requestEntry) {
                            result = requestEntry.result;
                            // The entry leaves readyEntries before lastUpdate changes below,
                            // because that list is sorted on lastUpdate and changing the field in
                            // place would break the sorted search; it is added back afterwards.
                            ListUtils.removeSorted(RequestEntry.timeComparator, this.readyEntries, requestEntry);
                            ArrayList callbacks = requestEntry.callbacks;
                            // results fetched within the last hour are served from the cache
                            if (callbacks == null && now - requestEntry.lastAccess < 3600000L) {
                                // For example, an entry last accessed at 1,000,000 ms is still
                                // fresh at 4,599,999 ms and stale from 4,600,000 ms.
                                needsFetch = false;
                            } else {
                                if (callbacks == null) {
                                    if (this.fetchQueue == null) {
                                        this.fetchQueue = new ArrayList2();
                                    }
                                    ListUtils.addUniqueSorted(keyComparator, this.fetchQueue, requestEntry);
                                } else {
                                    // a fetch is already pending for this entry
                                    needsFetch = false;
                                }
                                // lastAccess moves forward only when the entry is queued or joins
                                // a waiting fetch, so the hour counts from the last request that
                                // went to the network, not from the last cache hit.
                                requestEntry.lastAccess = now;
                                if (baseUploader != null) {
                                    requestEntry.addCallback(baseUploader, token);
                                }
                            }
                        }
                    } else {
                        // Without a callback nothing is stored for an unknown key, so create never
                        // adds entries.
                        if (baseUploader == null) {
                            return null;
                        }
                        if (limit >= 0) {
                            // evict the least recently used entries
                            while (this.readyEntries.size() > 0 && this.readyEntries.size() >= limit) {
                                RequestEntry oldest = (RequestEntry)this.readyEntries.get(0);
                                this.readyEntries.remove(0);
                                int oldestIndex = this.delayedEntries.findIndex(RequestEntry.keyComparator, oldest);
                                // Removing an entry that sits before the insertion point shifts
                                // that point left by one; with index 5 and the evicted entry at 2,
                                // the new entry goes in at 4 so delayedEntries stays sorted.
                                if (oldestIndex < index) {
                                    --index;
                                }
                                this.delayedEntries.remove(oldestIndex);
                            }
                        }
                        requestEntry = new RequestEntry(url, tag, kind);
                        requestEntry.lastAccess = now;
                        requestEntry.addCallback(baseUploader, token);
                        this.delayedEntries.insertAt(requestEntry, index);
                        if (this.fetchQueue == null) {
                            this.fetchQueue = new ArrayList2();
                        }
                        ListUtils.addUniqueSorted(RequestEntry.keyComparator, this.fetchQueue, requestEntry);
                    }
                    // Every request that reaches an entry, hit or not, sets lastUpdate, so
                    // eviction follows the last request time while freshness follows lastAccess.
                    requestEntry.lastUpdate = now;
                    ListUtils.addUniqueSorted(RequestEntry.timeComparator, this.readyEntries, requestEntry);
                    if (needsFetch) {
                        // Once any request asks for addToRooms, the flag stays set for the entry
                        // and later results for it are saved to the rooms model.
                        requestEntry.hasPendingFlag |= addToRooms;
                        if (delayed) {
                            // Only the first delayed request starts the timer; later requests
                            // within the 500 ms join the same batch, which onProgress then
                            // fetches.
                            if (this.delayToken < 0L) {
                                this.delayToken = TimerManager.getInstance().scheduleDelayed(500L, 0L, this, "profile delay");
                            }
                        } else {
                            // An immediate request releases any pending timer, because
                            // fetchPending now takes the whole queue, including entries added by
                            // earlier delayed requests.
                            if (this.delayToken >= 0L) {
                                TimerManager.getInstance().isComplete(this.delayToken);
                                this.delayToken = -1L;
                            }
                            this.fetchPending();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * True from start until reset, whatever the flag holds.
     */
    public final boolean isStarted() {
        synchronized (this) {
            return this.cacheSession != null;
        }
    }

    /**
     * A second call keeps the existing session. reset followed by start creates a new holder, so
     * the old holder stays false.
     */
    public final void start() {
        synchronized (this) {
            if (this.cacheSession != null) {
                return;
            }
            this.cacheSession = new BooleanHolder(true);
            return;
        }
    }

    /**
     * Puts a peer obtained elsewhere into the cache without fetching and without checking the
     * session. A cached entry with the same key gets the peer and a fresh lastAccess, which
     * restarts its one-hour freshness, but keeps its place in the eviction order. Otherwise an
     * entry is created only when the peer's timestamp is above 2.
     */
    public final void storeResult(Peer peer, @Nullable String tag) {
        synchronized (this) {
            this.lookupKey.update(peer, tag);
            ArrayList2 entries = this.delayedEntries;
            BaseComparator keyComparator = RequestEntry.keyComparator;
            int index = entries.findIndex(keyComparator, this.lookupKey);
            long now = SystemClock.elapsedRealtime();
            RequestEntry requestEntry = null;
            if (index >= 0 && index < this.delayedEntries.size()) {
                RequestEntry existing = (RequestEntry)this.delayedEntries.get(index);
                if (keyComparator.compare(this.delayedEntries.get(index), this.lookupKey) == 0) {
                    existing.lastAccess = now;
                    existing.result = peer;
                    requestEntry = existing;
                }
            }
            if (requestEntry == null && peer.getTimestamp() > 2L) {
                int kind = this.lookupKey.kind;
                if (kind == 0 || kind == 1) {
                    // The new entry uses peer.name as its URL, matching how lookupKey was built,
                    // so later requests with the same name, tag and kind find it.
                    RequestEntry created = new RequestEntry(peer.name, tag, kind);
                    created.lastAccess = now;
                    created.lastUpdate = now;
                    created.result = peer;
                    this.delayedEntries.insertAt(created, index);
                    ListUtils.addUniqueSorted(RequestEntry.timeComparator, this.readyEntries, created);
                    int limit = this.maxEntries;
                    if (limit >= 0) {
                        // Eviction here runs after the insert, so a full cache ends one below the
                        // cap: 200 entries after the insert become 199.
                        while (this.readyEntries.size() > 0 && this.readyEntries.size() >= limit) {
                            RequestEntry oldest = (RequestEntry)this.readyEntries.get(0);
                            this.readyEntries.remove(0);
                            ListUtils.removeSorted(RequestEntry.keyComparator, this.delayedEntries, oldest);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Gives the anonymous ProfilesTask subclass in fetchPending access to the shared scratch key.
     */
    static RequestKey getLookupKey(RequestQueue requestQueue) {
        return requestQueue.lookupKey;
    }

    /**
     * Lets the anonymous ProfilesTask subclass call the private notifyCallbacks.
     */
    static void forwardNotify(RequestQueue requestQueue, List list, String url, String tag, int kind, Peer peer, boolean addToRooms) {
        requestQueue.notifyCallbacks(list, url, tag, kind, peer, addToRooms);
    }

    /**
     * Holds a waiting callback and its token through weak references, so a pending fetch does not
     * keep them reachable; notifyCallbacks skips any entry whose uploader is gone.
     */
    private static final class CallbackRef {
        public WeakReference<BaseUploader> callbackRef;
        public WeakReference<Object> tokenRef;

        public CallbackRef(@NonNull BaseUploader baseUploader, @Nullable Object token) {
            this.callbackRef = new WeakReference<BaseUploader>(baseUploader);
            this.tokenRef = new WeakReference<Object>(token);
        }
    }

    /**
     * One cache slot, identified by kind, tag and url. result holds the last Peer received,
     * lastAccess drives the one-hour freshness check, lastUpdate drives eviction order, and
     * callbacks is non-null while callers wait for a fetch.
     */
    private static final class RequestEntry {
        public final String url;
        public final String tag;
        public final int kind;
        public Peer result;
        public long lastAccess;
        public long lastUpdate;
        public boolean hasPendingFlag;
        public ArrayList callbacks;
        /**
         * Orders by lastUpdate ascending, then kind, then lower-cased URL, so readyEntries starts
         * with the least recently requested entry; for example, lastUpdate 1000 sorts before 2000
         * whatever the URLs. Tag is not compared, and a non-entry counts as time 0, kind 0 and an
         * empty URL.
         */
        public static final BaseComparator timeComparator = new BaseComparator(){

            @Override
            public final int compare(Object first, Object second) {
                int secondKind = 0;
                long secondUpdate = 0L;
                String secondUrl = "";
                long firstUpdate;
                int firstKind;
                String firstUrl;
                if (first != null && first instanceof RequestEntry) {
                    RequestEntry entry = (RequestEntry)first;
                    firstUpdate = entry.lastUpdate;
                    firstKind = entry.kind;
                    firstUrl = entry.url;
                    if (firstUrl == null) {
                        firstUrl = "";
                    }
                } else {
                    firstUpdate = 0L;
                    firstUrl = "";
                    firstKind = 0;
                }
                if (second != null && second instanceof RequestEntry) {
                    RequestEntry entry = (RequestEntry)second;
                    secondUpdate = entry.lastUpdate;
                    secondKind = entry.kind;
                    if (entry.url != null) {
                        secondUrl = entry.url;
                    }
                }
                if (firstUpdate != secondUpdate) {
                    return firstUpdate >= secondUpdate ? 1 : -1;
                }
                if (firstKind != secondKind) {
                    return firstKind >= secondKind ? 1 : -1;
                }
                return ImageUtils.toLowerCaseChars(firstUrl).compareTo(ImageUtils.toLowerCaseChars(secondUrl));
            }
        };
        /**
         * Orders by kind, then tag, then URL, and accepts both RequestEntry and RequestKey, so the
         * scratch key can be searched against stored entries. An entry's null url or tag counts as
         * empty, and any other object counts as kind -1 with empty strings, which sorts before
         * kinds 0 and 1.
         */
        public static final BaseComparator keyComparator = new BaseComparator(){

            @Override
            public final int compare(Object first, Object second) {
                String secondTag = "";
                int firstKind;
                String firstUrl;
                String firstTag;
                if (first != null) {
                    if (first instanceof RequestEntry) {
                        RequestEntry entry = (RequestEntry)first;
                        firstKind = entry.kind;
                        firstUrl = entry.url;
                        if (firstUrl == null) {
                            firstUrl = "";
                        }
                        firstTag = entry.tag;
                        if (firstTag == null) {
                            firstTag = "";
                        }
                    } else if (first instanceof RequestKey) {
                        RequestKey key = (RequestKey)first;
                        firstKind = key.kind;
                        firstUrl = key.url;
                        firstTag = key.tag;
                    } else {
                        firstTag = "";
                        firstUrl = "";
                        firstKind = -1;
                    }
                } else {
                    firstTag = "";
                    firstUrl = "";
                    firstKind = -1;
                }
                int secondKind;
                String secondUrl;
                if (second != null) {
                    if (second instanceof RequestEntry) {
                        RequestEntry entry = (RequestEntry)second;
                        secondKind = entry.kind;
                        secondUrl = entry.url;
                        if (secondUrl == null) {
                            secondUrl = "";
                        }
                        if (entry.tag != null) {
                            secondTag = entry.tag;
                        }
                    } else if (!(second instanceof RequestKey)) {
                        secondUrl = "";
                        secondKind = -1;
                    } else {
                        RequestKey key = (RequestKey)second;
                        secondKind = key.kind;
                        secondUrl = key.url;
                        secondTag = key.tag;
                    }
                } else {
                    secondUrl = "";
                    secondKind = -1;
                }
                if (firstKind != secondKind) {
                    return firstKind >= secondKind ? 1 : -1;
                }
                int result = StringUtils.compareText(firstTag, secondTag);
                if (result != 0) {
                    return result;
                }
                return StringUtils.compareText(firstUrl, secondUrl);
            }
        };

        public RequestEntry(String url, @Nullable String tag, int kind) {
            this.url = url;
            this.tag = tag;
            this.kind = kind;
        }

        /**
         * Synchronized on the entry so it cannot interleave with the code that takes and clears
         * callbacks; if that list was already taken, a new list is started.
         */
        public final synchronized void addCallback(@NonNull BaseUploader baseUploader, Object token) {
            CallbackRef callbackRef = new CallbackRef(baseUploader, token);
            if (this.callbacks == null) {
                this.callbacks = new ArrayList();
            }
            this.callbacks.add(callbackRef);
        }

    }

    /**
     * Mutable search key that keyComparator compares against stored entries.
     */
    private static final class RequestKey {
        public int kind;
        @Nullable
        public String url;
        @Nullable
        public String tag;

        /**
         * Builds the key that a returned peer's entry would have: the peer's name as URL, the tag
         * the result came with, and kind 1 for ChannelSettings or 0 otherwise.
         */
        public final void update(@NonNull Peer peer, @Nullable String tag) {
            this.url = peer.name;
            this.tag = tag;
            this.kind = peer instanceof ChannelSettings ? 1 : 0;
        }
    }

}
