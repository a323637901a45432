/*
 * Tracks two counted collections: a sorted queue of type-1 requests and a held list of contacts
 * that count as playable while loaded is set. Queue changes go through addItem, removeItem,
 * removeByName and resetIfRequested, all locked on the queue, while the contact list is guarded by
 * the MediaQueue monitor; resetIfRequested is the one path that holds both, queue first. Each
 * mutation pushes a fresh count into playableCountSubject or queueCountSubject, and the
 * constructor joins the two into resultSubject, which emits their sum only when it changes.
 * getCount gives the same sum on demand: pending requests plus playable contacts.
 */
package app.valvato;

import app.request.ContactRequest;
import app.request.SortableRequest;

import app.util2.SortedObjectList;

import app.util2.Counter;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Objects;

import app.core2.ArrayList2;

import io.reactivex.rxjava3.core.Observable;

import androidx.annotation.NonNull;

import app.contacts.model.ContactNames;

import app.core.BaseComparator;

import app.counter.CountSource;

import app.channel.ChatUser;

import app.contacts.Contact;

/**
 * Counts are kept incrementally, not recomputed: mode and pendingCount change only in QueueList's
 * insert, remove and reset paths and in resetPending, so queue changes must go through those to
 * keep the counts matching the contents.
 */
public final class MediaQueue implements CountSource {

    /**
     * Reusable lookup key holding only the kind and name the comparator reads, so a queued request
     * can be found or removed by name without building a request object.
     */
    private static final class SortKey {

        public int kind;
        public String name;

        private SortKey() {
            // Do nothing
        }
    }

    /**
     * Sorted list of SortableRequest entries ordered by comparator(); the public mutators are
     * overridden to do nothing, so entries enter and leave only through insertItem, removeItem and
     * reset, which also keep the counters and subjects in step.
     */
    private final class QueueList extends ArrayList2 {

        private QueueList() {
            // Do nothing
        }

        /**
         * Direct calls leave the list unchanged: add reports false and set and remove return null,
         * so callers can neither break the ordering nor bypass the counters.
         */
        @Override
        public final void insertAt(Object value, int position) {
            // Do a sorted insert only
        }

        @Override
        public final Object set(int position, Object value) {
            // Do a sorted insert only
            return null;
        }

        @Override
        public final boolean add(Object value) {
            // Do a sorted insert only
            return false;
        }

        @Override
        public final Object remove(int position) {
            // Do a sorted remove only
            return null;
        }

        /**
         * Caller must hold the queue lock, as addItem does. findIndex gives the candidate slot by
         * comparator order, and a request equal in kind and name to the entry already at that slot
         * is rejected with false.
         */
        static boolean insertItem(QueueList queueList, SortableRequest item) {
            boolean inserted = true;
            int type = item.getType();
            BaseComparator comparator = MediaQueue.comparator();
            int position = queueList.findIndex(comparator, item);
            // Only type 1 requests are queued, and each only once
            if (type == 1 && (position < 0 || position >= queueList.size()
                    || comparator.compare(item, queueList.get(position)) != 0)) {
                // superInsertAt reaches the real insert hidden by the no-op override. Each
                // accepted insert raises mode and pendingCount by one and marks the item dirty, so
                // pendingCount equals the number of dirty entries; two new requests into an empty
                // queue leave mode 2 and pendingCount 2, with 1 and then 2 emitted on
                // queueCountSubject.
                queueList.superInsertAt(item, position);
                MediaQueue outer = queueList.outer();
                MediaQueue.writeMode(outer, MediaQueue.readMode(outer) + 1);
                MediaQueue.writePendingCount(outer, MediaQueue.readPendingCount(outer) + 1);
                item.markDirty(true);
                ((BehaviorSubject) MediaQueue.readQueueSubject(outer)).onNext(MediaQueue.readPendingCount(outer));
            } else {
                inserted = false;
            }
            return inserted;
        }

        /**
         * Caller must hold the queue lock. The key may be a SortableRequest or a SortKey; null,
         * any other type, or a kind of zero or below returns null without touching the list.
         */
        static SortableRequest removeItem(QueueList queueList, Object key) {
            SortableRequest result = null;
            if (key != null) {
                int sortKey = -1;
                if (key instanceof SortableRequest) {
                    sortKey = ((SortableRequest) key).getType();
                } else if (key instanceof SortKey) {
                    sortKey = ((SortKey) key).kind;
                }
                if (sortKey <= 0) {
                    return null;
                }
                int position = queueList.indexOfKey(key);
                if (position >= 0) {
                    SortableRequest value = (SortableRequest) queueList.get(position);
                    // A type-1 match lowers mode; pendingCount is lowered and re-emitted only if
                    // the entry is still dirty, which keeps pendingCount from going negative after
                    // resetPending has cleared the flags.
                    if (sortKey == 1) {
                        MediaQueue outer = queueList.outer();
                        MediaQueue.writeMode(outer, MediaQueue.readMode(outer) - 1);
                        if (value.isDirty()) {
                            MediaQueue.writePendingCount(outer, MediaQueue.readPendingCount(outer) - 1);
                            Subject readQueueSubject = MediaQueue.readQueueSubject(outer);
                            readQueueSubject.onNext(MediaQueue.readPendingCount(outer));
                        }
                    }
                    // Counters are updated first, then superRemove drops the entry, since the
                    // public remove does nothing.
                    queueList.superRemove(position);
                    result = value;
                }
            }
            return result;
        }

        /**
         * Empties the queue and also drops the held contacts, zeroing every counter and emitting 0
         * on both subjects so resultSubject reports 0. The contact fields are cleared under the
         * MediaQueue monitor because the item methods lock on it, not on the queue.
         */
        @Override
        public final void reset() {
            clear();
            MediaQueue.writeMode(MediaQueue.this, 0);
            MediaQueue.writePendingCount(MediaQueue.this, 0);
            synchronized (MediaQueue.this) {
                MediaQueue.clearItemsField(MediaQueue.this);
                MediaQueue.clearLoadedFlag(MediaQueue.this);
            }
            MediaQueue.resetSkipCount(MediaQueue.this);
            MediaQueue.readPlayableSubject(MediaQueue.this).onNext(0);
            MediaQueue.readQueueSubject(MediaQueue.this).onNext(0);
        }

        /**
         * Locks the list itself, the same monitor the outer methods use for the queue. True only
         * when nothing is left to reset: no entries, zero skipCount, mode and pendingCount, and no
         * held list; a list that is held but not loaded still counts as non-empty.
         */
        @Override
        public final boolean empty() {
            synchronized (this) {
                return isEmpty()
                        && MediaQueue.readSkipCount(MediaQueue.this) == 0
                        && MediaQueue.readMode(MediaQueue.this) == 0
                        && MediaQueue.readPendingCount(MediaQueue.this) == 0
                        && MediaQueue.readItems(MediaQueue.this) == null;
            }
        }

        /**
         * Returns -1 for a null key or when no entry compares equal; the key may be any type the
         * comparator reads, such as a SortKey.
         */
        @Override
        public final int indexOfKey(Object key) {
            if (key != null) {
                BaseComparator comparator = MediaQueue.comparator();
                int position = findIndex(comparator, key);
                // findIndex alone may point past the end or at a neighbour, so only an equal
                // element counts as found.
                if (position >= 0 && position < size() && comparator.compare(key, get(position)) == 0) {
                    return position;
                }
            }
            return -1;
        }

        private MediaQueue outer() {
            return MediaQueue.this;
        }

        /**
         * These two helpers reach ArrayList2's own insert and remove, which the no-op overrides
         * above hide.
         */
        private void superInsertAt(Object value, int position) {
            super.insertAt(value, position);
        }

        private Object superRemove(int position) {
            return super.remove(position);
        }
    }

    /**
     * Number of type-1 requests in the queue; it rises on each accepted insert and falls on each
     * type-1 removal.
     */
    private int mode;
    /**
     * Held contacts, or null when none are held; guarded by the MediaQueue monitor.
     */
    private SortedObjectList items;
    /**
     * Number of queued requests still marked dirty; queueCountSubject emits this, not the queue
     * size.
     */
    private int pendingCount;
    /**
     * Whether items counts as playable; items can stay set while this is false, as after
     * clearLoaded.
     */
    private boolean loaded;
    /**
     * Lookup key shared by findByName and removeByName; it is only written while the queue lock is
     * held.
     */
    private SortKey sortKey;
    /**
     * Within this class it is only checked by empty and zeroed by reset.
     */
    private int skipCount;
    private final QueueList queue;
    /**
     * Receives the running sum of the two count subjects; exposed through getCountFlow.
     */
    @NonNull
    private final BehaviorSubject resultSubject;
    /**
     * Emits getPlayableCount after each change to items or loaded.
     */
    @NonNull
    private final BehaviorSubject playableCountSubject;
    /**
     * Emits pendingCount after each change to it.
     */
    @NonNull
    private final BehaviorSubject queueCountSubject;
    /**
     * Filled lazily by comparator() and shared by every MediaQueue.
     */
    protected static BaseComparator cachedComparator;

    @NonNull
    public final Observable<Integer> getQueueCountStream() {
        return queueCountSubject;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Returns the live list; its add, set, insertAt and remove do nothing, so changes must go
     * through addItem and removeItem.
     */
    public final SortedObjectList getQueue() {
        return queue;
    }

    public final int getPendingCount() {
        return pendingCount;
    }

    /**
     * The queued contact requests (mode counts each one queued).
     */
    public final int getActiveCount() {
        return getMode();
    }

    /**
     * The address book contacts loaded here (the playable items).
     */
    public final int getAddressBookCount() {
        return getPlayableCount();
    }

    /**
     * Both count subjects are seeded with 0 so combineLatest, which waits for a value from each
     * source, emits a sum of 0 at once. distinctUntilChanged drops repeated sums, so setItems with
     * a list of the same size as before emits nothing new on getCountFlow.
     */
    public MediaQueue() {
        queue = new QueueList();
        resultSubject = BehaviorSubject.create();
        playableCountSubject = BehaviorSubject.create();
        queueCountSubject = BehaviorSubject.create();
        playableCountSubject.onNext(0);
        queueCountSubject.onNext(0);
        Observable.combineLatest(playableCountSubject, queueCountSubject, IntegerSum.INSTANCE)
                .distinctUntilChanged().subscribe(resultSubject);
    }

    /**
     * Counts held contacts whether or not they are loaded; after clearLoaded this can be 5 while
     * getPlayableCount is 0.
     */
    public final synchronized int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Null when no list is held; otherwise a new ArrayList2 filled from items under the lock, so
     * the caller can iterate it without holding the MediaQueue monitor.
     */
    public final SortedObjectList copyItems() {
        synchronized (this) {
            if (items == null) {
                return null;
            }
            ArrayList2 copy = new ArrayList2();
            copy.copyFrom(items);
            return copy;
        }
    }

    /**
     * Zero unless a list is held and loaded is set.
     */
    public final synchronized int getPlayableCount() {
        if (items == null || !loaded) {
            return 0;
        }
        return items.size();
    }

    /**
     * Takes the queue lock that QueueList.removeItem requires; returns the removed request, or
     * null when it is not queued or its kind is not positive.
     */
    public final SortableRequest removeItem(SortableRequest value) {
        synchronized (queue) {
            return QueueList.removeItem(queue, value);
        }
    }

    /**
     * A null name returns null before locking; otherwise the shared SortKey gets kind 1 and the
     * name, so the match is by name among type-1 requests.
     */
    public final SortableRequest removeByName(String name) {
        if (name == null) {
            return null;
        }
        SortableRequest removeItem;
        synchronized (queue) {
            if (sortKey == null) {
                sortKey = new SortKey();
            }
            sortKey.kind = 1;
            sortKey.name = name;
            removeItem = QueueList.removeItem(queue, sortKey);
        }
        return removeItem;
    }

    /**
     * Resets only when asked and when the queue or contact state holds something, and reports
     * whether it did; with reset false nothing changes.
     */
    public final boolean resetIfRequested(boolean reset) {
        synchronized (queue) {
            if (!queue.empty() && reset) {
                queue.reset();
                return true;
            }
            return false;
        }
    }

    /**
     * Hands the held list to the caller and forgets it, so later removeMatching or removeNamed
     * calls no longer touch it; returns null when none was held. The 0 playable count is emitted
     * while the lock is still held.
     */
    public final SortedObjectList takeItems() {
        SortedObjectList items;
        synchronized (this) {
            items = this.items;
            this.items = null;
            loaded = false;
            playableCountSubject.onNext(0);
        }
        return items;
    }

    /**
     * Drops each contact whose key matches an entry of removedContacts, or which loses timed names
     * and has none left, and reports whether any was dropped. A null removedContacts skips key
     * matching; a null element in items makes requireNonNull throw NullPointerException.
     */
    public final boolean removeMatching(SortedObjectList removedContacts, SortedObjectList timed) {
        boolean result = false;
        synchronized (this) {
            if (items != null) {
                Contact contact;
                boolean isMatched;
                int i = 0;
                while (i < items.size()) {
                    contact = (Contact) items.get(i);
                    Objects.requireNonNull(contact);
                    isMatched = false;
                    if (removedContacts != null) {
                        for (int j = 0; j < removedContacts.size(); j++) {
                            if (contact.hasSameKey((Contact) removedContacts.get(j))) {
                                isMatched = true;
                                break;
                            }
                        }
                    }
                    if (isMatched) {
                        // i is not advanced after a removal because the next contact shifts into
                        // slot i: removing index 1 of [a, b, c] leaves c at index 1 to be checked
                        // next.
                        items.remove(i);
                        result = true;
                    } else if (contact.removeTimedNames(timed) && !contact.hasTimedNames()) {
                        items.remove(i);
                        result = true;
                    } else {
                        i++;
                    }
                }
                if (result) {
                    // getPlayableCount re-enters the monitor already held and reports 0 if loaded
                    // is false.
                    playableCountSubject.onNext(getPlayableCount());
                }
            }
        }
        return result;
    }

    /**
     * Same walk as removeMatching for a single timed name: a contact is dropped only when
     * removeTimedName succeeds and leaves it with no timed names. A null name returns false
     * without locking.
     */
    public final boolean removeNamed(String name) {
        boolean result = false;
        if (name != null) {
            synchronized (this) {
                if (items != null) {
                    int i = 0;
                    while (i < items.size()) {
                        Contact contact = (Contact) items.get(i);
                        if (contact.removeTimedName(name) && !contact.hasTimedNames()) {
                            items.remove(i);
                            result = true;
                        } else {
                            i++;
                        }
                    }
                    if (result) {
                        playableCountSubject.onNext(getPlayableCount());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps items but stops counting them as playable; returns false and emits nothing if they
     * were already not counted.
     */
    public final boolean clearLoaded() {
        synchronized (this) {
            if (loaded) {
                loaded = false;
                playableCountSubject.onNext(0);
                return true;
            }
            return false;
        }
    }

    /**
     * Clears the dirty flags along with the count so a later removeItem does not lower
     * pendingCount again for these entries; mode is left as is. Returns false when nothing was
     * pending.
     */
    public final boolean resetPending() {
        synchronized (queue) {
            if (pendingCount > 0) {
                pendingCount = 0;
                for (int i = 0; i < queue.size(); i++) {
                    ((SortableRequest) queue.get(i)).markDirty(false);
                }
                queueCountSubject.onNext(0);
                return true;
            }
            return false;
        }
    }

    /**
     * A null list clears both items and loaded; any non-null list, even an empty one, is held and
     * loaded. The count is emitted after the lock is released, through getPlayableCount, which
     * takes the lock again.
     */
    public final void setItems(SortedObjectList items) {
        synchronized (this) {
            this.items = items;
            this.loaded = items != null;
        }
        playableCountSubject.onNext(getPlayableCount());
    }

    /**
     * Zeroes both parts of getCount while keeping queued requests and held contacts, so getCount
     * returns 0 until a new insert or setItems.
     */
    @Override
    public final void refresh() {
        resetPending();
        clearLoaded();
    }

    /**
     * True only for a type-1 request not already queued under the same kind and name.
     */
    public final boolean addItem(SortableRequest value) {
        synchronized (queue) {
            return QueueList.insertItem(queue, value);
        }
    }

    @Override
    @NonNull
    public final Observable<Integer> getCountFlow() {
        return resultSubject;
    }

    /**
     * Same sum resultSubject emits, read directly: 2 pending requests and 3 loaded contacts give
     * 5.
     */
    @Override
    public final int getCount() {
        return pendingCount + getPlayableCount();
    }

    /**
     * Reuses the shared SortKey under the queue lock, as removeByName does, and returns the type-1
     * request with that name or null.
     */
    public final SortableRequest findByName(String name) {
        synchronized (queue) {
            if (sortKey == null) {
                sortKey = new SortKey();
            }
            sortKey.name = name;
            sortKey.kind = 1;
            int indexOfKey = queue.indexOfKey(sortKey);
            return indexOfKey >= 0 ? (SortableRequest) queue.get(indexOfKey) : null;
        }
    }

    /**
     * Scans every entry because the list is sorted by kind and name, not by describe(); returns
     * the first whose describe() equals title.
     */
    public final SortableRequest findByTitle(String title) {
        SortableRequest sortableRequest = null;
        if (title == null) {
            return null;
        }
        synchronized (queue) {
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                if (title.equals(((SortableRequest) queue.get(i)).describe())) {
                    sortableRequest = (SortableRequest) queue.get(i);
                    break;
                }
            }
        }
        return sortableRequest;
    }

    /**
     * Returns the first queued request of type 1, or null if there is none.
     */
    public final ContactRequest findFirstMatch() {
        synchronized (queue) {
            // Answers only when mode is exactly 1, meaning a single type-1 request is queued. The
            // Counter key carries kind 1 and no name, and the found entry's type is checked since
            // findIndex may land past the end or on a neighbour.
            if (mode == 1) {
                int index = queue.findIndex(MediaQueue.comparator(), new Counter(1));
                if (index >= 0 && index < queue.size()) {
                    SortableRequest request = (SortableRequest) queue.get(index);
                    if (request.getType() == 1) {
                        return (ContactRequest) request;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Static accessors through which QueueList reads and writes the outer instance's counters,
     * contact fields and subjects.
     */
    static int readMode(MediaQueue thisPtr) {
        return thisPtr.mode;
    }

    static SortedObjectList readItems(MediaQueue thisPtr) {
        return thisPtr.items;
    }

    static Subject readPlayableSubject(MediaQueue thisPtr) {
        return thisPtr.playableCountSubject;
    }

    static int readPendingCount(MediaQueue thisPtr) {
        return thisPtr.pendingCount;
    }

    static Subject readQueueSubject(MediaQueue thisPtr) {
        return thisPtr.queueCountSubject;
    }

    static int readSkipCount(MediaQueue thisPtr) {
        return thisPtr.skipCount;
    }

    static void writeMode(MediaQueue ptr, int value) {
        ptr.mode = value;
    }

    static void clearItemsField(MediaQueue thisPtr) {
        thisPtr.items = null;
    }

    static void writePendingCount(MediaQueue ptr, int value) {
        ptr.pendingCount = value;
    }

    static void clearLoadedFlag(MediaQueue thisPtr) {
        thisPtr.loaded = false;
    }

    static void resetSkipCount(MediaQueue thisPtr) {
        thisPtr.skipCount = 0;
    }

    /**
     * Builds the comparator once and caches it in cachedComparator; the instance keeps no state,
     * so every caller can share it.
     */
    public static BaseComparator comparator() {
        BaseComparator comparator = cachedComparator;
        if (comparator == null) {
            // Orders by kind first, then by name
            comparator = new BaseComparator() {

                @Override
                public final int compare(Object object, Object key) {
                    // Each side is reduced to a kind and a name: SortKey and ContactRequest supply
                    // both, ChatUser counts as kind 1 with its name, Counter gives only a kind,
                    // and null or any other type gives kind 0 with no name. Lower kinds sort
                    // first, so kind 1 against kind 2 gives -1; only equal kinds reach
                    // ContactNames.compareNames. This lets a SortKey or Counter be compared
                    // directly against queued requests.
                    int kind1 = 0;
                    int kind2 = 0;
                    String name1 = null;
                    String name2 = null;
                    if (object != null) {
                        if (object instanceof SortKey) {
                            SortKey objectSortKey = (SortKey) object;
                            kind1 = objectSortKey.kind;
                            name1 = objectSortKey.name;
                        } else if (object instanceof ContactRequest) {
                            ContactRequest objectRequest = (ContactRequest) object;
                            kind1 = objectRequest.getType();
                            name1 = objectRequest.getName();
                        } else if (object instanceof ChatUser) {
                            ChatUser contact = (ChatUser) object;
                            kind1 = 1;
                            name1 = contact.getName();
                        } else if (object instanceof Counter) {
                            kind1 = ((Counter) object).getValue();
                        }
                    }
                    if (key != null) {
                        if (key instanceof SortKey) {
                            SortKey keySortKey = (SortKey) key;
                            kind2 = keySortKey.kind;
                            name2 = keySortKey.name;
                        } else if (key instanceof ContactRequest) {
                            ContactRequest keyRequest = (ContactRequest) key;
                            kind2 = keyRequest.getType();
                            name2 = keyRequest.getName();
                        } else if (key instanceof ChatUser) {
                            ChatUser chatUser = (ChatUser) key;
                            kind2 = 1;
                            name2 = chatUser.getName();
                        } else if (key instanceof Counter) {
                            kind2 = ((Counter) key).getValue();
                        }
                    }
                    if (kind1 != kind2) {
                        return kind1 < kind2 ? -1 : 1;
                    }
                    return ContactNames.compareNames(name1, name2);
                }
            };
            cachedComparator = comparator;
        }
        return comparator;
    }
}
