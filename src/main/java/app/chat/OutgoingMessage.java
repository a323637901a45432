/*
 * Drives one outgoing voice message from capture to a final delivery status. Encoded frames arrive
 * through appendAudio, are copied into the inherited chunk list and pushed to a relay session by
 * feedLowLatencyChunks; run, scheduled on a BackgroundTimer by startTimer, sends whatever is left.
 * The connect task reports through onConnected and onOfflineTaskDone, which set the connected,
 * waiting and offline flags that startTimer, hasPendingData and processNext read. Once nothing is
 * pending, processNext sends a PauseRequest or DisconnectPacket, and its callback marks the
 * message finished or delivered and writes a status code through updateStatus or finishSend. A
 * start method has to set the contact first; close ends the message and invokes onDone at most
 * once.
 */
package app.chat;

import android.os.SystemClock;

import analytics.WrappedEvent;

import app.account.AccountDisplayName;
import app.analytics.core.AnalyticsEvent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.audio.callbacks.AudioCallbacks;
import app.messaging.MessagingContext;
import app.buttons.ButtonBinding;
import app.buttons.ButtonOrigin;
import app.channel.Channel2;
import app.channel.ChatEntry;
import contacts.ContactList;
import app.connection.RelayServer;
import app.connection.Session;
import app.contacts.model.Contact;
import app.contacts.model.ChannelUser;
import app.core.ServerClock;
import app.core.Signal;
import app.core.TaskDispatcher;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import app.crypto.Cipher;
import app.crypto.Encryptor;
import app.history2.CachedItem;
import app.history2.HistoryQueue;
import app.message.MessageOrigin;
import app.messages.ChatItem;
import app.messages.RecentsManager;
import app.media.MediaSink;
import app.recorder.AudioSource;
import app.recorder.BufferSlice;
import app.request.RetryPolicy;
import accounts.Account2;
import app.settings2.AppSettings;
import app.ui.AppGlobals;
import app.ui.Player;
import app.ui.ProxyEndpoint;
import app.util2.BooleanHolder;
import com.seldezo.platform.audio.VoxController;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import timer.BackgroundTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so that the BackgroundTimer created in startTimer runs this object itself.
 * The audio source reaches it through the listener callbacks; onClosed, onStopped, onInterrupted
 * and onExpired all end in stopForReason.
 */
public final class OutgoingMessage extends BaseMessage implements BufferSlice, MessageOrigin, Runnable {
    @NonNull
    private final SessionManager client;
    /**
     * True only for a message rebuilt from a stored CachedItem by the second constructor, which
     * also sets sendState to 2.
     */
    private final boolean fromRecord;
    private final ButtonOrigin source;
    @Nullable
    private final ButtonBinding sourceRoute;
    private final String channelId;
    private final HistoryQueue currentSession;
    @Nullable
    private Function1<OutgoingMessage, Unit> onDone;
    private String tunnelName;
    @NonNull
    private final CachedItem item;
    private AudioSource player;
    private BackgroundTimer timeoutTimer;
    private Encryptor encoder;
    private Cipher encryptionKey;
    private Session lowLatencySession;
    private ConnectMessage offlineTask;
    private TunnelOut tunnel;
    private final String currentSessionId;
    /**
     * Starts true and is cleared when the connect task reports back, or when cancel and close give
     * up; switchToOffline sets it again for its new task. While it is true, isFinished is false
     * and processNext skips its early finished path.
     */
    private boolean waiting = true;
    private boolean ready;
    private boolean offline;
    private boolean flushed;
    private boolean switchedOffline;
    private boolean lowLatency;
    private boolean completed;
    private boolean delivered;
    /**
     * Guards finishSend so its reporting and resend run at most once per message.
     */
    private boolean sendAttempted;
    private boolean pendingStart;
    private boolean started;
    private boolean updating;
    /**
     * Read once at construction from the contacts store, and false when the store is absent. It
     * decides whether startRecorder applies a stored gain and is passed into switchToOffline's
     * ConnectMessage.
     */
    private final boolean agcEnabled;
    private boolean recentlyFailed;
    private boolean cancelled;
    private boolean tunneled;
    private boolean closed;
    private boolean finished;
    private boolean registered;
    private boolean frozen;
    private boolean connected;
    private boolean recorderStarted;
    private VoxController recorder;
    /**
     * Set when postRunnable hands a runnable to the media sink's acquireRoute; close clears it and
     * releases the route.
     */
    private boolean runPosted;
    /**
     * Set when postRunnable requests audio focus; releaseLock clears it and abandons focus, so
     * each request is abandoned at most once.
     */
    private boolean lockHeld;
    /**
     * 0 is the default and is set by startMessage and startTunneledSend; 1 is set by startDirect,
     * signOutOffline and a broken frozen tunnel in appendAudio; 2 is set only by the stored-item
     * constructor.
     */
    private int sendState;
    /**
     * Read through getStopReason. appendAudio sets 2 when a size or duration limit stops capture,
     * and markTimedOut sets 3.
     */
    @NonNull
    private int stopReason = 1;
    /**
     * Elapsed-realtime origin for getElapsedMs, set when the first chunk arrives.
     */
    private long startTimeMs;
    private long totalBytes;
    private int packetCount;
    private int bytesPerSecond;
    private long creationTime;
    /**
     * Uses its own monitor, not this object's: refresh3 and releaseWakeLock pair acquireMicRef
     * with releaseMicRef through it, so the mic reference is held at most once.
     */
    private final BooleanHolder busyFlag = new BooleanHolder();
    /**
     * Handed to the alerter in refresh3; cancel wakes it before doing anything else.
     */
    private final Signal resetter = new Signal();
    @Nullable
    private final AudioCallbacks callbackHolder;
    /**
     * Index of the next chunk to push into lowLatencySession. feedLowLatencyChunks advances it
     * under the object lock, and switchToOffline resets it to 0 so that a new session receives the
     * chunks again from the start.
     */
    private int sentIndex;

    /**
     * Builds a live message from a button press. The item is a ContextBoundSession bound to this
     * message, marked live and retrying, stamped with the inherited timestamp as its sent time and
     * its status-6 time, stamped with the device clock as its received time, and given the channel
     * id as its subchannel. sendState keeps its default 0.
     */
    OutgoingMessage(@NonNull SessionManager client, ButtonOrigin source, @Nullable ButtonBinding sourceRoute, @Nullable String channelId, @NonNull Function1 onDone) {
        MessagingContext processor = AppState.getContactsStore();
        this.agcEnabled = processor != null && processor.isOnline3();
        this.client = client;
        this.fromRecord = false;
        this.callbackHolder = null;
        this.source = source;
        this.sourceRoute = sourceRoute;
        this.channelId = channelId;
        this.currentSession = client.getMessageView();
        this.currentSessionId = client.getDraft();
        this.item = new ContextBoundSession(this);
        this.item.setTag(HistoryQueue.getAppId());
        this.item.setLive(true);
        this.item.setRetrying(true);
        this.item.setTimeSent(timestamp);
        // Status 6 is the same value updateStatus falls back to when none of its cases match.
        this.item.setTimes(6, timestamp);
        this.item.setTimeReceived(ServerClock.getDeviceTime());
        this.item.setSubchannel(channelId);
        this.onDone = onDone;
    }

    /**
     * Wraps an already stored item for replay: source History, no route and no channel. sendState
     * 2 makes feedLowLatencyChunks send two chunks per call and keeps flushQueue from rewriting
     * the item.
     */
    OutgoingMessage(@NonNull SessionManager client, @NonNull CachedItem item, @NonNull Function1<OutgoingMessage, Unit> onDone) {
        MessagingContext processor = AppState.getContactsStore();
        this.agcEnabled = processor != null && processor.isOnline3();
        this.client = client;
        this.fromRecord = true;
        this.callbackHolder = null;
        this.source = ButtonOrigin.History;
        this.sourceRoute = null;
        this.channelId = null;
        this.sendState = 2;
        this.currentSession = client.getMessageView();
        this.currentSessionId = client.getDraft();
        this.item = item;
        this.onDone = onDone;
    }

    /**
     * The pause request that ends a tunneled message; on success it tells its message.
     */
    final class PauseRequest extends TunnelPauseRequest {
        /**
         * Passes the tunnel's node, security flag, tag and id, plus the chunk count, straight to
         * TunnelPauseRequest.
         */
        PauseRequest(SessionManager controller, Contact contact, ProxyEndpoint endpoint, boolean tcp, String uid, int id, int size) {
            super(controller, contact, endpoint, tcp, uid, id, size);
        }

        /**
         * Lets code that holds only the request reach the message that issued it.
         */
        OutgoingMessage getOwner() {
            return OutgoingMessage.this;
        }
    }

    /**
     * Still the message of the session it was made in.
     */
    private boolean isAttached() {
        // False when the message was built without a draft id or when the client's draft has
        // changed since construction.
        return currentSessionId != null && currentSessionId.equals(client.getDraft());
    }

    /**
     * Returns the frozen flag that the start methods copied from the contact.
     */
    static boolean isOnlineOnly(OutgoingMessage message) {
        return message.frozen;
    }

    /**
     * Used by request callbacks in this package; updateStatus then maps the flag to status 2 where
     * the contact is frozen.
     */
    static void markDelivered(OutgoingMessage message) {
        message.delivered = true;
    }

    static void updateStatusOf(OutgoingMessage message) {
        message.updateStatus();
    }

    /**
     * Records a failed send, once. It runs only while the message still belongs to the client's
     * current draft and message view. offlineFailure is true when the connect task ended with a
     * permanent failure and the contact's status is 1. In that case the recents favorite and the
     * history resend are skipped, and the item is put on the contact instead.
     */
    private void finishSend(boolean suppressUI) {
        if (!sendAttempted && isAttached() && currentSession == client.getMessageView()) {
            sendAttempted = true;
            client.reportEvent(item.getId(), "can't send it this time", sendState == 2, true);
            item.setRetrying(false);
            boolean offlineFailure = recentlyFailed && (contact.getStatus() == 1);
            // A live message that connected to an unfrozen contact skips all store and history
            // work and goes straight to the user refresh below.
            if (sendState != 0 || !connected || frozen) {
                // init is true only for a replayed message on an initialized client; it becomes
                // the favorite flag and the resend flag.
                boolean init = client.isInitialized() && sendState == 2;
                if (!offlineFailure) {
                    RecentsManager manager = client.getMessageStore();
                    ChatItem entry = manager.findItem(contact, item.getId());
                    // Entries already at status 3 or 4 are left untouched, so a late failure does
                    // not overwrite them.
                    if (entry != null && entry.getStatus() != 3 && entry.getStatus() != 4) {
                        manager.setFavorite(contact, item.getId(), init);
                    }
                }
                if (currentSession != null && item.getStatus() != 3 && item.getStatus() != 4) {
                    if (!offlineFailure) {
                        currentSession.resendMessage(item, init, client.isInitialized());
                    }

                    // The item becomes the contact's current item when the failure was permanent
                    // or when the contact has none yet.
                    if (client.isInitialized() && (offlineFailure || contact.isEmptyContact())) {
                        contact.setItem(item);
                    }
                }
            }

            // suppressUI comes from the closing request's paused or lost-packet result, or is true
            // when called from scheduleRetry. When set, it stops the user refresh.
            if (contact.getType() == 0 && !suppressUI && !offlineFailure && client.isInitialized() && !contact.isLocked()) {
                client.refreshUser(contact.getName());
            }
        }
    }

    /**
     * Pushes encoded chunks to the relay session. Each chunk is taken, and sentIndex advanced,
     * under the object lock; the chunk is then sent outside the lock, so two callers never send
     * the same index and the lock is not held while session.send runs. The loop ends at maxCount,
     * or as soon as hasPendingData is false or every chunk has been taken.
     */
    private void feedLowLatencyChunks() {
        Session session = lowLatencySession;
        if (session != null) {
            // A replay sends up to two chunks per call and any other message one; for example,
            // five unsent chunks take a replay three calls.
            int maxCount = (sendState == 2) ? 2 : 1;
            int sent = 0;

            while (sent < maxCount) {
                byte[] chunk = null;
                synchronized (this) {
                    if (hasPendingData()) {
                        // If there are some encoded chunks that haven't been sent yet
                        if (sentIndex < chunks.size()) {
                            byte[] originalChunk = (byte[]) chunks.get(sentIndex++);
                            // If message is encrypted, encrypt the chunk
                            chunk = (encoder != null) ? encoder.encrypt(originalChunk) : originalChunk;
                        }
                    }
                }
                if (chunk == null) {
                    return;
                } else {
                    session.send(chunk);
                    ++sent;
                }
            }
        }
    }

    /**
     * Starts playback once the message may send. A replay has no player to start: it only clears
     * pendingStart and starts the timer once connected. Otherwise the player is read under the
     * lock, and pendingStart is cleared only if a player exists, so a call made before the player
     * is set leaves the start pending. The manager is notified and the player started outside the
     * lock.
     */
    private void startPlayer() {
        // If we haven't started playing audio yet
        if (pendingStart) {
            if (sendState == 2) {
                if (connected) {
                    pendingStart = false;
                    startTimer();
                }
            } else if (connected || tunneled) {
                AudioSource playerCopy = null;

                boolean start = false;
                synchronized (this) {
                    playerCopy = player;
                    if (playerCopy != null) {
                        pendingStart = false;
                        start = true;
                    }
                }

                if (start) {
                    client.getGroupManager().onOutgoingClosed(this);
                    playerCopy.start();
                }

            }
        }
    }

    /**
     * Both branches reach startPlayer only with a pending start and either a connection or a
     * tunnel. Without either, nothing happens until a later onConnected or onRecorderStarted call
     * checks again.
     */
    private void checkStart() {
        if (connected) {
            if (pendingStart) {
                startPlayer();
            }
        } else if (tunneled) {
            if (pendingStart) {
                startPlayer();
            }
        }
    }

    /**
     * Recomputes the status code and stores it where shouldChangeState allows. Nothing happens
     * unless the message still belongs to the current message view and draft. Example: a live,
     * connected message to a frozen contact that lacks the account tag keeps rec at 6 until it is
     * delivered, then gets 2; a connected message to an unfrozen contact gets 3.
     */
    private void updateStatus() {
        if ((currentSession == client.getMessageView()) && currentSessionId.equals(client.getDraft())) {
            int rec = 6;
            if (sendState == 2) {
                if (connected) {
                    rec = frozen ? (delivered ? 2 : 6) : 3;
                }
            } else if ((sendState == 0) && connected) {
                if (frozen) {
                    if ((contact != null) && (contact.getType() == 0) && contact.hasTag(client.getAccountId())) {
                        rec = 3;
                    } else if (delivered) {
                        rec = 2;
                    }
                } else {
                    rec = 3;
                }
                // For a live message, delivery also ends the item's retrying mark.
                if (delivered) {
                    item.setRetrying(false);
                }
            }
            RecentsManager manager = client.getMessageStore();
            ChatItem cmi = manager.findItem(contact, item.getId());
            long timeUpdated = ServerClock.getDeviceTime();
            // The recents entry and the history item are each checked against their own current
            // status.
            if ((cmi != null) && shouldChangeState(cmi.getStatus(), rec)) {
                manager.setFlag(contact, item.getId(), rec, timeUpdated);
            }
            CachedItem historyItem = item;
            HistoryQueue queue = currentSession;
            // Without a history queue, the item's times are set directly, with no
            // shouldChangeState check.
            if (queue == null) {
                historyItem.setTimes(rec, timeUpdated);
            } else if (shouldChangeState(historyItem.getStatus(), rec)) {
                queue.updateMessageProgress(historyItem, rec, timeUpdated);
            }
        }
    }

    /**
     * Closes the send once: completed blocks repeated calls and closed blocks calls after close.
     * Only sendState 0 and 2 take part; they return true, and any other state returns false, which
     * run takes as the signal to mark the message finished itself. A message that never connected
     * and is no longer waiting is finished at once. Otherwise a closing request goes out, and the
     * message stays unfinished until that request's callback runs.
     */
    private boolean processNext() {
        if (!completed && !closed) {
            completed = true;
            if ((sendState == 0) || (sendState == 2)) {
                if (!connected && !waiting) {
                    finished = true;
                    // A tunneled message that never connected still goes through scheduleRetry,
                    // which can write status 1.
                    if (tunneled) {
                        scheduleRetry();
                    }

                    client.getGroupManager().pruneFinished();
                } else {
                    Session session = lowLatencySession;
                    ConnectMessage task = offlineTask;
                    TunnelOut tunnelOutCopy = tunnel;
                    int chunkCount = chunks.size();
                    // A tunnel is closed with a pause request that carries the chunk count, for
                    // example 150 for three seconds of 20 ms frames. The contact stays hidden
                    // until onLowLatencyFinished shows it again.
                    if (tunnelOutCopy != null) {
                        if (chunkCount > 0) {
                            // The tunnel gets a fresh app id as its tag before getTag reads it for
                            // the request.
                            tunnelOutCopy.setTag(HistoryQueue.getAppId());
                            TunnelPauseRequest request = new PauseRequest(client, contact, tunnelOutCopy.getNode(), tunnelOutCopy.isSecure(), tunnelOutCopy.getTag(), tunnelOutCopy.tunnelId, chunkCount);
                            contact.setHidden(true);
                            request.start(null, () -> {
                                OutgoingMessage.onLowLatencyFinished(OutgoingMessage.this, request, tunnelOutCopy);
                            });
                        } else {
                            finished = true;
                            client.getGroupManager().pruneFinished();
                        }
                    } else if (session == null && task == null) {
                        delivered = true;
                        finished = true;
                        client.getGroupManager().pruneFinished();
                    } else {
                        if (sendState == 2) {
                            client.reportEvent(item.getId(), "disconnecting", true, false);
                        }

                        SendWorker stream;
                        // A direct relay session closes at its own node for ordinary contacts.
                        // Channels, and messages without a session, notify the locations the
                        // connect task reached, or an empty list when there is no task.
                        if ((session != null) && (!(contact instanceof Channel2))) {
                            stream = new DisconnectPacket(client, contact, messageId, session.getNode(), session.isTcp(), chunkCount, encryptionKey);
                        } else {
                            List<ProxyEndpoint> chunksCopy = (task != null) ? task.getSentLocations() : new ArrayList();
                            stream = new DisconnectPacket(client, contact, messageId, chunksCopy, encryptionKey);
                        }

                        contact.setHidden(true);
                        stream.start(null, () -> OutgoingMessage.onDisconnectFinished(this, (DisconnectPacket) stream));
                    }
                }
                return true;
            }

        }
        return false;
    }

    /**
     * Called twice per frame by appendAudio, once before the frame is stored and once after.
     */
    private int getMaxDurationMs() {
        int seconds;
        if (client.isSignedIn2() && (channelId == null)) {
            seconds = (Integer) AppState.getConfig().maxVoiceMessageDurationEntry().getValue();
            if (contact instanceof Channel2) {
                int channelLimit = ((Channel2) contact).getMessageDurationLimit();
                if (channelLimit > 0) {
                    seconds = channelLimit;
                }
            }
        } else {
            seconds = 0;
        }
        // Zero or less means no limit. For example, 120 s gives 120000 ms, and a channel's own
        // positive limit replaces the config value. Public accounts and messages with a
        // channelId are not limited.
        return (seconds <= 0) ? Integer.MAX_VALUE : (seconds * 1000);
    }

    /**
     * Shared end path for the audio source callbacks: onClosed passes 0, onStopped 1,
     * onInterrupted 2 and onExpired 3. The player is detached under the lock and stopped outside
     * it, so a second call finds no player. With no audio and a connection, the send is closed at
     * once. With audio, focus is released and the item flushed, and processNext is left to run or
     * cancel.
     */
    private void stopForReason(int reason) {
        AudioSource odds = null;
        synchronized (this) {
            odds = player;
            player = null;
        }
        if (odds != null) {
            odds.stop();
        }

        ready = true;
        if (chunks.isEmpty()) {
            if (connected) {
                processNext();
            }
        } else {
            releaseLock();
            flushQueue();
        }
        client.getGroupManager().endOutgoingWithReason(this, reason);
    }

    /**
     * Callback of the PauseRequest sent by processNext. Without lost packets, the tunnel's
     * updatedAt is reset to 0 and finishSend runs with the paused flag as suppressUI. With lost
     * packets, the message is marked delivered and its status recomputed. In both cases the
     * contact is shown again and finished messages are pruned.
     */
    public static void onLowLatencyFinished(OutgoingMessage message, TunnelPauseRequest task, TunnelOut tc) {
        message.finished = true;
        if (!task.hasLostPackets()) {
            tc.updatedAt = 0L;
            message.finishSend(task.isPaused());
        } else {
            message.delivered = true;
            message.updateStatus();
        }
        message.contact.setHidden(false);
        message.client.getGroupManager().pruneFinished();
    }

    /**
     * Callback of the DisconnectPacket. If the disconnect was not confirmed, the contact's encoder
     * is cleared and finishSend records the failure, with the lost-packet flag as suppressUI. On
     * confirmation the message counts as delivered, and updateStatus can move it to 2 or 3.
     */
    public static void onDisconnectFinished(OutgoingMessage message, DisconnectPacket task) {
        message.finished = true;
        if (!task.isDisconnected()) {
            message.client.getGroupManager().clearEncoder(message.contact);
            if (message.sendState == 2) {
                message.client.reportEvent(message.item.getId(), "failed to disconnect", true, true);
            }
            message.finishSend(task.getLostPackets());
        } else {
            if (message.sendState == 2) {
                message.client.reportEvent(message.item.getId(), "disconnected", true, false);
            }
            message.delivered = true;
            message.updateStatus();
        }

        message.contact.setHidden(false);
        message.client.getGroupManager().pruneFinished();
    }

    /**
     * Queues a check through TimerManager; the check is skipped for a live, connected message to
     * an unfrozen contact. When it runs and the view is unchanged, an active conversation entry
     * leads to finishSend with the refresh suppressed. Otherwise the failure is reported and
     * status 1 is written to the recents entry and the history item.
     */
    private void scheduleRetry() {
        if ((sendState != 0) || !connected || frozen) {
            TimerManager.getInstance().runOperation(() -> {
                // Give up if the active conversation has changed since the message was sent
                if ((currentSession != client.getMessageView()) || !currentSessionId.equals(client.getDraft())) {
                    return;
                }

                ChatEntry entry = client.getConversation().getEntry(contact);
                if (entry != null && entry.isActiveNow()) {
                    finishSend(true);
                    return;
                }

                String itemId = item.getId();
                RecentsManager manager = client.getMessageStore();
                ChatItem cmi = manager.findItem(contact, itemId);
                if (sendState == 2) {
                    client.reportEvent(itemId, "failed (contact not found)", true, true);
                }

                long timeUpdated = ServerClock.getDeviceTime();
                if (cmi != null) {
                    // Status 1 is written here without shouldChangeState, so it replaces whatever
                    // the entry held.
                    manager.setFlag(contact, itemId, 1, timeUpdated);
                }

                HistoryQueue queue = currentSession;
                if (queue != null) {
                    queue.updateMessageProgress(item, 1, timeUpdated);
                }
            }, "retry outgoing message");
        }
    }

    /**
     * Hands the recorded audio to the stored item once (guarded by flushed), and never for a
     * replay. It goes further only when the message may send and has chunks: a direct message in
     * the active conversation is resent through the history queue, then voice-sent analytics
     * events are logged and a RetryPolicy carrying the message duration is posted.
     */
    private void flushQueue() {
        if (sendState != 2 && !flushed) {
            flushed = true;
            if (sendState == 1) {
                item.setRetrying(false);
            }
            item.init(name, data, chunks, frameSize);
            // isSendingAllowed needs ready plus a connection or a tunnel, so a message that never
            // got that far is stored but not announced.
            if (isSendingAllowed() && (chunks.size() > 0)) {
                if (currentSession != null) {
                    String itemId = item.getId();
                    // If we're in the same conversation
                    if (currentSession == client.getMessageView()) {
                        ChatEntry cmi = client.getConversation().getEntry(contact);
                        if (cmi != null && cmi.isActiveNow()) {
                            currentSession.registerListener(item);
                            if (sendState == 1) {
                                client.reportEvent(itemId, "can't send it this time", false, true);
                                boolean userNotFound = recentlyFailed && (cmi.getStatus() == 1);
                                if (!userNotFound) {
                                    RecentsManager manager = client.getMessageStore();
                                    ChatItem cmiRecents = manager.findItem(cmi, itemId);
                                    if (cmiRecents != null) {
                                        manager.setFavorite(cmi, itemId, false);
                                    }
                                }
                                if (!userNotFound) {
                                    currentSession.resendMessage(item, false, client.isInitialized());
                                }
                                if (client.isInitialized()) {
                                    cmi.setItem(item);
                                }
                            }
                        }
                    }
                }

                Contact target = contact;
                int delay = getDuration();
                if (target != null) {
                    // Events are built only when a contact is set; the RetryPolicy is posted
                    // either way.
                    List<AnalyticsEvent> events = WrappedEvent.createVoiceSentEvents(this);
                    for (AnalyticsEvent event : events) {
                        AppServices.getLogger().logEvent(event);
                    }
                }
                client.postEvent(new RetryPolicy(2, delay));
            }

        }
    }

    /**
     * Synchronized because feedLowLatencyChunks reads encoder under the same lock, so it never
     * sees the encoder before its cipher is bound. A non-null key takes the proxy's encoder state
     * and binds the cipher; null turns encryption off for chunks sent afterwards.
     */
    public final synchronized void setKey(Cipher key) {
        encryptionKey = key;
        if (key != null) {
            encoder = AppServices.getProxy().getState();
            encoder.setCipher(key);
        } else {
            encoder = null;
        }
    }

    /**
     * For a direct message with a media sink, the first call requests audio focus and hands r to
     * acquireRoute. lockHeld and runPosted are each checked and set under the lock, so concurrent
     * callers request focus once and take the route once. Later runnables, and every runnable in
     * the other case, go to TaskDispatcher. releaseLock and close undo the focus and the route.
     */
    public final void postRunnable(Runnable r) {
        MediaSink platform = AppServices.getMediaSink();
        if (isDirect() && platform != null) {
            MediaSink mediaSink = AppServices.getMediaSink();
            boolean post = false;
            boolean acquire = false;
            if (isDirect() && mediaSink != null) {
                synchronized (this) {
                    if (!lockHeld) {
                        lockHeld = true;
                        acquire = true;
                    }
                }

                if (acquire) {
                    mediaSink.requestFocus();
                }
            }

            synchronized (this) {
                if (!runPosted) {
                    runPosted = true;
                    post = true;
                }
            }

            if (post) {
                platform.acquireRoute(r);
            } else {
                TaskDispatcher.dispatch(r, null);
            }
        } else {
            TaskDispatcher.dispatch(r, null);
        }

    }

    /**
     * Stops capture and moves the message toward its end. The connect task is cancelled only while
     * the message is neither connected nor tunneled; an established path is instead closed by
     * processNext. processNext runs here if the message is still waiting but its draft has
     * changed, or if nothing is left to send. Otherwise run finishes it once the chunks are
     * drained. Focus is released, the audio flushed to the item and the mic reference dropped in
     * every case.
     */
    public final void cancel() {
        resetter.setAndWake();
        synchronized (this) {
            cancelled = true;
        }
        item.setRetrying(false);
        AudioSource playerCopy = player;
        if (playerCopy != null) {
            playerCopy.stop();
        }

        if (!connected && !tunneled) {
            ConnectMessage task = offlineTask;
            if (task != null) {
                task.cancel();
            }
        }

        synchronized (this) {

            if (waiting) {
                if (!this.isAttached()) {
                    processNext();
                    waiting = false;
                }
            } else if (!hasPendingData()) {
                processNext();
            }
        }

        releaseLock();
        flushQueue();
        releaseWakeLock();
    }

    /**
     * Final teardown, done once, guarded by closed. Inside the lock, the item is flushed and
     * processNext closes the send if it is still open. A live message that never connected records
     * its failure. Then the route, timer, recorder and connect task are released, and onDone is
     * invoked and cleared. The player stop and the live-counter decrement happen after the lock,
     * using copies taken inside it.
     */
    public final void close() {
        // releaseLock runs before the closed check, so focus is abandoned even on a repeated
        // close.
        releaseLock();
        AudioSource playerCopy = null;
        boolean wasRegistered = false;
        synchronized (this) {
            if (closed) {
                return;
            }

            item.setRetrying(false);
            flushQueue();
            // Skipped for a message that has neither a pending connect nor a connection.
            if (!completed && (waiting || connected)) {
                processNext();
            }

            if (sendState == 0) {
                contact.setHidden(false);
                if (!connected && this.isAttached()) {
                    finishSend(false);
                }
            }

            closed = true;
            MediaSink platform = AppServices.getMediaSink();
            if (runPosted && platform != null) {
                runPosted = false;
                platform.releaseRoute(null);
            }

            if (timeoutTimer != null) {
                timeoutTimer.stop();
                timeoutTimer = null;
            }

            playerCopy = player;
            player = null;

            VoxController recorderCopy = recorder;
            if (recorderCopy != null) {
                recorderCopy.onStateChanged();
                recorder = null;
            }

            if (offlineTask != null) {
                offlineTask.cancel();
                offlineTask = null;
            }

            Function1<OutgoingMessage, Unit> onDoneCopy = onDone;
            if (onDoneCopy != null) {
                onDoneCopy.invoke(this);
                onDone = null;
            }

            pendingStart = false;
            waiting = false;
            ready = false;
            wasRegistered = registered;
            registered = false;
        }

        if (playerCopy != null) {
            playerCopy.stop();
        }

        if (wasRegistered) {
            client.getGroupManager().decLiveCounter();
        }

    }

    /**
     * Starts the timer that drives run. It returns false unless the message is a replay, or a live
     * message that is either connected with chunks pending or tunneled and still waiting. The
     * timer is created only once, and not while the message is tunneled without a connection,
     * although true is returned then as well. The delay is max(50, frameSize): 20 ms frames give
     * 50 ms, 60 ms frames give 60 ms.
     */
    public final synchronized boolean startTimer() {
        int state = sendState;
        if (state != 2 && (state != 0 || (!hasPendingData() || !connected) && (!tunneled || !waiting))) {
            return false;
        }

        if ((!tunneled || connected) && timeoutTimer == null) {
            long delay = Math.max(50, frameSize);
            timeoutTimer = new BackgroundTimer();
            timeoutTimer.schedule(delay, this, "message out background");
        }

        return true;
    }

    /**
     * Prepares a live send. tunneled is set only while the client is paused, and only for a
     * priority-mode channel or for an unlocked type-0 contact while a history view exists.
     * lowLatency is set only for priority-mode channels. The contact stays hidden until a closing
     * callback or close shows it again. The live counter is incremented once, guarded by
     * registered.
     */
    public final synchronized void startMessage(@NonNull Contact contact, @Nullable String role, @Nullable ChannelUser subchannel, @NonNull AudioSource player, @Nullable VoxController recorder, @NonNull ConnectMessage task, @Nullable String tunnelName) {
        this.contact = contact;
        this.tunneled = ((contact instanceof Channel2) && ((Channel2) contact).isPriorityMode() || ((currentSession != null) && (contact.getType() == 0) && !contact.isLocked())) && client.isPaused();
        this.lowLatency = contact instanceof Channel2 && ((Channel2) contact).isPriorityMode();
        this.frozen = contact.isFrozen();
        if (contact instanceof Channel2) {
            Channel2 channel = (Channel2) contact;
            // A protected channel that the user neither trusts nor moderates gets role "admin"
            // when no role or subchannel was given; every other case keeps the caller's role.
            if (channel.isProtected() && !channel.isTrusted() && !channel.isOwnerAdminOrModerator() && ImageUtils.isEmpty(role) && (subchannel == null)) {
                this.role = "admin";
            } else {
                this.role = role;
            }
        } else {
            this.role = role;
        }

        this.subchannel = subchannel;
        this.player = player;
        this.recorder = recorder;
        this.offlineTask = task;
        this.tunnelName = tunnelName;
        this.tunnel = null;
        sendState = 0;
        this.contact.setHidden(true);
        item.bind(contact, this.role, tunnelName);
        // Frame length, codec name and header come from the player; flushQueue and switchToOffline
        // later pass them on.
        frameSize = player.getFrameDurationMs();
        name = player.getName();
        data = player.getHeader();
        if (!registered) {
            client.getGroupManager().incLiveCounter();
            registered = true;
        }

    }

    /**
     * Prepares a direct send (sendState 1) with no role, subchannel, connect task or tunnel. It
     * binds the item, undoes any live-counter registration and queues a SessionCallback for this
     * message.
     */
    public final synchronized void startDirect(Contact contact, AudioSource player) {
        this.contact = contact;
        role = null;
        subchannel = null;
        this.player = player;
        offlineTask = null;
        tunnel = null;
        sendState = 1;
        frameSize = player.getFrameDurationMs();
        name = player.getName();
        data = player.getHeader();
        item.bind(contact, role, tunnelName);
        if (registered) {
            client.getGroupManager().decLiveCounter();
            registered = false;
        }

        TimerManager.getInstance().runOperation(new SessionCallback(this), "tunnel connect success");
    }

    /**
     * Loads already encoded audio to send later. Any current chunks are replaced with the given
     * list, and the start is marked pending for checkStart; sendState and the player are left
     * unchanged.
     */
    public final synchronized void setPendingAudio(ChatEntry contact, int frameSize, List<byte[]> chunks, ConnectMessage task) {
        this.contact = contact;
        offlineTask = task;
        frozen = contact.isFrozen();
        this.frameSize = frameSize;
        this.chunks.clear();
        this.chunks.addAll(chunks);
        pendingStart = true;
    }

    /**
     * Prepares a live send over an existing tunnel. offlineTask is set to null just before the
     * queued onConnected call, which also passes a null task, so that call's task == offlineTask
     * check accepts it, unless switchToOffline installs a new task in between. The item takes the
     * tunnel's tag, and the tunnel is marked active.
     */
    public final synchronized void startTunneledSend(Contact contact, AudioSource player, TunnelOut tc, String tunnelName) {
        this.contact = contact;
        this.frozen = contact.isFrozen();
        role = null;
        subchannel = null;
        this.player = player;
        offlineTask = null;
        this.tunnelName = tunnelName;
        tunnel = tc;
        sendState = 0;
        this.contact.setHidden(true);
        frameSize = player.getFrameDurationMs();
        name = player.getName();
        data = player.getHeader();
        item.setTag(tc.getTag());
        item.bind(contact, role, tunnelName);
        tunnel.markActivity();
        if (!registered) {
            client.getGroupManager().incLiveCounter();
            registered = true;
        }

        app.ui.SyncController.Operation cb = () -> {
            onConnected(null, tc.getNode(), tc.isSecure(), false, null, 0L);
        };
        TimerManager.getInstance().runOperation(cb, "tunnel connect success");
    }

    /**
     * Acts only on a frozen contact's message in the current view. A live message becomes direct
     * (sendState 1), drops its tunnel, shows the contact, unregisters and returns true. An already
     * direct message also returns true, and everything else returns false.
     */
    public final synchronized boolean signOutOffline() {
        if (frozen) {
            HistoryQueue queue = currentSession;
            if ((queue != null) && (queue == client.getMessageView())) {
                if (sendState == 0) {
                    if (tunnel != null) {
                        tunnel = null;
                        Log2.logInfo("Switching tunnel message to offline due to client sign out");
                    } else {
                        Log2.logInfo("Switching message to offline due to client sign out");
                    }
                    sendState = 1;
                    contact.setHidden(false);
                    if (registered) {
                        client.getGroupManager().decLiveCounter();
                        registered = false;
                    }
                    return true;
                }
                return sendState == 1;
            }
        }
        return false;
    }

    /**
     * Milliseconds since the first chunk's start time; 0 before any audio or after the player has
     * been detached.
     */
    public final int getElapsedMs() {
        if ((player != null) && (startTimeMs > 0)) {
            return (int) (SystemClock.elapsedRealtime() - startTimeMs);
        }
        return 0;
    }

    public final boolean isBusy() {
        synchronized (this.busyFlag) {
            return busyFlag.getFlag();
        }
    }

    public final int getProgress() {
        AudioSource playerCopy = player;
        return (playerCopy != null) ? playerCopy.getProgress() : 0;
    }

    /**
     * Called by the audio source once capture is running. It marks the message ready with a
     * pending start, then checkStart starts the player if a connection or tunnel already exists.
     */
    @Override
    public final void onRecorderStarted() {
        synchronized (this) {
            pendingStart = true;
            ready = true;
        }

        checkStart();
    }

    /**
     * Not tunneled: true while a relay session exists and sentIndex points at an unsent chunk.
     * Tunneled and not cancelled: true while waiting or while a session exists, even after every
     * chunk is sent, so run keeps the message open. Once cancelled, or with no session and no
     * wait, it falls back to the unsent-chunk test. Example: not tunneled, 10 chunks, sentIndex
     * 10, session set gives false.
     */
    public final boolean hasPendingData() {
        if (tunneled) {
            Session session = lowLatencySession;
            if ((session == null && !waiting) || cancelled) {
                return (session != null) && (sentIndex >= 0) && (sentIndex < chunks.size());
            }
            return true;
        } else {
            return (lowLatencySession != null) && (sentIndex >= 0) && (sentIndex < chunks.size());
        }
    }

    /**
     * Receives one encoded frame. Frames are accepted while the message is neither cancelled nor
     * closed, and also after that once a chunk exists; an out-of-range offset or length drops the
     * frame silently. Limits are checked before storing, using the duration the message would have
     * with this frame. They are checked again after storing, one frame further ahead, so capture
     * stops before the next frame could cross a limit.
     */
    @Override
    public final void appendAudio(byte[] data, int offset, int length) {
        if (!cancelled && !closed || (chunks.size() != 0)) {
            if ((data != null) && (offset >= 0) && ((offset + length) <= data.length)) {
                boolean stop = false;
                TunnelOut tcCopy = tunnel;
                // A tunnel that is no longer freshly started counts as broken. An unfrozen contact
                // stops the message; a frozen one continues as a direct send.
                if ((tcCopy != null) && !tcCopy.isRecentlyStarted()) {
                    if (!frozen) {
                        Log2.logInfo("Halting outgoing message due to broken tunnel");
                        stop = true;
                    } else {
                        Log2.logInfo("Switching tunnel message to offline due to broken tunnel");
                        if (sendState == 0 && registered) {
                            client.getGroupManager().decLiveCounter();
                            registered = false;
                        }
                        sendState = 1;
                        contact.setHidden(false);
                        tunnel = null;
                    }
                }
                // Duration including this frame: 149 stored chunks of 20 ms give (149 + 1) * 20 =
                // 3000 ms.
                int newDuration = ((chunks.size() + 1) * frameSize);
                if (!stop) {
                    if (chunks.size() >= 65536) {
                        Log2.logInfo("Reached limit of audio message size");
                        stopReason = 2;
                        stop = true;
                    } else if (newDuration >= getMaxDurationMs()) {
                        Log2.logInfo("Reached server config limit of audio message duration");
                        stopReason = 2;
                        stop = true;
                    } else if ((sendState == 1 || switchedOffline || offline) && (newDuration > client.getTimeoutMs())) {
                        Log2.logInfo("Reached limit of offline audio message duration");
                        stopReason = 2;
                        stop = true;
                    }
                }

                if (!stop) {
                    synchronized (this) {
                        // The caller's buffer is copied, so the caller may reuse it after this
                        // returns.
                        byte[] copy = new byte[length];
                        System.arraycopy(data, offset, copy, 0, length);
                        // On the first frame, the recents entry is created. Its recipient count is
                        // the connect task's count for channels (0 without a task) and 1 for any
                        // other contact. The item also starts receiving history updates.
                        if (chunks.size() == 0) {
                            ConnectMessage ct = offlineTask;
                            RecentsManager mh = client.getMessageStore();
                            mh.insertIncoming(contact, item.getEmergencyId(), item.getCaption(), timestamp, item.getId(), item.getStatus(), (contact instanceof Channel2) ? ((ct != null) ? ct.getRecipientCount() : 0) : 1, channelId);
                            HistoryQueue queue = client.getMessageView();
                            if (queue != null) {
                                queue.registerListener(item);
                            }
                            updateStatus();
                        }

                        long now = SystemClock.elapsedRealtime();
                        AudioSource player = this.player;
                        int frameSizeMs = (player != null) ? player.getFrameDurationMs() : 0;
                        if (chunks.isEmpty()) { // The first one
                            // Set one frame length back, so getElapsedMs counts the first frame as
                            // already captured.
                            this.startTimeMs = now - frameSizeMs;
                            totalBytes = 0L;
                            bytesPerSecond = 0;
                            packetCount = 0;
                        }

                        totalBytes += copy.length;
                        ++packetCount;
                        // Rate over the audio time stored so far: three 40-byte frames at 20 ms
                        // give 120 * 1000 / 60 = 2000 bytes per second, which toString shows as
                        // 16000 bps. A zero frame length leaves the previous value.
                        long frequency = (long) frameSizeMs * (chunks.size() + 1);
                        if (frequency > 0L) {
                            bytesPerSecond = (int) (totalBytes * (1000L) / frequency);
                        }

                        TunnelOut tunnelCopy = tunnel;
                        if (tunnelCopy != null) {
                            tunnelCopy.markActivity();
                            tunnelCopy = tunnel;
                            // The tunnel's backoff is set from its delay plus the chunk count, so
                            // it grows with every frame.
                            tunnelCopy.setBackoffMs(tunnelCopy.getDelayMs() + chunks.size());
                        }

                        chunks.add(copy);
                    }

                    // Frames are pushed right away when the message is connected or a session
                    // exists; the timer sends anything this misses.
                    if (connected || (lowLatencySession != null)) {
                        feedLowLatencyChunks();
                    }
                    // These checks look one frame ahead and do not change stopReason.
                    if (chunks.size() == 65536) {
                        Log2.logInfo("Reached limit of audio message size");
                        stop = true;
                    } else if ((newDuration + frameSize) > getMaxDurationMs()) {
                        Log2.logInfo("Reached server config limit of audio message duration");
                        stop = true;
                    } else if ((sendState == 1 || switchedOffline || offline) && ((newDuration + frameSize) > client.getTimeoutMs())) {
                        Log2.logInfo("Reached limit of offline audio message duration");
                        stop = true;
                    }
                }

                // Cancels once. The manager ends the message asynchronously only if this is still
                // its current outgoing message.
                if (stop && !cancelled) {
                    cancel();
                    MessageManager manager = client.getGroupManager();
                    if (this == manager.getOutgoing()) {
                        manager.endMessageAsync();
                    }
                }

            }
        }
    }

    /**
     * Handles the end of the connect task; results from a replaced task are ignored. A task that
     * is not done counts as a failure. A permanent failure marks the contact not found, and
     * finishSend and flushQueue later read that flag. The wait then ends: a replay gets
     * scheduleRetry, a cancelled message is closed through processNext, and the contact's encoder
     * is cleared.
     */
    public final void onOfflineTaskDone(ConnectMessage task) {
        if (task == offlineTask) {
            if (!task.isDone()) {
                recentlyFailed = task.isPermanentFailure();
                if (recentlyFailed) {
                    contact.markNotFound();
                }

                synchronized (this) {
                    waiting = false;
                }

                if (sendState == 2) {
                    scheduleRetry();
                } else if (cancelled) {
                    processNext();
                }
                client.getGroupManager().clearEncoder(contact);
            }
            client.getGroupManager().onOutgoingResult(this, task);
            // A failure that was not a timeout refreshes an unlocked type-0 contact.
            if (contact.getType() == 0 && !contact.isLocked() && !task.isDone() && !task.isTimeout()) {
                client.refreshUser(contact.getName());
            }
        }
    }

    /**
     * Connect callback. Only the first call for the current task counts, and none after close. The
     * url and checksum go to the item, and the status is recomputed if audio already exists. Given
     * a location, it opens a relay session that continues the packet id of the previous session,
     * or the tunnel's delay value.
     */
    public final void onConnected(ConnectMessage task, ProxyEndpoint location, boolean tcp, boolean offline, String status, long lastErrorId) {
        boolean connectedCopy = false;
        synchronized (this) {
            if (task == offlineTask) {
                waiting = false;
                if (!closed && !connected) {
                    connected = true;
                    this.offline = offline;
                    item.setUrl(status);
                    item.setChecksum(contact, lastErrorId);
                    if (sendState == 2) {
                        client.reportEvent(item.getId(), "connected", true, false);
                    }

                    if (!chunks.isEmpty()) {
                        updateStatus();
                    }
                    connectedCopy = true;
                    if (location != null) {
                        // Reentrant: this thread already holds the lock here.
                        synchronized (this) {
                            Session session = lowLatencySession;
                            int packetId = 0;
                            if (session != null) {
                                packetId = session.getPacketId();
                            } else {
                                TunnelOut tunnelCopy = tunnel;
                                packetId = (tunnelCopy != null) ? tunnelCopy.getDelayMs() : 0;
                            }
                            lowLatencySession = RelayServer.getInstance().connect(location, messageId, frameSize, tcp);
                            lowLatencySession.setPacketId(packetId);
                        }
                    }
                }
            }
        }

        // Outside the lock, the start check runs, and the timer is started here only for a
        // tunneled message that is ready.
        if (connectedCopy) {
            checkStart();
            synchronized (this) {
                if (!ready || !tunneled) {
                    return;
                }
            }
            startTimer();
        }
    }

    /**
     * Timer task. It feeds chunks, and if nothing is pending it stops the timer and lets
     * processNext close the send. When processNext declines (already completed, closed, or
     * sendState 1), the message is marked finished here and pruned after the lock is released.
     */
    @Override
    public final void run() {
        feedLowLatencyChunks();
        boolean done = false;
        synchronized (this) {
            if (!hasPendingData()) {
                if (sendState == 2) {
                    client.reportEvent(item.getId(), "done sending data", true, false);
                }
                if (timeoutTimer != null) {
                    timeoutTimer.stop();
                    timeoutTimer = null;
                }
                if (!processNext()) {
                    finished = true;
                    done = true;
                }
            }
        }
        if (done) {
            client.getGroupManager().pruneFinished();
        }
    }

    /**
     * Opens a relay session early for a priority-mode channel message that has none, using the
     * contact's last known location. datagram is true, so the session is not TCP, and the packet
     * id continues from the tunnel's delay value, or starts at 0.
     */
    public final void startLowLatency(Contact contact) {
        synchronized (this) {
            if (!lowLatency || (lowLatencySession != null)) {
                return;
            }
            ProxyEndpoint location = contact.getLastMessage();
            if (location == null) {
                Log2.logInfo("(MESSAGE) Unable to start low latency message to " + contact + ": No locations available");
                return;
            }
            Log2.logInfo("(MESSAGE) Starting low latency message to " + contact + " at " + location);
            boolean datagram = true;
            lowLatencySession = RelayServer.getInstance().connect(location, messageId, frameSize, !datagram);
            int packetId = 0;
            TunnelOut tunnelCopy = tunnel;
            packetId = (tunnelCopy != null) ? tunnelCopy.getDelayMs() : 0;
            lowLatencySession.setPacketId(packetId);
        }
    }

    /**
     * Runs once per message, guarded by started. A direct message takes one mic reference under
     * busyFlag. With an alerter present, a Vox-started message stops here until the UI manager
     * reports Vox ready. Otherwise updating is true around the alerter call, so isPaused reports
     * paused meanwhile.
     */
    public final void refresh3() {
        if (started) {
            return;
        }
        started = true;
        MediaSink mediaSink = AppServices.getMediaSink();
        if (isDirect() && mediaSink != null) {
            synchronized (busyFlag) {
                if (!busyFlag.getFlag()) {
                    mediaSink.acquireMicRef();
                    busyFlag.setFlag(true);
                }
            }
        }

        Player alerter = client.getAlerter();
        if (alerter != null) {
            if (source == ButtonOrigin.Vox && !AppGlobals.getUiManager().isVoxReady()) {
                return;
            }

            updating = true;
            alerter.isExpanded(resetter);
            updating = false;
        }
    }

    /**
     * Describes the message for logs. While the player is attached and the message is not
     * cancelled, it shows codec, sample rate and packet rate. After that it shows the measured
     * bits per second (bytesPerSecond * 8) and the packet count.
     */
    @Override
    @NonNull
    public final String toString() {
        StringBuilder res = new StringBuilder();

        if (encoder != null) {
            res.append("encrypted ");
        } else {
            res.append("unencrypted ");
        }

        if (tunnel != null) {
            res.append("tunneled ");
        }

        res.append("message out [");
        res.append(messageId);
        res.append("] to ");
        res.append(contact);

        if (!ImageUtils.isEmpty(role)) {
            res.append("/");
            res.append(role);
        }

        if (subchannel != null) {
            res.append("/");
            res.append(subchannel);
        }

        if ((player != null) && !cancelled) {
            res.append(" (");
            res.append(player.getName());
            res.append(", ");
            res.append(player.getSampleRate());
            res.append(" Hz, ");
            res.append(player.getPacketsPerSecond());
            res.append(" packets/second");
            AppSettings config = AppState.getConfig();
            if (agcEnabled) {
                res.append(", agc");
            }
            if ((Boolean) config.enableNoiseSuppressionEntry().getValue()) {
                res.append(", denoise");
            }
            res.append(")");
        } else {
            res.append(" (");
            res.append(bytesPerSecond * 8);
            res.append(" bps, ");
            res.append(packetCount);
            res.append(" packets)");
        }

        return res.toString();
    }

    /**
     * Wires the player to this message on the first call; later calls only repeat checkStart. With
     * AGC off, the gain comes from the contacts store's retry count; with AGC on, it stays 0. The
     * callback holder is set only if the message was not cancelled in the meantime, and the gain
     * is logged only when applyGain returns true.
     */
    public final void startRecorder() {
        if (recorderStarted) {
            checkStart();
        } else {
            AudioSource me = player;
            if (me != null) {
                recorderStarted = true;
                me.setListener(this);
                int gain = 0;
                if (!agcEnabled) {
                    MessagingContext processor = AppState.getContactsStore();
                    if (processor != null) {
                        gain = processor.getRetryCount();
                    }
                }

                synchronized (this) {
                    if (cancelled) {
                        return;
                    }
                    me.setCallback(callbackHolder);
                }

                if (me.applyGain(gain, (Boolean) AppState.getConfig().recordingAutomaticGainEnabledEntry().getValue())) {
                    Log2.logInfo("(AUDIO) Recorder gain set to " + gain + " dB");
                }
            }
        }
    }

    /**
     * Moves a live send to another location through a new connect task. Each guard returns without
     * changing anything: closed; finished, delivered or completed; not live; already switched or
     * offline; connected to an unfrozen contact; no address; the same node as the current session;
     * a duration past the client timeout; or a task with no locations.
     */
    public final void switchToOffline() {
        ConnectMessage old;
        ConnectMessage task;
        synchronized (this) {
            if (closed) {
                return;
            }

            if (finished || delivered || completed) {
                return;
            }

            if (sendState != 0) {
                return;
            }

            if (switchedOffline) {
                return;
            }

            if (offline) {
                return;
            }

            if (connected && !contact.isFrozen()) {
                return;
            }

            ProxyEndpoint dest = contact.getAddress();
            if (dest == null) {
                return;
            }

            if (tunnel == null) {
                ProxyEndpoint node = null;
                if (lowLatencySession != null) {
                    node = lowLatencySession.getNode();
                }

                if ((node != null) && dest.isSameEndpoint(node)) {
                    return;
                }
            }

            int chunkCount = chunks.size();
            // Counts one more frame than stored: 149 chunks of 20 ms give 3000 ms, compared
            // against getTimeoutMs.
            int newDuration = ((chunkCount + 1) * frameSize);
            if (newDuration > client.getTimeoutMs()) {
                return;
            }

            Account2 info = client.getCurrentUser();
            ContactList contacts = client.getConversation();
            AccountDisplayName displ = new AccountDisplayName(info, contacts);
            // The header is encrypted when both an encoder and a header exist. The item id is sent
            // only for unlocked type-0 contacts.
            task = new ConnectMessage(client, contact, messageId, name, (encoder != null) && (data != null) ? encoder.encrypt(data) : data, client.getPendingText(), frameSize, encryptionKey, tunnelName, role,
                    (subchannel != null) ? subchannel.getName() : null, dest, ServerClock.getDeviceTime(), (contact.getType() == 0) && !contact.isLocked() ? item.getId() : null, agcEnabled, displ);
            if (task.hasNoLocations()) {
                return;
            }

            boolean wasTunnel = tunnel != null;
            tunnel = null;
            old = offlineTask;
            offlineTask = task;
            if (old != null) {
                old.cancel();
            }

            // A message that was connected continues as tunneled, so isSendingAllowed stays true
            // and hasPendingData reports data while the new task connects.
            if (connected) {
                tunneled = true;
            }

            connected = false;
            offline = true;
            if (timeoutTimer != null) {
                timeoutTimer.stop();
                timeoutTimer = null;
            }

            lowLatencySession = null;
            // Resetting to 0 makes the next session receive every chunk again from the start.
            sentIndex = 0;
            waiting = true;
            switchedOffline = true;
            Log2.logInfo("Switching a " + (wasTunnel ? "tunnel" : "") + " message [" + messageId + "] to " + contact + " offline location (" + dest + ")");
        }

        // The task is started outside the lock.
        task.start(TimerManager.getInstance().getSnapshot(), new ServiceTask2(this, task, 0));
    }

    /**
     * Drops the mic reference taken in refresh3, once, under busyFlag.
     */
    public final void releaseWakeLock() {
        MediaSink platform = AppServices.getMediaSink();
        if (platform == null) {
            return;
        }
        synchronized (busyFlag) {
            if (busyFlag.getFlag()) {
                platform.releaseMicRef();
                busyFlag.setFlag(false);
            }
        }
    }

    /**
     * Abandons the focus requested in postRunnable only if it is held. The flag is cleared under
     * the lock, so only one caller abandons it.
     */
    public final void releaseLock() {
        MediaSink platform = AppServices.getMediaSink();
        if (platform == null) {
            return;
        }
        synchronized (this) {
            if (!lockHeld) {
                return;
            }
            lockHeld = false;
        }
        platform.abandonFocus();
    }

    /**
     * Allows a move only when the value changes and the old value is not 4. A move to 4 is always
     * allowed; a move from 3 only while the contact is not frozen; a move from any other value
     * when the new value is 3 or the old value is not 2. Examples: 2 to 6 is refused, 6 to 2 is
     * allowed, 3 to 2 only if not frozen.
     */
    private boolean shouldChangeState(int oldState, int newState) {
        return (oldState != newState) && (oldState != 4) && (newState == 4 ? true : ((oldState != 3) ? ((newState == 3) || (oldState != 2)) : !frozen));
    }

    /**
     * A later size or duration limit in appendAudio can overwrite this with 2.
     */
    public final void markTimedOut() {
        stopReason = 3;
    }

    /**
     * Only getCreationTime reads this value.
     */
    public final void setStartDelay(long timeMillis) {
        creationTime = timeMillis;
    }

    public final Session getLowLatencyMessage() {
        return lowLatencySession;
    }

    public final boolean isAgcEnabled() {
        return agcEnabled;
    }

    /**
     * Bytes per second as computed in appendAudio, not bits.
     */
    public final int getBitrate() {
        return bytesPerSecond;
    }

    @Nullable
    public final String getChannelId() {
        return channelId;
    }

    public final Encryptor getEncoder() {
        return encoder;
    }

    @NonNull
    public final int getStopReason() {
        return stopReason;
    }

    @NonNull
    public final CachedItem getOutgoingRecord() {
        return item;
    }

    /**
     * True when no callback holder is set.
     */
    public final boolean isDirect() {
        return callbackHolder == null;
    }

    public final int getPacketCount() {
        return packetCount;
    }

    /**
     * True when sending is allowed, the message is still attached to its draft and it is not
     * paused.
     */
    public final boolean canSendNow() {
        return isSendingAllowed() && isAttached() && !isPaused();
    }

    public final long getCreationTime() {
        return creationTime;
    }

    @Override
    public final ButtonBinding getSourceRoute() {
        return sourceRoute;
    }

    public final int getSendState() {
        return sendState;
    }

    @Override
    public final void onExpired() {
        stopForReason(3);
    }

    public final boolean isTunneled() {
        return tunneled;
    }

    /**
     * ready is set by onRecorderStarted or stopForReason and cleared by close.
     */
    public final boolean isSendingAllowed() {
        return ready && (connected || tunneled);
    }

    public final boolean isLiveOnline() {
        return connected && !offline && !switchedOffline;
    }

    /**
     * Paused while waiting for a connection (unless tunneled), before the recorder is ready, and
     * during refresh3's alerter call.
     */
    public final synchronized boolean isPaused() {
        return (waiting && !tunneled) || !ready || updating;
    }

    @Override
    @NonNull
    public final ButtonOrigin getSource() {
        return source;
    }

    @Override
    public final void onInterrupted() {
        stopForReason(2);
    }

    public final boolean isNotConnected() {
        return (sendState == 1) || !connected;
    }

    public final boolean isFinished() {
        // True once the wait is over, the message is either unconnected or finished, and a
        // tunneled message has also been cancelled. Example: never connected, not waiting, not
        // tunneled gives true; connected but not yet finished gives false.
        return !waiting && (!connected || finished) && (!tunneled || cancelled);
    }

    public final boolean isRecentlyFailed() {
        return recentlyFailed;
    }

    /**
     * False only for a message that is completed, not finished, connected and not direct.
     */
    public final boolean canRetry() {
        if (!completed) {
            return true;
        }
        if (finished) {
            return true;
        }
        if (!connected) {
            return true;
        }
        if (sendState == 1) {
            return true;
        }
        return false;
    }

    @Override
    public final void onClosed() {
        stopForReason(0);
    }

    public final boolean isFromRecord() {
        return fromRecord;
    }

    /**
     * Nothing happens when the audio source reports idle.
     */
    @Override
    public final void onIdle() {}

    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void onStopped() {
        stopForReason(1);
    }

    public final boolean hasTunnel() {
        return tunnel != null;
    }
}
