/*
 * Plays one download item at a time through a codec decoder. load binds the item and creates the
 * decoder. A read job from the message view then delivers data, chunk size and chunks to
 * onItemLoaded, and the decoder pulls chunks one at a time through nextPacket. Position is a chunk
 * index times chunkSize: seeks turn a requested position into a chunk, and decoder progress turns
 * back into a position. The flags playing, paused, loadPending, seekPending, buffering and
 * stopping are shared between decoder callbacks and callers, mostly under the object lock.
 * Listener calls report each change.
 */
package app.history2;

import java.util.List;

import app.chat.AppServices;
import app.chat.Log2;
import app.chat.SessionManager;
import app.connection.MessageEncoder;
import app.contacts.model.ChannelUser;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.messaging.MessagingContext;
import androidx.annotation.Nullable;
import app.media.MediaSink;
import codec.Decoder;
import codec.DecoderCallback;
import z2.DecoderListener;

public final class PlaybackController implements DecoderCallback, DecoderListener, PlaybackListener {
    /**
     * Set once a read job has been queued for the current item. resume and seekToChunk queue one
     * only while this is false.
     */
    private boolean attached;
    private List<byte[]> chunks;
    private byte[] data;
    private Decoder decoder;
    private byte[] header;
    private BaseDownloadTask item;
    /**
     * Whether the media sink route is held. startDecoding and applyPlaying acquire or release it
     * only when this changes.
     */
    private boolean listening;
    /**
     * True from queuing a read job until onItemLoaded accepts the data or a stop clears it.
     */
    private boolean loadPending;
    private final SessionManager gateway;
    private final Listener listener;
    private boolean paused;
    /**
     * The chunk where the current run started or was paused. onDecoderProgress adds decoder
     * progress to it.
     */
    private int pausedIndex;
    private boolean playing;
    /**
     * Whether media focus is held. applyPlaying requests or abandons focus only when this flips.
     */
    private boolean ready;
    /**
     * When true, onItemLoaded starts decoding or seeks straight away. When false, onItemLoaded
     * only sets it.
     */
    private boolean resumePending;
    /**
     * Marks a seek or resume that still has to be reported. nextPacket or onDecoderFinished clears
     * it and calls onSeekDone once.
     */
    private boolean seekPending;
    /**
     * While true, nextPacket hands out no chunks.
     */
    private boolean stopping;
    private String title;
    /**
     * True while a seek waits for the decoder to restart. nextPacket and onDecoderProgress ignore
     * the decoder meanwhile.
     */
    private boolean buffering = false;
    private int chunkSize = 0;
    private int position = 0;
    private int chunkIndex = 0;
    /**
     * Set when the decoder reports ready, so resume restarts the decoder instead of calling
     * startDecoding.
     */
    private boolean finished = false;
    /**
     * A seek asked for before the data loaded. getPosition reports it while loading, and
     * onItemLoaded applies it.
     */
    private int requestedSeek = 0;
    /**
     * Step 2 plays at 1.25 times and step 3 at 1.5 times; any other step plays at normal speed.
     * load applies it to each new decoder.
     */
    private int speedStep = 1;

    public final boolean canResume() {
        return this.playing && !this.seekPending;
    }

    public final BaseDownloadTask getItem() {
        return this.item;
    }

    public final synchronized int getPosition() {
        // While a load is pending, the requested position is reported, so a seek made before
        // loading shows at once.
        return this.loadPending ? this.requestedSeek : this.position;
    }

    public final int getSize() {
        BaseDownloadTask baseDownloadTask = this.item;
        if (baseDownloadTask != null) {
            // Size is the item's index, the same scale seekToChunk divides a position by.
            return baseDownloadTask.index;
        }
        return 0;
    }

    public final boolean hasChunks() {
        List<byte[]> list = this.chunks;
        return this.item != null && list != null && list.size() > 0;
    }

    @Override
    public final boolean isCurrent(BaseDownloadTask baseDownloadTask) {
        return this.item == baseDownloadTask;
    }

    public final boolean isLoading() {
        return this.buffering || this.loadPending;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final boolean isPlaying() {
        return this.playing;
    }

    /** An item is held and not already being stopped. */
    public final boolean canStop() {
        return this.item != null && !this.stopping;
    }

    public final boolean isSeeking() {
        return this.seekPending || this.loadPending;
    }

    @Override
    public final void onItemLoaded(BaseDownloadTask baseDownloadTask, byte[] bArr, int i, List<byte[]> list) {
        // Data for an item that is no longer current is dropped silently. If the item is current
        // but the decoder is gone, playback stops and the listener gets onError.
        synchronized (this) {
            if (isCurrent(baseDownloadTask)) {
                Decoder decoder = this.decoder;
                if (decoder != null && this.item == baseDownloadTask) {
                    this.loadPending = false;
                    this.stopping = false;
                    // The header is read after the chunk size is set. A null header becomes an
                    // empty array so nextPacket can use it in place of null chunks.
                    decoder.setChunkSize(i);
                    this.chunkSize = i;
                    byte[] header = this.decoder.getHeader();
                    if (header == null) {
                        header = new byte[0];
                    }
                    this.header = header;
                    this.data = bArr;
                    this.chunks = list;
                    // A stored seek above 0 is applied, with requestedSeek cleared first so it
                    // runs only once. Otherwise decoding starts from the beginning.
                    if (this.resumePending) {
                        int seekTarget = this.requestedSeek;
                        if (seekTarget > 0) {
                            this.requestedSeek = 0;
                            seekToChunk(seekTarget);
                        } else {
                            startDecoding();
                        }
                    } else {
                        // Without resumePending the data is only stored, and the flag is armed for
                        // a later call.
                        this.resumePending = true;
                    }
                    return;
                }
                stopPlayback(false);
                this.listener.onError(baseDownloadTask);
                return;
            }
        }
    }

    @Override
    public final byte[] nextPacket(Decoder decoder, Object obj) {
        BaseDownloadTask baseDownloadTask = this.item;
        // Chunks go only to the current decoder for the current item, and not while stopping or
        // buffering. Every other call gets null.
        if (obj == baseDownloadTask && decoder == this.decoder && !this.stopping && !this.buffering) {
            boolean seekEnded;
            byte[] bArr = null;
            synchronized (this) {
                seekEnded = this.seekPending;
                if (seekEnded) {
                    this.seekPending = false;
                }
                // Returns the chunk at chunkIndex and advances it, or null past the end. A null
                // entry in the list is replaced by the header.
                List<byte[]> list = this.chunks;
                if (list != null && this.chunkIndex >= 0) {
                    int size = list.size();
                    int i = this.chunkIndex;
                    if (size > i) {
                        byte[] bArr2 = this.chunks.get(i);
                        if (bArr2 == null) {
                            bArr2 = this.header;
                        }
                        this.chunkIndex++;
                        bArr = bArr2;
                    }
                }
            }
            // onSeekDone is called outside the lock, once for each seekPending that was cleared.
            if (seekEnded) {
                this.listener.onSeekDone((BaseDownloadTask) obj);
            }
            return bArr;
        }
        return null;
    }

    @Override
    public final void onDecoderFinished(Decoder decoder, Object obj) {
        // Only a finish that ends a pending seek does anything, and it reports onSeekDone.
        if (obj != this.item || decoder != this.decoder || !this.seekPending) {
            return;
        }
        this.seekPending = false;
        this.listener.onSeekDone((BaseDownloadTask) obj);
    }

    @Override
    public final void onDecoderStalled(Decoder decoder, Object obj) {
        if (obj == this.item && decoder == this.decoder) {
            // While buffering after a seek, the decoder is restarted on the same data, with the
            // user id chosen the same way as in startDecoding. A stall during normal play stops
            // playback unless paused.
            if (this.buffering) {
                MessagingContext contactsStore = AppState.getContactsStore();
                int userId = this.title != null && contactsStore != null && !contactsStore.isInitialised() ? contactsStore.getUserIdFor(this.title) : 0;
                decoder.startDecoder(this.data, userId, false);
            } else if (!this.paused) {
                stopPlayback(false);
            }
        }
    }

    // Stops and rewinds; the listener hears onStopped if it was playing.
    public final void stop() {
        stopPlayback(false);
    }

    public final void pausePlayback() {
        boolean notifyPaused;
        Decoder decoder;
        BaseDownloadTask baseDownloadTask;
        synchronized (this) {
            notifyPaused = true;
            // Pausing when already paused, or when not playing, does nothing and sends no
            // onPaused.
            if (this.paused || !this.playing) {
                notifyPaused = false;
                decoder = null;
                baseDownloadTask = null;
            } else {
                this.paused = true;
                this.stopping = true;
                this.resumePending = true;
                decoder = this.decoder;
                baseDownloadTask = this.item;
                if (baseDownloadTask != null) {
                    // The chunk reached is saved in pausedIndex and chunkIndex goes back to 0.
                    // Resume later seeks from position.
                    this.pausedIndex = this.chunkIndex;
                    this.chunkIndex = 0;
                    this.playing = false;
                    this.seekPending = false;
                    this.finished = false;
                    applyPlaying(false);
                } else {
                    notifyPaused = false;
                }
                this.buffering = false;
            }
        }
        // decoder.stop runs outside the lock, and onPaused follows only when an item was held.
        if (decoder != null) {
            decoder.stop();
        }
        if (!notifyPaused) {
            return;
        }
        this.listener.onPaused(baseDownloadTask);
    }

    /**
     * Drops the item, detaches the decoder, resets every flag and counter, then sends
     * onItemSet(null). stopPlayback runs silent here, so no onStopped is sent.
     */
    public final synchronized void release() {
        stopPlayback(true);
        BaseDownloadTask baseDownloadTask = this.item;
        if (baseDownloadTask != null) {
            // Clears the selected mark that load put on the item.
            baseDownloadTask.selected = false;
        }
        this.item = null;
        Decoder decoder = this.decoder;
        if (decoder != null) {
            decoder.setListener(null);
            decoder.attach(null, null);
            this.decoder = null;
        }
        this.chunks = null;
        this.header = null;
        this.data = null;
        this.playing = false;
        this.paused = false;
        this.finished = false;
        this.seekPending = false;
        this.buffering = false;
        this.position = 0;
        this.chunkIndex = 0;
        this.chunkSize = 0;
        this.ready = false;
        this.resumePending = false;
        this.title = null;
        this.attached = false;
        this.loadPending = false;
        this.requestedSeek = 0;
        applyPlaying(false);
        if (this.listener == null) {
            return;
        }
        this.listener.onItemSet(null);
    }

    public final void resume() {
        // Has three branches. With no read job queued yet, it queues one and reports the item set.
        // When paused, it seeks back to the saved position. Otherwise it starts decoding, or
        // restarts a decoder that already reported ready.
        if (!this.attached) {
            HistoryQueue messageView = this.gateway.getMessageView();
            if (messageView == null) {
                return;
            }
            synchronized (this) {
                // A load already in flight makes resume a no-op, so a second call cannot queue a
                // second read job.
                if (this.loadPending) {
                    return;
                }
                this.attached = true;
                this.resumePending = true;
                this.loadPending = true;
                messageView.addAudioReadJob(this.item, this);
                this.listener.onItemSet(this.item);
            }
        } else if (this.paused) {
            this.resumePending = true;
            Log2.logInfo(new StringBuilder("Resuming from ").append(this.position).toString());
            this.paused = false;
            this.seekPending = true;
            // seekPending makes the next chunk fetch report onSeekDone.
            seekToChunk(this.position);
        } else {
            synchronized (this) {
                if (this.decoder == null) {
                    return;
                }
                this.stopping = false;
                this.resumePending = true;
                if (!this.finished) {
                    startDecoding();
                } else {
                    this.playing = true;
                    applyPlaying(true);
                    if (!this.buffering) {
                        this.seekPending = true;
                    }
                    this.paused = false;
                    this.buffering = false;
                    Decoder decoder = this.decoder;
                    if (decoder != null) {
                        decoder.start();
                    }
                }
            }
        }
    }

    /**
     * i is scaled against the item's index to pick a chunk, and position is then reset to that
     * chunk's start.
     */
    public final void seekToChunk(int i) {
        synchronized (this) {
            // Before any data loads, the seek is stored in requestedSeek and a read job is queued;
            // onItemLoaded applies it.
            if (!this.attached) {
                HistoryQueue messageView = this.gateway.getMessageView();
                if (messageView != null && !this.loadPending) {
                    this.requestedSeek = i;
                    this.attached = true;
                    this.loadPending = true;
                    this.resumePending = true;
                    messageView.addAudioReadJob(this.item, this);
                }
                return;
            } else if (this.loadPending) {
                // While loading, the seek is not applied and the listener only hears the current
                // position.
                this.listener.onProgress(this.item, this.position);
                return;
            } else {
                this.resumePending = true;
                int i2 = this.item.index;
                List<byte[]> list = this.chunks;
                if (!(list == null || list.size() <= 0 || this.chunkSize <= 0 || i2 <= 0)) {
                    // For example, 40 chunks, index 8000 and i = 3000 give chunk 40 * 3000 / 8000
                    // = 15. With chunkSize 200, position becomes 15 * 200 = 3000. The long product
                    // avoids int overflow, and a negative result clamps to 0.
                    int size = (int) (((long) this.chunks.size() * i) / i2);
                    if (size < 0) {
                        size = 0;
                    }
                    synchronized (this) {
                        // Nothing happens when the target is the chunk already reached, unless a
                        // seek is pending while not paused.
                        boolean z2 = (!this.paused && (this.seekPending || this.chunkIndex != size)) || (this.paused && this.pausedIndex != size);
                        if (!z2) {
                            return;
                        }
                        // A target at or past the last chunk stops playback instead of seeking.
                        if (size >= this.chunks.size()) {
                            stopPlayback(false);
                            return;
                        }
                        // When paused, only pausedIndex and position move, and resume later seeks
                        // from that position.
                        this.pausedIndex = size;
                        if (!this.paused) {
                            // When playing, the decoder is stopped with buffering set. When not
                            // playing, decoding starts straight away.
                            this.buffering = true;
                            if (this.playing) {
                                Decoder decoder = this.decoder;
                                if (decoder != null) {
                                    decoder.stop();
                                }
                            } else {
                                this.stopping = false;
                                startDecoding();
                            }
                            this.chunkIndex = size;
                        }
                        this.position = size * this.chunkSize;
                        this.listener.onProgress(this.item, this.position);
                        return;
                    }
                }
                // With no chunks, no chunk size or a non-positive index, the seek is ignored and
                // the current position is reported again.
                this.listener.onProgress(this.item, this.position);
                return;
            }
        }
    }

    /**
     * The step is stored even with no decoder, so load applies it to the next decoder it creates.
     */
    public final synchronized void setSpeed(int i) {
        this.speedStep = i;
        Decoder decoder = this.decoder;
        if (decoder != null) {
            if (i == 0) {
                throw null;
            }
            // speed steps are 1-based
            int step = i - 1;
            decoder.setSpeed(step != 1 ? step != 2 ? 1.0d : 1.5d : 1.25d);
        }
    }

    @Override
    public final void onDecoderError(Decoder decoder, Object obj) {
        // Errors from a stale decoder or item are ignored. Otherwise playback stops and onError
        // reports the item.
        if (obj == this.item && decoder == this.decoder) {
            stopPlayback(false);
            this.listener.onError(this.item);
        }
    }

    @Override
    public final void onDecoderProgress(int i, Object obj) {
        if (this.buffering || !this.playing || obj != this.item) {
            return;
        }
        // i counts from the chunk where this run started. Example: pausedIndex 10, chunkSize 1024,
        // i = 300 gives position 10540. The listener gets that position.
        this.position = (this.pausedIndex * this.chunkSize) + i;
        this.listener.onProgress(this.item, this.position);
    }

    @Override
    public final void onDecoderReady(Decoder decoder, Object obj) {
        synchronized (this) {
            if (obj == this.item && decoder == this.decoder) {
                // The decoder is named after the item's name, or its title when the name is null.
                String str = this.item.name;
                if (str == null) {
                    str = this.item.title;
                }
                if (str != null) {
                    decoder.setName(str);
                }
                // finished makes the resume call below restart the decoder rather than start
                // decoding again.
                this.finished = true;
                this.listener.onReady(this.item);
                // A seek in progress continues from the chunk saved in pausedIndex and will report
                // onSeekDone.
                if (this.buffering) {
                    this.chunkIndex = this.pausedIndex;
                    this.seekPending = true;
                }
                this.buffering = false;
                resume();
            }
        }
    }

    @Override
    public final void onDecoderStopped(Decoder decoder, Object obj) {
        if (obj == this.item && decoder == this.decoder) {
            stopPlayback(false);
        }
    }

    /**
     * Replay keeps no activity time or gain, so a start or an overload of the decoder needs
     * nothing here.
     */
    @Override
    public final void onDecoderStarted(Decoder decoder, Object obj) {
    }

    @Override
    public final void onDecoderOverloaded(Decoder decoder, Object obj) {
    }

    public final boolean hasItem() {
        return this.item != null;
    }

    public final synchronized void load(BaseDownloadTask baseDownloadTask, boolean readNow) {
        // release runs first, so nothing carries over from the previous item. readNow decides whether
        // the read job is queued now. An incoming message gets no decoder and no load.
        release();
        this.resumePending = readNow;
        if (baseDownloadTask != null && this.item != baseDownloadTask) {
            baseDownloadTask.selected = true;
            this.item = baseDownloadTask;
            this.title = null;
            // The title used for the user id lookup is the author's name for a RateState item that
            // has an author, otherwise the item's title. Other items keep no title.
            if (baseDownloadTask instanceof RateState) {
                ChannelUser author = ((RateState) baseDownloadTask).getAuthor();
                this.title = author != null ? author.getName() : baseDownloadTask.title;
            }
            if (!baseDownloadTask.isIncomingMessage()) {
                if (this.decoder == null) {
                    String mediaUrl = baseDownloadTask.getMediaUrl();
                    // The codec is picked from the media URL through MessageEncoder.codecToId.
                    Decoder created = AppServices.getCodec().createDecoder(MessageEncoder.codecToId(mediaUrl));
                    this.decoder = created;
                    // If no decoder can be made, playback stops and a ListItem runs on a new
                    // thread. onItemSet is not sent in this case.
                    if (created == null) {
                        Log2.logError("(HISTORY) failed to create " + (ImageUtils.isEmpty(mediaUrl) ? "<unknown>" : mediaUrl) + " decoder");
                        stopPlayback(false);
                        new Thread(new ListItem(this, baseDownloadTask, 0)).start();
                        return;
                    }
                    // The decoder gets no sink, carries the item as context and reports to this
                    // controller, then the current speed step is applied.
                    created.setSink(null);
                    this.decoder.setContext(baseDownloadTask);
                    this.decoder.setListener(this);
                    this.decoder.attach(this, baseDownloadTask);
                    Decoder decoder = this.decoder;
                    int c2 = (this.speedStep - 1);
                    decoder.setSpeed(c2 != 1 ? c2 != 2 ? 1.0d : 1.5d : 1.25d);
                }
                HistoryQueue messageView = this.gateway.getMessageView();
                // Without readNow or a message view, no read job is queued. attached stays false,
                // so resume or seekToChunk can queue one later.
                if (messageView != null && readNow) {
                    this.attached = true;
                    this.loadPending = true;
                    messageView.addAudioReadJob(baseDownloadTask, this);
                }
            }
            this.listener.onItemSet(baseDownloadTask);
        }
    }

    /**
     * Keeps media focus and the sink route in step with active, calling the sink only when the
     * held state changes. With no sink, the flags stay as they are.
     */
    private void applyPlaying(boolean active) {
        MediaSink mediaSink = AppServices.getMediaSink();
        if (mediaSink == null) {
            return;
        }
        if (this.ready != active) {
            this.ready = active;
            if (active) {
                mediaSink.requestFocus();
            } else {
                mediaSink.abandonFocus();
            }
        }
        if (active && !this.listening) {
            this.listening = true;
            mediaSink.acquireRoute(null);
        } else if (!active && this.listening) {
            this.listening = false;
            mediaSink.releaseRoute(null);
        }
    }

    private void startDecoding() {
        MessagingContext contactsStore = AppState.getContactsStore();
        int i;
        // The user id is 0 unless a title is set and the contacts store exists and is not
        // initialised; in that case it is looked up by title.
        if (this.title == null || contactsStore == null || contactsStore.isInitialised()) {
            i = 0;
        } else {
            i = contactsStore.getUserIdFor(this.title);
        }
        final int i2 = i;
        MediaSink mediaSink = AppServices.getMediaSink();
        // If the route is already held, or there is no sink, decoding starts at once. Otherwise
        // the route is acquired first, and the callback starts decoding under the lock only if a
        // decoder exists and is not active.
        if (this.listening || mediaSink == null) {
            Decoder decoder = this.decoder;
            if (decoder != null) {
                decoder.startDecoder(this.data, i2, false);
                return;
            }
            return;
        }
        this.listening = true;
        // decoding starts once the media sink reports back
        mediaSink.acquireRoute(() -> {
            synchronized (this) {
                Decoder decoder = this.decoder;
                if (decoder != null && !decoder.isActive()) {
                    this.decoder.startDecoder(this.data, i2, false);
                }
            }
        });
    }

    /**
     * Resets positions and drops any pending seek or load. onStopped fires only if it was playing
     * and silent is false. decoder.stop runs outside the lock.
     */
    private void stopPlayback(boolean silent) {
        BaseDownloadTask baseDownloadTask;
        Decoder decoder;
        boolean wasPlaying;
        synchronized (this) {
            this.stopping = true;
            Decoder decoder2 = this.decoder;
            BaseDownloadTask baseDownloadTask2 = this.item;
            // Without an item, only stopping, buffering and requestedSeek change, and onStopped
            // cannot follow.
            if (baseDownloadTask2 != null) {
                this.chunkIndex = 0;
                this.pausedIndex = 0;
                this.requestedSeek = 0;
                this.position = 0;
                boolean z3 = this.playing;
                this.playing = false;
                this.paused = false;
                this.seekPending = false;
                this.loadPending = false;
                this.finished = false;
                applyPlaying(false);
                decoder = decoder2;
                baseDownloadTask = baseDownloadTask2;
                wasPlaying = z3;
            } else {
                baseDownloadTask = baseDownloadTask2;
                decoder = decoder2;
                wasPlaying = false;
            }
            this.buffering = false;
            this.requestedSeek = 0;
        }
        if (decoder != null) {
            decoder.stop();
        }
        if (wasPlaying && !silent) {
            this.listener.onStopped(baseDownloadTask);
        }
    }

    /**
     * Lets code outside the controller report onError for an item, skipping a null listener.
     */
    public static void notifyError(PlaybackController controller, BaseDownloadTask item) {
        Listener listener = controller.listener;
        if (listener != null) {
            listener.onError(item);
        }
    }

    public PlaybackController(SessionManager sessionManager, Listener listener) {
        this.gateway = sessionManager;
        this.listener = listener;
    }

    public interface Listener {
        void onSeekDone(@Nullable BaseDownloadTask item);

        void onError(@Nullable BaseDownloadTask item);

        void onPaused(@Nullable BaseDownloadTask item);

        void onStopped(@Nullable BaseDownloadTask item);

        void onReady(@Nullable BaseDownloadTask item);

        void onItemSet(@Nullable BaseDownloadTask item);

        void onProgress(@Nullable BaseDownloadTask item, int position);
    }
}
