/*
 * Pools reusable icon-load tasks that deliver a loaded user, contact or resource image to a
 * callback for a view. A caller obtains a LoadTask, fills it with one init method and runs it. run
 * delivers only if a tag is set and both the callback and the view are still reachable. It then
 * resets the task, releases any resource reference and returns the task to the shared pool.
 * Callback and view are held weakly, so a pending task doesn't keep them alive. Both obtain and
 * run synchronize on the one shared pool.
 */
package com.seldezo.ui;

import android.view.View;

import app.contacts.Contact;
import pooling.ClassFactory;
import pooling.Pool;
import pooling.Poolable;
import pooling.Pools;
import app.profile2.Peer;
import app.profile2.ReferencedResource;

import java.lang.ref.WeakReference;

public final class IconQueue {
    /**
     * A ClassFactory bound to LoadTask, passed to Pools.create to back the shared pool.
     */
    private static final ClassFactory<LoadTask> pool = new ClassFactory<LoadTask>(LoadTask.class);
    private static final Pool<LoadTask> sharedPool = Pools.create(pool);



    static Pool<LoadTask> getPool() {
        return sharedPool;
    }

    public static LoadTask obtain() {
        synchronized (sharedPool) {
            return sharedPool.acquire();
        }
    }

    public static final class LoadTask implements Runnable, Poolable {

        private int id;
        private String tag;
        private Peer source;
        private Contact sourceContact;
        private ReferencedResource resource;
        private WeakReference<IconQueue.LoadCallback> callbackRef;
        private WeakReference<Object> viewRef;
        /**
         * The link field behind the Poolable getNext and setNext pair.
         */
        private LoadTask nextInPool;

        LoadTask() {
        }

        @Override
        public final void run() {
            // Delivery order: a Peer source wins, then a contact, then the bare resource. If the
            // view was collected or is not a View, nothing is delivered, but cleanup below still
            // runs.
            if (tag != null) {
                if ((callbackRef != null) && (viewRef != null)) {
                    IconQueue.LoadCallback callback = callbackRef.get();
                    if (callback != null) {
                        Object viewRefObj = viewRef.get();
                        if (viewRefObj instanceof View) {
                            if (source != null)
                                callback.onUserReady(id, tag, (View)viewRefObj, source);
                            else {
                                if (sourceContact == null)
                                    callback.onResourceReady(id, tag, (View)viewRefObj, resource);
                                else
                                    callback.onContactReady(sourceContact, (View)viewRefObj, resource);
                            }
                        }
                    }
                }
            }
            // Clear the task and hand it back to the pool
            id = -1;
            tag = null;
            source = null;
            sourceContact = null;
            callbackRef = null;
            viewRef = null;
            // The reference taken in initResource or initContact is released only here. So each
            // init given a non-null res must be followed by exactly one run.
            if (resource != null) {
                resource.release();
                resource = null;
            }
            // Once released, the task can be handed out again by obtain, so the caller must not
            // use it after run.
            synchronized (IconQueue.getPool()) {
                IconQueue.getPool().release(this);
            }
        }

        @Override
        public final Object getNext() {
            return nextInPool;
        }

        @Override
        public final void setNext(Object nextObj) {
            nextInPool = (LoadTask)nextObj;
        }

        /**
         * Leaves sourceContact and resource as they are, relying on run having reset them or on a
         * fresh task's null fields.
         */
        public final void initUser(int id, String tag, IconQueue.LoadCallback callback, Object view, Peer source) {
            this.id = id;
            this.tag = tag;
            this.callbackRef = new WeakReference<LoadCallback>(callback);
            this.viewRef = new WeakReference<Object>(view);
            this.source = source;
        }

        /**
         * A non-null res is acquired so it stays valid until run releases it. A null res leaves
         * resource as run left it.
         */
        public final void initResource(int id, String tag, IconQueue.LoadCallback callback, Object view, ReferencedResource res) {
            this.id = id;
            this.tag = tag;
            this.callbackRef = new WeakReference<LoadCallback>(callback);
            this.viewRef = new WeakReference<Object>(view);
            if (res != null) {
                resource = res;
                res.acquire();
            }
        }

        public final void initContact(Contact contact, IconQueue.LoadCallback callback, Object view, ReferencedResource res) {
            this.sourceContact = contact;
            // initContact leaves id untouched, which onContactReady never receives. tag comes from
            // the contact's name, so a null name makes run skip delivery.
            this.tag = contact.getName();
            this.callbackRef = new WeakReference<LoadCallback>(callback);
            this.viewRef = new WeakReference<Object>(view);
            if (res != null) {
                resource = res;
                res.acquire();
            }
        }
    }

    public interface LoadCallback {
        void onUserReady(int id, String tag, View view, Peer source);
        void onContactReady(Contact contact, View view, ReferencedResource res);
        void onResourceReady(int id, String tag, View view, ReferencedResource resource);
    }
}
