/*
 * Loads contact pictures on a background task launched by start() and keeps them in a size-limited
 * cache. requestPicture answers from the cache or queues a PendingRequest. A request for a contact
 * that is already queued or being loaded is chained onto that request, so the picture is loaded
 * only once. The worker takes requests from the front of pendingQueue, loads each picture through
 * AddressBookProvider, caches it and delivers it down the chain. pendingQueue is the lock for both
 * the queue and pendingHead, the object itself guards stopFlag and signal, and requests are queued
 * only between start() and stop().
 */
package app.addressbook;

import app.contacts.Contact;

import app.core.BaseTask;
import app.core.Signal;

import app.core2.ArrayList2;

import app.profile2.LimitedCache;
import app.profile2.ReferencedResource;

import app.util2.BooleanHolder;

/**
 * Loads address book pictures on a background thread and keeps them in a memory cache.
 */
public final class AddressBookPictureLoader {
    /*
     * ADDRESS BOOK PICTURE CACHE DATA STRUCTURES
     */

    private static final class PendingRequest {
        /**
         * The contact whose key is matched against new requests; its timestamp is also the ref the
         * worker passes to the provider.
         */
        private Contact contact;
        private PictureCallback callback;
        private Object token;
        /**
         * When this holder's flag is set, deliver skips this request's callback; null means the
         * request can't be cancelled.
         */
        private BooleanHolder cancelToken;
        /**
         * Next request for the same contact; append, deliver and isFinished all walk this chain.
         */
        private PendingRequest next;

        PendingRequest(Contact contact, PictureCallback callback, Object token, BooleanHolder cancelToken) {
            this.contact = contact;
            this.callback = callback;
            this.token = token;
            this.cancelToken = cancelToken;
        }

        /**
         * Walks to the tail recursively, so requests are delivered in the order they were added.
         */
        final void append(PendingRequest request) {
            if (next == null)
                next = request;
            else
                next.append(request);
        }

        /**
         * Calls onPictureLoaded for a non-null picture and onPictureFailed for null, skipping
         * requests that are cancelled or have a null callback, then passes the same picture down
         * the chain.
         */
        final void deliver(ReferencedResource picture) {
            if ((cancelToken == null) || (!cancelToken.getFlag())) {
                if (picture != null) {
                    if (callback != null)
                        callback.onPictureLoaded(token, contact, picture);
                } else {
                    if (callback != null)
                        callback.onPictureFailed(token, contact);
                }
            }

            PendingRequest next = this.next;
            if (next != null)
                next.deliver(picture);
        }

        /**
         * True only if this request and every later one in the chain are cancelled; a request with
         * no cancel token is never finished, so the worker still loads it.
         */
        final boolean isFinished() {
            return ((this.cancelToken != null) && (this.cancelToken.getFlag())) && (
                    (this.next == null) || (this.next.isFinished()));
        }

        /**
         * A request with a null contact matches nothing.
         */
        final boolean matches(Contact contact) {
            return (this.contact != null) && (this.contact.hasSameKey(contact));
        }
    }

    /*
     * ADDRESS BOOK PICTURE CACHE
     */

    private final ArrayList2 pendingQueue = new ArrayList2();
    /**
     * The request the worker is loading right now, so new requests for that contact can join it
     * instead of waiting in the queue; null when idle.
     */
    private PendingRequest pendingHead;
    /**
     * Set to a fresh holder by start() and handed to its task; a non-null value marks the loader
     * as started.
     */
    private BooleanHolder stopFlag;
    /**
     * Wakes the worker when a new request is queued or the loader stops.
     */
    private Signal signal;
    private final LimitedCache pictureCache = new LimitedCache();

    public AddressBookPictureLoader() {
        // Starts with room for 10 entries; setCacheSize changes this.
        pictureCache.setLimit(10);
    }

    /*
     * REQUEST PICTURE
     */

    public final ReferencedResource requestPicture(Contact contact, PictureCallback callback, Object token, BooleanHolder cancelToken, BooleanHolder loadPictureSync) {
        // Cleared first so that every return where nothing was queued reports false.
        loadPictureSync.setFlag(false);
        Signal signal = this.signal;
        // With the loader stopped or no contact given, returns null and queues nothing.
        if ((signal != null) && (contact != null)) {
            BooleanHolder containsVersion = new BooleanHolder();
            String id = contact.getKey();

            ReferencedResource result = pictureCache.acquire(0, contact.getTimestamp(), id, containsVersion);
            // A cached picture, or a set containsVersion flag, is answered right away without queueing.
            if ((result != null) || (containsVersion.getFlag()))
                return result;

            // True from here on tells the caller the picture will arrive through the callback.
            loadPictureSync.setFlag(true);

            boolean appended = false;
            PendingRequest request = new PendingRequest(contact, callback, token, cancelToken);
            synchronized (pendingQueue) {
                // Joining the load in progress delivers this request as soon as that load ends.
                if ((pendingHead != null) && (pendingHead.matches(contact))) {
                    pendingHead.append(request);
                    appended = true;
                } else {
                    // Searches from newest to oldest and joins the first queued request with the
                    // same contact key.
                    for (int i = pendingQueue.size() - 1; i >= 0; i--) {
                        PendingRequest pending = (PendingRequest) pendingQueue.get(i);
                        if (pending.matches(contact)) {
                            pending.append(request);
                            appended = true;
                            break;
                        }
                    }
                    if (!appended)
                        pendingQueue.add(request);
                }
            }

            // Only a new queue entry needs to wake the worker; a joined request rides on an entry
            // the worker will reach anyway.
            if (!appended)
                signal.wakeAll();
        }
        return null;
    }

    /*
     * STOP BACKGROUND TASK
     */

    public final void stop() {
        BooleanHolder stopFlag = null;
        Signal signal = null;

        // Taking and clearing stopFlag and signal under the lock lets a later start() launch a new
        // task while the old one winds down.
        synchronized (this) {
            stopFlag = this.stopFlag;
            signal = this.signal;

            this.stopFlag = null;
            this.signal = null;
            synchronized (pendingQueue) {
                this.pendingQueue.clear();
                this.pendingHead = null;
            }
        }

        synchronized (pendingQueue) {
            pendingQueue.clear();
        }

        // Cached pictures are dropped on stop.
        pictureCache.clearAll();

        // Setting the captured flag and waking the captured signal makes the old task leave its
        // loop and return.
        if (stopFlag != null)
            stopFlag.setFlag(true);

        if (signal != null)
            signal.wakeAll();
    }

    /*
     * START BACKGROUND TASK
     */

    public final void start() {
        synchronized (this) {
            BooleanHolder stopFlag;
            Signal signal;

            // Already started: a second call does nothing.
            if (this.stopFlag != null)
                return;

            stopFlag = new BooleanHolder(false);
            signal = new Signal();
            this.stopFlag = stopFlag;
            this.signal = signal;

            // The task holds its own stopFlag and signal; after stop() clears the fields, only
            // this captured pair reaches it.
            new BaseTask("address book picture memory cache") {
                @Override
                protected final void runTask() {
                    if (stopFlag.getFlag())
                        return;

                    while (true) {
                        // Process queued requests until the queue is empty or the task is stopped
                        while (true) {
                            PendingRequest request;
                            boolean finished;
                            synchronized (pendingQueue) {
                                if (pendingQueue.isEmpty())
                                    break;

                                request = (PendingRequest) pendingQueue.get(0);
                                pendingQueue.remove(0);
                                // A chain whose requests are all cancelled is dropped without
                                // loading; otherwise it becomes pendingHead so new requests for
                                // the contact can join it.
                                finished = request.isFinished();
                                pendingHead = finished ? null : request;
                            }

                            if (!finished) {
                                // Loads outside the lock, so requestPicture isn't blocked while
                                // the provider reads the picture.
                                ReferencedResource picture = new AddressBookProvider().getEntry(request.contact.getTimestamp());

                                synchronized (pendingQueue) {
                                    // Cleared before delivery; requests arriving after this point
                                    // are queued as new entries.
                                    pendingHead = null;
                                }

                                // After stop() the picture is neither cached nor delivered, but
                                // the worker's reference is released either way.
                                if (picture != null) {
                                    if (!stopFlag.getFlag())
                                        cacheAndDeliver(picture, request);
                                    picture.release();
                                } else {
                                    // A failed load is passed to the cache as null and reported to
                                    // each waiting callback through onPictureFailed.
                                    cacheAndDeliver(null, request);
                                }
                            }

                            if (stopFlag.getFlag())
                                break;
                        }

                        // Sleeps until requestPicture or stop() calls wakeAll.
                        if (!stopFlag.getFlag())
                            signal.awaitTimeout(Long.MAX_VALUE);

                        if (stopFlag.getFlag())
                            return;
                    }
                }
            }.startTask();
        }

        synchronized (pendingQueue) {
            pendingQueue.clear();
        }
    }

    /*
     * ADD TO CACHE AND DELIVER TO CALLER
     */

    private void cacheAndDeliver(ReferencedResource picture, PendingRequest request) {
        // The entry is keyed by the contact's timestamp and key, the same pair requestPicture
        // looks up.
        pictureCache.addEntry(0, request.contact.getTimestamp(), request.contact.getKey(), picture);
        request.deliver(picture);
    }

    /**
     * Sets the cache's entry limit.
     */
    public final void setCacheSize(int size) {
        pictureCache.setLimit(size);
    }

}
