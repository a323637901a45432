/*
 * HistoryQueue subclass that feeds one conversation's history into a SessionManager. Each callback
 * first checks that the queue is still the owner's current message log and ignores stale queues.
 * Change batches are posted to the owner as ConversationUpdateTask. Small batches of items with
 * pending state are buffered under lock and flushed by a delayed timer, or at once when a buffer
 * reaches 50. A token identifies the active timer so that an outdated timer flush is dropped.
 * Start and stop clear the buffers, cancel the timer and dispatch event 42.
 */
package app.chat;

import events.Event;
import contacts.ContactList;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import app.history2.RemoteMedia;
import app.history3.Message2;
import app.request.ItemsRequest;
import app.request.UploadPayload;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;
import app.ui.ItemNameResolver;
import app.ui.Logger;
import app.util2.SortedObjectList;

import java.util.ArrayList;

final class HistoryLoader extends HistoryQueue {

    HistoryLoader(
        SessionManager owner,
        Logger logger,
        String fromName,
        String fromOrganization,
        boolean addGeolocationToImages,
        boolean addWatermarkToImages,
        boolean downsampleImages,
        ItemNameResolver resolver,
        String toName,
        String toOrganization,
        ContactList contactList
    ) {
        super(
            logger,
            fromName,
            fromOrganization,
            addGeolocationToImages,
            addWatermarkToImages,
            downsampleImages,
            resolver
        );
        this.owner = owner;
        this.contactList = contactList;

        // Example: toName "alice" with organization "acme" gives the label "alice@acme"; an empty
        // organization leaves "alice".
        String label = toName;
        if (!ImageUtils.isEmpty(toOrganization)) {
            label += "@" + toOrganization;
        }
        this.label = label;
        messages = new ArrayList<>();
        events = new ArrayList<>();
        lock = new Object();
        // -1 means no throttle timer is scheduled.
        throttleToken = -1L;
    }

    /**
     * Flushes the buffers only when the queue is still current and token matches the scheduled
     * timer. A mismatch means the buffers were flushed, cleared or rescheduled since then, so the
     * call does nothing. The buffers are copied and cleared under the lock, then dispatched
     * outside it.
     */
    public static void flushIfCurrent(HistoryLoader loader, HistoryQueue queue, long token) {
        if (queue == SessionManager.getMessageLog(loader.owner)) {
            Object[] added = null;
            Object[] updated = null;
            synchronized (loader.lock) {
                if (loader.throttleToken != token) {
                    return;
                }
                loader.throttleToken = -1L;
                // Buffered messages go in the removed slot and buffered events in the updated
                // slot, matching how saveBatch fills them.
                updated = loader.messages.toArray();
                added = loader.events.toArray();
                loader.clearPending();
            }

            loader.dispatchBatch(queue, updated, null, added);
        }
    }

    @Override
    protected final void saveBatch(HistoryQueue queue, Object[] removed, Object[] added, Object[] updated) {
        if (queue != SessionManager.getMessageLog(owner)) {
            return;
        }

        // Any added item forces an immediate flush of all three arrays as given; the buffers and
        // any pending timer are left untouched.
        boolean fullFlush = added != null && added.length > 0;
        boolean lightFlush = false;
        Object[] lightRemoved = null;
        Object[] lightUpdated = null;
        synchronized (lock) {
            if (!fullFlush) {
                // Collect items with pending changes; small batches are flushed later by a throttle timer.
                if (removed != null) {
                    for (Object o : removed) {
                        BaseItem message = (BaseItem) o;
                        if (message.getPendingState() != 0) {
                            messages.add(message);
                        }
                    }
                }
                if (updated != null) {
                    for (Object o : updated) {
                        BaseItem event = (BaseItem) o;
                        if (event.getPendingState() != 0) {
                            events.add(event);
                        }
                    }
                }
                // When no item has pending state, nothing is buffered and the original arrays are
                // flushed at once, including items with state 0.
                if (messages.isEmpty() && events.isEmpty()) {
                    fullFlush = true;
                } else {
                    // Each new buffered batch cancels the previous timer so the delay restarts.
                    // For example, batches 60 apart give one flush after the last batch, unless a
                    // buffer reaches 50 first.
                    cancelThrottle();
                    // Example: 50 pending items from removed arrays flush immediately in one batch
                    // and empty both buffers.
                    if ((messages.size() >= 50) || (events.size() >= 50)) {
                        lightRemoved = messages.toArray();
                        lightUpdated = events.toArray();
                        clearPending();
                        lightFlush = true;
                    } else {
                        // The returned token is stored so flushIfCurrent can tell whether this
                        // timer is still the active one.
                        throttleToken = TimerManager.getInstance().scheduleDelayed(100L, 0L, new ValueListener(this, queue), "history download throttle");
                    }
                }
            }
        }

        // Dispatch happens outside the lock, so posting the task never runs while the buffers are
        // locked.
        if (lightFlush) {
            dispatchBatch(queue, lightRemoved, null, lightUpdated);
        } else if (fullFlush) {
            dispatchBatch(queue, removed, added, updated);
        }
    }

    @Override
    protected final void onStopped(HistoryQueue queue) {
        // The check and the clear happen together while holding the owner's monitor, so this queue
        // can only clear a log that is still its own.
        synchronized(owner) {
            if (SessionManager.getMessageLog(owner) != queue) {
                return;
            }
            SessionManager.clearMessageLog(owner);
        }

        synchronized (lock) {
            // Buffered items are dropped, not flushed, when the queue stops.
            clearPending();
            cancelThrottle();
        }

        ConfigAccess config = AppState.getConfig();
        Logger logSink = AppGlobals.getLogSink();
        logSink.info(new StringBuilder("(HISTORY) Closed history of ").append(label).toString());
        owner.dispatch(new Event(42));
        contactList.clearPendingCounts();
        contactList.refreshAll();
    }

    @Override
    protected final void uploadMedia(HistoryQueue queue, RemoteMedia item, byte[] data, boolean image, String path) {
        if (queue != SessionManager.getMessageLog(owner)) {
            return;
        }
        owner.enqueueRequest(new UploadPayload(item, data, image, path));
    }

    @Override
    protected final void onBatchReady(HistoryQueue queue, Object[] items) {
        if (SessionManager.getMessageLog(owner) != queue) {
            return;
        }
        owner.enqueueRequest(new ItemsRequest(items));
    }

    @Override
    protected final void onQueueEmpty(HistoryQueue queue) {
        if (SessionManager.getMessageLog(owner) != queue) {
            return;
        }
        ConfigAccess config = AppState.getConfig();
        Logger logSink = AppGlobals.getLogSink();
        logSink.info(new StringBuilder("(HISTORY) Finished loading history of ").append(label).toString());
        owner.dispatch(new Event(42));
        owner.postTask(new CallbackTask(this, queue, 0));
    }

    @Override
    protected final void onStart(HistoryQueue queue) {
        if (SessionManager.getMessageLog(owner) != queue) {
            return;
        }

        synchronized (lock) {
            clearPending();
            cancelThrottle();
        }

        ConfigAccess config = AppState.getConfig();
        Logger logSink = AppGlobals.getLogSink();
        logSink.info(new StringBuilder("(HISTORY) Loading history of ").append(label).toString());
        owner.dispatch(new Event(42));
    }

    @Override
    protected final void onItemsStarted(HistoryQueue queue, SortedObjectList items) {
        if (SessionManager.getMessageLog(owner) != queue) {
            return;
        }
        owner.postTask(new ChannelUpdateTask(this, queue, contactList, items));
    }

    @Override
    protected final void onVoiceChanged(HistoryQueue queue, Message2 message) {
        // Live messages are ignored before the queue check.
        if (message.isLive()) {
            return;
        }
        if (SessionManager.getMessageLog(owner) != queue) {
            return;
        }
        owner.postTask(new StatusRunnable(this, queue, message, contactList));
    }

    @Override
    protected final void onItemReady(HistoryQueue queue, BaseItem item) {
        if (SessionManager.getMessageLog(owner) != queue) {
            return;
        }
        owner.postTask(new TaskRunnable4(this, queue, item, 0));
    }

    @Override
    protected final Contact getTargetOf(Message2 message) {
        // Null message gives a null contact. Otherwise the lookup uses the contact
        // list.
        if (message == null) {
            return null;
        }
        return message.findContact(contactList);
    }

    private final String label;
    final ContactList contactList;
    /**
     * Buffers of pending items from removed arrays (messages) and updated arrays (events), both
     * guarded by lock.
     */
    private final ArrayList<BaseItem> messages;
    private final ArrayList<BaseItem> events;
    private final Object lock;
    final SessionManager owner;

    private long throttleToken;

    /**
     * The task receives the arrays in the order added, updated, removed, which differs from this
     * method's parameter order.
     */
    private void dispatchBatch(HistoryQueue queue, Object[] removed, Object[] added, Object[] updated) {
        owner.postTask(new ConversationUpdateTask(this, queue, added, updated, removed, contactList));
    }

    private void clearPending() {
        messages.clear();
        events.clear();
    }

    /**
     * Passes the active token to TimerManager.isComplete and marks no timer as scheduled. Callers
     * hold lock while calling this.
     */
    private void cancelThrottle() {
        if (throttleToken >= 0L) {
            TimerManager.getInstance().isComplete(throttleToken);
            throttleToken = -1L;
        }
    }
}
