package com.zenvovo.imda.sdk.utils.secure;

import app.identity.BackgroundExecutor;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

/**
 * Owns the single ReferenceQueue that every SecureReference is registered with.
 */
public final class SecureStringCleaner {
    private ReferenceQueue<SecureString> referenceQueue = new ReferenceQueue<>();

    private volatile boolean cleanupScheduled;

    SecureStringCleaner() {
    }

    /**
     * Lazily created singleton holder.
     */
    static final class Holder {
        /**
         * Created on the first getInstance call. Class initialization makes this thread-safe
         * without locking.
         */
        static final SecureStringCleaner instance = new SecureStringCleaner();
    }

    public static SecureStringCleaner getInstance() {
        return Holder.instance;
    }

    /**
     * Schedules a cleanup task that will be executed in a background thread to
     * remove any unreferenced objects.
     */
    public void scheduleCleanup() {
        // Returns early while the flag is set, so at most one drain is pending at a time.
        if (cleanupScheduled) {
            return;
        }
        cleanupScheduled = true;

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    drainQueue(SecureStringCleaner.this);
                } catch (Exception ignored) {
                }
                // Cleared after every drain, even one that threw, so later calls can schedule
                // again.
                SecureStringCleaner.this.cleanupScheduled = false;
            }
        });
    }

    ReferenceQueue<SecureString> getQueue() {
        return referenceQueue;
    }

    /**
     * When an object of the {@link SecureString} is reclaimed by the garbage collector,
     * a {@link SecureReference} is enqueued; this releases the characters of every
     * enqueued reference.
     *
     * @param owner the cleaner whose queue is drained
     */
    static void drainQueue(SecureStringCleaner owner) {
        // Drains of the same cleaner run one at a time.
        synchronized (owner) {
            Reference<? extends SecureString> reference;
            // poll does not block. The loop stops as soon as the queue is empty.
            while ((reference = owner.referenceQueue.poll()) != null) {
                try {
                    ((SecureReference) reference).release();
                } catch (ClassCastException ignored) {
                }
            }
        }
    }
}
