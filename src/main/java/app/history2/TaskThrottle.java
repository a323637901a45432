/*
 * Caps running MediaLoader tasks at ten through one shared instance. submit starts a loader at
 * once while fewer than ten are active and otherwise queues it. Each release frees a slot and
 * hands it straight to the oldest queued loader.
 */
package app.history2;

import app.contacts.model.Contact;

import java.util.ArrayList;

public final class TaskThrottle {
    protected final Object lock;
    private static volatile TaskThrottle instance;
    protected int activeCount;
    protected final ArrayList<MediaLoader> pending;

    public TaskThrottle() {
        this.lock = new Object();
        this.pending = new ArrayList<>();
        this.activeCount = 0;
    }

    /**
     * The volatile field lets threads skip the lock once the instance is published.
     */
    public static TaskThrottle getInstance() {
        if (TaskThrottle.instance == null) {
            synchronized (TaskThrottle.class) {
                if (TaskThrottle.instance == null) {
                    TaskThrottle.instance = new TaskThrottle();
                }
            }
        }
        return TaskThrottle.instance;
    }

    // At most 10 loaders run at once; the rest wait in the pending queue.
    public final void submit(RecordInfo info, String name, Contact contact, LoadCallback callback) {
        boolean runNow;
        MediaLoader loader;
        Object monitor = this.lock;
        synchronized (monitor) {
            loader = new MediaLoader(info, name, contact, callback);
            runNow = this.activeCount < 10 ? true : false;
            if (runNow) {
                this.activeCount++;
            }
            else {
                this.pending.add(loader);
            }
        }

        if (!runNow) {
            return;
        }

        // load runs outside the lock, so other submits and releases need not wait for it.
        loader.load();
    }

    public final void release() {
        MediaLoader next = null;
        Object monitor = this.lock;
        synchronized (monitor) {
            // Call once per started loader. With ten active and one queued, release leaves the
            // count at ten and starts the queued loader.
            --this.activeCount;
            if (this.pending.size() > 0) {
                ++this.activeCount;
                next = this.pending.remove(0);
            }
        }

        if (next == null) {
            return;
        }

        next.load();
    }
}
