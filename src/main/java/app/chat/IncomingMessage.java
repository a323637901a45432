/*
 * Receives one incoming voice message packet by packet, stores the packets in the inherited
 * `chunks` list, and feeds them to a codec `Decoder` for playback. When the message ends, it saves
 * the packets as a history item. `configure` must run first: it sets the contact, the decryptor,
 * the history item and the jitter buffer that `receivePacket` and `startDecoder` rely on. Each
 * `receivePacket` fills one slot and calls `notifyAll`, while `nextPacket` runs on the decoder's
 * thread and waits on the same monitor until a packet, a stop or `finishMessage` wakes it.
 * Readiness, start, end and completion are reported to the host's group manager, usually outside
 * the lock.
 */
package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.os.SystemClock;

import app.audio.callbacks.AudioDevice;

import codec.Decoder;
import codec.DecoderCallback;
import codec.JitterBuffer;

import com.seldezo.ui.ActivityTransitionTracker;

import app.channel.Channel2;
import app.contacts.model.ChannelUser;
import app.channel.ChatEntry;
import app.channel.ChatUser;

import app.core2.AppState;
import app.core2.ImageUtils;

import app.crypto.Cipher;
import app.crypto.Decryptor;

import app.di2.AppUiModule;

import events.Event;

import app.history2.BaseItem;
import app.history2.HistoryQueue;
import app.history2.ImageCache;
import app.history2.RateState;
import app.history2.StreamBuffer;

import java.util.List;

import app.ui.AppGlobals;

import app.media.MediaSink;

import app.message.ChatMessage;
import app.message.MessageStatus;

import app.messages.ChatItem;
import app.messages.RecentsManager;

import app.contacts.model.Contact;
import app.contacts.model.RoleFlag;

import app.messaging.MessagingContext;

import app.settings2.AppSettings;

import app.core.ServerClock;

import app.util2.BooleanHolder;
import app.util2.StringUtils;

/* Represents an incoming message being received or played. */
public final class IncomingMessage extends PendingRequest implements DecoderCallback, MessageStatus {
	/**
	 * Has its own monitor, separate from this object's, so that focus is requested at most once
	 * until `releaseAudioFocus` abandons it.
	 */
	private final BooleanHolder pendingFlag = new BooleanHolder(); // set while audio focus is requested
	private SessionManager host;
	/**
	 * Together with `store`, captured at construction and compared with the host's current values;
	 * a mismatch means the session changed, and receipts and status updates are skipped.
	 */
	private String draftId;
	private HistoryQueue store;
	@NonNull
	private ChatMessage message;
	/**
	 * The history record for this message, set by `configure`: a `ProxyVoiceItem` around an
	 * already stored item, or a new `LocalVoiceItem`. It stays null before `configure`.
	 */
	private RateState item;
	private ChannelUser sender;
	private int flags;
	/**
	 * Set only when `clearFlag` removes a bit that was set; `startDecoder` then calls
	 * `resetBuffer` before playing.
	 */
	private boolean flagsChanged;
	private boolean preRecorded;
	protected int codec;
	private String priorityTag; // blank if not priority/emergency
	private IncomingTunnel tunnelContext; // null if not tunneled
	private boolean playing;
	private boolean paused;
	/**
	 * Read by `expireIfIdle`; `receivePacket` sets it to 10000 on every call, including calls that
	 * reject the packet.
	 */
	private int timeoutMs = 15000; // idle timeout; shortened once packets arrive
	private Decoder decoder;
	private byte[] silencePacket;   // from decoder
	private long receivedBytes;   // counted on receive, not on playback
	private int bitsPerSecond;
	private int missingPackets;
	private JitterBuffer jitterBuffer; // null until configured
	private int startIndex = -1; // first packet to play; -1 means use the jitter buffer's position
	/**
	 * Index of the next chunk that `nextPacket` hands to the decoder.
	 */
	private int readIndex; // incremented when packets are actually read
	private long lastActivityTime; // elapsed real time when the decoder was started, zero if not
	private boolean restored; // true if built from an already stored item
	private boolean notReady;
	private boolean isVoice;
	private boolean complete;
	private int sequenceBase;  // subtracted from incoming packet indices
	private boolean supportsVoice;
	private boolean skipVoice;
	private Decryptor decipher;  // null if unencrypted
	private AudioDevice audioFocus;  // null for local playback
	private boolean playStarted;   // set once startDecoder has run
	private boolean runnableQueued; // a runnable is queued on the media sink
	private long lastPacketTime;  // milliseconds (SystemClock.elapsedRealtime())
	private boolean muted;   // playback is muted

	/**
	 * Makes `onReadyToPlay` fire at most once, whether from `receivePacket` or from
	 * `finishMessage`.
	 */
	private boolean alertSent;
	private boolean finished;
	/**
	 * Set by `configure` when the jitter buffer covers under a second. The ready alert then fires
	 * on the first packet, and decoder start waits until the buffer fills or the message finishes.
	 */
	private boolean alertOnFirstPacket;
	private boolean agcEnabled;
	/**
	 * Set by `updateGain` for user chats only. It feeds `isBufferShort`, and when positive it lets
	 * `finishMessage` store the item even with no chunks.
	 */
	private int deferredCount;
	private boolean deferred;
	private final int attempts; // the delivery attempt this message arrived with

	/**
	 * Captures the host's current draft and message view for later session checks. A null
	 * `audioFocus` means the media sink had no selected device, or there was no sink; `isLocal`
	 * reports this case.
	 */
	public IncomingMessage(SessionManager host, int attempt, @NonNull ChatMessage chatMessage) {
		this.host = host;
		attempts = attempt;
		draftId = host.getDraft();
		store = this.host.getMessageView();
		message = chatMessage;
		MediaSink mediaSink = AppServices.getMediaSink();
		audioFocus = (mediaSink != null) ? mediaSink.getSelectedDevice() : null;
	}

	/** Starts playback. */
	private synchronized void startPlayback() {
		// Cleared so the early-alert branches in `receivePacket` and `finishMessage` do not start
		// the decoder a second time.
		alertOnFirstPacket = false;
		Decoder de = this.decoder;
		if(de != null) {
			de.start();
		}
	}

	/**
	 * Sends a receipt only when the item is valid, holds chunks, needs a receipt and the session
	 * is unchanged. It is called under the lock from `finishMessage`.
	 */
	private void notifyUnsentItem() {
		if(item == null) {
			return;
		}
		Contact l = contact;
		if(item.isValid() && !chunks.isEmpty() && item.needsReceipt()) {
			if(!(store == host.getMessageView() && draftId.equals(host.getDraft()))) {
				// Session expired
				AppGlobals.getLogSink().info("(VOICE) Unable to notify sender for item " + item.getMessageId() + " because session expired");
			} else if(l instanceof ChatEntry && item != null) {
				host.sendReceipt(l, item, 0, null, null, false);
			}
		} else if(item.getPath() == null) {
			// Reached only when the receipt conditions fail and the item has no path; such items
			// are logged rather than acknowledged.
			AppGlobals.getLogSink().info("(VOICE) Unable to notify sender for item " + item.getMessageId() + " with data size " + chunks.size() + " and status " + item.getStatus());
		}
	}

	/**
	 * A null cipher leaves the message without a decryptor, so later packets are stored as
	 * received.
	 */
	private void setDecipher(Cipher cipher) {
		Decryptor decipher = null;
		if(cipher != null) {
			decipher = AppServices.getProxy().getLogLevel();
			decipher.setCipher(cipher);
			if(!decipher.isReady()) {
				Log2.logError("(MESSAGE) Broken audio decipher");
			}
		}
		// Packets stored while no decryptor was set are still raw. If a decryptor is replaced by
		// another, stored chunks were already decrypted on arrival and are left alone.
		boolean storedRaw = (this.decipher == null);
		this.decipher = decipher;
		if(decipher != null && storedRaw) {
			// Packets stored while no decryptor was set are decrypted in place, even when the
			// decryptor reported it is not ready.
			for(int i = 0; i < chunks.size(); i++) {
				byte[] chunk = chunks.get(i);
				if(chunk != null) {
					chunk = decipher.decrypt(chunk, 0, chunk.length);
					chunks.set(i, chunk);
				}
			}
		}
	}

	/** Finishes the message if no packet arrived within the timeout; returns true if it did. */
	public final boolean expireIfIdle() {
		Contact l;
		synchronized(this) {
			// For example, with `lastPacketTime` 100000 and `timeoutMs` 10000, this returns false
			// until the clock passes 110000.
			if(finished || (lastPacketTime + timeoutMs) >= SystemClock.elapsedRealtime()) {
				return false;
			}
			l = contact;
		}
		Log2.logInfo("(MESSAGE) Incoming message from " + ((l != null) ? l.toString() : "<unknown>") + " is idle");
		// Called after the lock is released; `finishMessage` takes the lock itself in stages and
		// calls out to the group manager.
		finishMessage();
		return true;
	}

	/** Moves the decoder to the given position. */
	public final synchronized void seekDecoder(int ms) {
		Decoder de = this.decoder;
		if(de != null) {
			de.seek(ms);
		}
	}

	/** Stops playing. */
	public final synchronized void stopPlayback() {
		// `stopPlayer(false)` clears `playing` and wakes a waiting `nextPacket`, so the decoder
		// thread gets null. The decoder is then stopped and dropped, while `startIndex` is kept.
		stopPlayer(false);
		Decoder dec = this.decoder;
		if(dec != null) {
			dec.stop();
			decoder = null;
		}
		readIndex = 0;
		paused = false;
	}

	/**
	 * Sets or updates chat message.
	 */
	public final synchronized void configure(@NonNull ChatMessage m, @Nullable IncomingTunnel tunnel) {
		// The contact must be a `ChatEntry`; the casts at 213 and 240 throw otherwise. Calling
		// `configure` again updates the message and rebuilds the jitter buffer, while keeping the
		// packets already in `chunks`.
		Contact l = m.getContact();
		ChannelUser author = m.getUser();
		message = m;
		// A priority of 0 gives an empty tag, so `hasPriorityTag` is false; a priority of 2 gives
		// "2".
		priorityTag = m.getPriority() != 0 ? String.valueOf(m.getPriority()) : "";
		isVoice = ((ChatEntry)l).isFrozen();
		tunnelContext = tunnel;

		// Look for an already stored copy of this voice message
		if(l.getKind() == ChatEntry.KIND_USER && store != null && isVoice) {
			long t = SystemClock.elapsedRealtime();
			item = (RateState)store.requestAudioItem(l.getName(), m.getMessageId(), true);
			t = SystemClock.elapsedRealtime() - t;
			Log2.logInfo("(MESSAGE) Looking for existing voice message " + m.getMessageId() + " took " + t + " ms");
		}
		if(item != null) {
			if(m.getPacketDuration() > 0) {
				// Resumes where the stored item left off. For example, position 4000 ms with 20 ms
				// packets gives `startIndex` 200.
				startIndex = item.getPosition() / m.getPacketDuration();
			}
			// A stored status of 0 marks the item not ready, which makes `setTimes` below use
			// status 0.
			notReady = item.getStatus() == 0;
			item = new ProxyVoiceItem(item);
			restored = true;
		} else {
			item = new LocalVoiceItem(HistoryQueue.getAppId(), isVoice ? m.getMessageId() : null, m.getTime(), l);
			item.setSource(m.getSource());
			item.setOptions(m.getOptions());
			// The server's id for it (rid), by which its record in the server's history is known.
			item.setRecordingId(m.getRecordId());
		}

		item.setInProgress(true);
		setDecipher(m.getKey());
		contact = (ChatEntry)l;
		if(l instanceof Channel2) {
			sender = author;
			role = m.getEncoding();
			subchannel = m.getSender();
		}

		frameSize = m.getPacketDuration();
		codec = m.getCodec();
		name = AppServices.getCodec().getCodecName(codec);
		final byte[] payload = m.getCodecHeader();
		// The codec header is decrypted only when a decryptor exists and the header is non-empty.
		// If decryption returns null, the raw header is used instead.
		data = (decipher != null && payload != null && payload.length > 0) ?
			decipher.decrypt(payload, 0, payload.length) : payload;
		if(data == null && payload != null && payload.length > 0 && decipher != null) {
			Log2.logError("(MESSAGE) Codec header is not encrypted");
			data = payload;
		}

		// A start time of zero or less keeps the inherited `timestamp`.
		if(m.getStartTime() > 0L) {
			timestamp = m.getStartTime();
		}
		m.touch();
		item.setStartTime(timestamp);
		item.setNote(contact.getNote());
		item.setFromChannel(l instanceof Channel2);
		item.setSender(sender);
		item.setEncoding(role);
		item.setContentType(subchannel != null ? subchannel.getName() : null);
		// Status 6 applies only to a voice message that is not skipped and not marked not ready;
		// otherwise the status is 0.
		item.setTimes((!skipVoice && isVoice && !notReady) ? 6 : 0, item.getTimeSentMs());
		item.setPriority(m.getPriority());
		preRecorded = m.isPreRecorded();
		supportsVoice = ((ActivityTransitionTracker)AppUiModule.instance.get()).isActive();
		complete = item.isComplete();
		lastPacketTime = SystemClock.elapsedRealtime();
		// In a channel the key adds the speaker's name, so each speaker gets a separate jitter
		// buffer key.
		String key = l.getId();
		if((l instanceof Channel2) && author != null) {
			key = key.concat(author.getName());
		}
		jitterBuffer = new JitterBuffer(key, host.getPollLimit(), m.getPacketDuration(), host.getRefreshPercent());
		// For example, 20 ms packets and a buffer of 40 packets cover 800 ms; a user chat then
		// gets `alertOnFirstPacket`. If more chunks are already stored than the buffer holds, the
		// message is logged as ready instead.
		if(jitterBuffer.getSize() < chunks.size()) {
			Log2.logInfo("(MESSAGE) Ready to play in configure: " + jitterBuffer.getSize() + " vs " + chunks.size());
		} else if((l.getKind() == ChatEntry.KIND_USER) && (m.getPacketDuration() * jitterBuffer.getSize()) < 1000) {
			// Buffer holds less than a second: alert when the first packet arrives
			alertOnFirstPacket = true;
			Log2.logInfo("(MESSAGE) Short jitter buffer, play alert when first audio packet arrives");
		}
	}

	/**
	 * With `close`, it remembers `readIndex` as `startIndex` so a later `startDecoder` continues
	 * there, then stops the detached decoder after leaving the lock. Without `close`, it only
	 * clears `playing` and wakes `nextPacket`, keeping the decoder. Both paths release audio
	 * focus.
	 */
	public final void stopPlayer(boolean close) {
		Decoder dec = null;
		if(close) {
			synchronized(this) {
				if(playing) {
					startIndex = readIndex;
					playing = false;
					dec = this.decoder;
					if(dec != null) {
						decoder = null;
					}
					readIndex = 0;
				}
			}
			if(dec != null) {
				dec.stop();
			}
		} else {
			synchronized(this) {
				playing = false;
				try {
					notifyAll();
				} catch(Throwable ignore) {}
			}
		}

		releaseAudioFocus();
	}

	public final void reloadSettings() {
		MediaSink mediaSink = AppServices.getMediaSink();
		audioFocus = (mediaSink != null) ? mediaSink.getSelectedDevice() : null;
	}

	public final void addFlag(int f) {
		// Sets the bits and clears `flagsChanged`, so an earlier `clearFlag` no longer triggers
		// `resetBuffer` in `startDecoder`.
		flagsChanged = false;
		flags |= f;
	}

	public final void clearFlag(int f) {
		if((flags & f) != 0) {
			flagsChanged = true;
			flags &= ~f;
		}
	}

	/**
	 * Jumps to the newest chunk; for example, 50 chunks give `startIndex` 49, and an empty list
	 * gives 0. Does nothing once finished or while playing.
	 */
	public final void resetBuffer() {
		if(!finished && !playing) {
			flagsChanged = false;
			int n = chunks.size();
			startIndex = n > 0 ? n - 1 : 0;
		}
	}

	/**
	 * Uses integer percent; for example, 3 missing of 40 slots gives 7.
	 */
	public final int getMissingPercent() {
		int n = chunks.size();
		return n > 0 ? missingPackets * 100 / n : 0;
	}

	/** Returns the sender name, or null. */
	public final String getSenderName() {
		// Returns the speaker's name in a channel and the contact's name for a `ChatUser`. Other
		// contact kinds give null.
		Contact l = contact;
		if (l != null)
		{
			if (l instanceof Channel2)
			{
				ChannelUser s = sender;
				if (s != null)
				{
					return s.getName();
				}
				return null;
			}

			if (l instanceof ChatUser)
			{
				return l.getName();
			}
		}

		return null;
	}

	public final boolean isSameItem(IncomingMessage m) {
		BaseItem i1 = m.item;
		BaseItem i2 = item;
		// Compares item ids; it is false when either message has no item yet.
		return (i1 != null && i2 != null && i1.getId().equals(i2.getId()));
	}

	@Override
	public final byte[] nextPacket(Decoder d, Object o) {
		boolean ended = false;
		byte[] payload = null;
		synchronized(this) {
			for(;;) {
				if(readIndex >= chunks.size() && playing) {
					if(!finished) {
						try {
							// The timeout is effectively unbounded; only the `notifyAll` in
							// `receivePacket`, `stopPlayer` or `finishMessage` wakes it, and the
							// loop then re-checks.
							wait(Long.MAX_VALUE);
						} catch(Throwable ignore) {}
						continue;
					}
					// The reader has caught up with a finished message, so there is nothing more
					// to play.
					ended = true;
				}
				break;
			}
			if(readIndex >= chunks.size()) {
				// end of buffer reached
			} else if(!playing) {
				// stopped
			} else if(ended) {
				// message is complete
			} else {
				payload = chunks.get(readIndex);
				if(payload == null) {
					payload = silencePacket;
				}
				readIndex++;
			}
		}

		// Runs outside the lock after the end or a stop; a pre-recorded message keeps its jitter
		// buffer state.
		if((ended || !playing) && !preRecorded && jitterBuffer != null) {
			jitterBuffer.reset();
		}

		return payload;
	}

	@Override
	public final void onDecoderStarted(Decoder d, Object o) {
		// The anchor from which `getPlaybackPosition` measures elapsed play time.
		lastActivityTime = SystemClock.elapsedRealtime();
	}

	@Override
	public final void onDecoderOverloaded(Decoder d, Object o) {
		String sender = getSenderName();
		MessagingContext contactsManager = AppState.getContactsStore();
		if(sender != null && d.isOverloaded() && contactsManager != null && !contactsManager.isNetworkAvailable()) {
			int gain = contactsManager.getUserIdFor(sender);
			Log2.logInfo("(MESSAGE) A message from " + sender + " came overloaded.");
			if(gain > 0) {
				gain = Math.max(0, gain - 6);
				Log2.logInfo("(MESSAGE) Setting new gain to " + gain);
				host.setMemberLevel(sender, gain);
			}
		}
		if(playing) {
			host.getGroupManager().onPlaybackEnded(this);
		}
	}

	/** The state a call screen shows: 2 finished, 1 playing, 0 waiting to play. */
	@Override
	public final int getState() {
		return isFinished() ? 2 : (isPlaying() ? 1 : 0);
	}

	/** The progress a call screen shows: the playback position in ms, as the duration is. */
	@Override
	public final int getProgress() {
		return getPlaybackPosition();
	}

	/**
	 * The decoder's own position (Decoder.getPosition), 0 before it starts; the level meters read it.
	 * Read under the lock: startDecoder sets the decoder before it installs its player.
	 */
	public final synchronized int getDecoderPosition() {
		Decoder d = decoder;
		return d != null ? d.getPosition() : 0;
	}

	/** Gets the current relative playback position in ms. */
	@Override
	public final int getPlaybackPosition() {
		// Returns 0 until `onDecoderStarted` sets the anchor. For example, `startIndex` 200 with
		// 20 ms packets, after 1500 ms of play, gives 5500.
		if(decoder == null || lastActivityTime <= 0) {
			return 0;
		}
		int delta = (int)(SystemClock.elapsedRealtime() - lastActivityTime);
		return delta + ((startIndex > 0) ? startIndex * frameSize : 0);
	}

	/** Gets the size of packet buffer the Decoder is currently using. */
	@Override
	public final int getBufferSize() {
		Decoder de = this.decoder;
		return de != null ? de.getBufferSize() : 0;
	}

	/** The channel member who spoke, in a channel; null otherwise. */
	public final ChannelUser getAuthor() {
		return sender;
	}

	/**
	 * Only channel messages qualify: either the speaker is privileged, or the role text equals
	 * "admin" and a subchannel is set.
	 */
	public final boolean isAdminSender() {
		Contact l = contact;
		if(l == null || l.getKind() != ChatEntry.KIND_CHANNEL) {
			return false;
		}
		ChannelUser s = sender;
		return (s != null && s.isPrivileged()) || (StringUtils.compareText(role, "admin") == 0 && subchannel != null);
	}

	@Override
	public final void onDecoderReady(Decoder d, Object o) {
		ChannelUser s = sender;
		String name = (s != null) ? s.getName() : null;
		if(name == null) {
			name = contact.getName();
		}
		if(name != null) {
			d.setName(name);
		}
		if(alertOnFirstPacket) {
			Log2.logInfo("(MESSAGE) Decoder is ready. Playback will start later, when jitter buffer is filled");
			// it's possible the whole message has been received very quickly and last packet has already arrived, so
			//  we can't rely on later packets to continue playback
			if(playing && finished) {
				Log2.logInfo("(MESSAGE) Message is complete. Start now");
				startPlayback();
			}
		} else if(playing) {
			startPlayback();
		} else if(d != null) {
			d.stop();
		}
	}

	/**
	 * For example, with `sequenceBase` 1000, packet 1003 goes to slot 3. Negative, null or
	 * out-of-range packets are dropped. The very first accepted packet makes the host call
	 * `onSendResult`.
	 */
	public final void receivePacket(int index, byte[] payload) {
		boolean fireJitterBufferReady = false;
		index -= sequenceBase;
		synchronized(this) {
			timeoutMs = 10000;
			if(index < 0 || index >= 65535 || payload == null) {
				return;
			}
			if(chunks.size() <= index) {
				if(chunks.isEmpty()) {
					host.onSendResult(this);
				}
				// For example, with 2 chunks and index 5, slots 2 to 5 are added as null and
				// `missingPackets` grows by 4; filling slot 5 below then takes it back by 1. The
				// list stops growing at 65535 slots.
				int a = index - chunks.size() + 1;
				for(int i = 0; i < a; i++) {
					missingPackets++;
					chunks.add(null);
					if(chunks.size() == 65535) {
						return;
					}
				}
			}

			lastPacketTime = SystemClock.elapsedRealtime();

			// audio message may be encrypted
			Decryptor decipher = this.decipher;
			if(decipher != null) {
				// A payload under 3 bytes is stored as an empty array. A payload that fails
				// decryption is stored as null, which `nextPacket` plays as silence.
				if(payload.length < 3) {
					Log2.logError("(MESSAGE) Short audio packet (" + payload.length + " bytes)");
					payload = new byte[0];
				} else {
					payload = decipher.decrypt(payload, 0, payload.length);
					if(payload == null) {
						Log2.logError("(MESSAGE) Broken audio packet (can't decipher)");
					}
				}
			}

			// A duplicate packet for a slot already filled changes no counters but replaces the
			// stored payload.
			boolean wasEmpty = (chunks.get(index) == null);
			if(wasEmpty) {
				missingPackets--;
				receivedBytes += ((payload != null) ? payload.length : 0);
			}
			// Extrapolates the bytes received over the received slots to all slots, giving bytes
			// per second; `toString` multiplies it by 8. For example, 4000 bytes in 100 slots of
			// 20 ms, none missing, gives 4000*100*1000/2000/100 = 2000.
			long dur = frameSize * chunks.size();
			if(dur > 0) {
				int n = chunks.size() - missingPackets;
				if(n > 0) {
					bitsPerSecond = (int)(receivedBytes * chunks.size() * 1000L / dur / n);
				}
			}
			chunks.set(index, payload);
			JitterBuffer jitterBuffer = this.jitterBuffer;
			// Packets before `startIndex` are kept but not counted by the jitter buffer.
			if(jitterBuffer == null || index < startIndex) {
				// do nothing
			} else {
				long lastPacketTime = this.lastPacketTime;
				int readIndex = this.readIndex;
				jitterBuffer.addPacket(lastPacketTime, index);
				if(contact != null) {
					// The ready alert fires once the buffer is ready. If the alert has already
					// gone out in early-alert mode while playing, this is the point where the
					// decoder starts.
					if(jitterBuffer.isReady()) {
						if(!alertSent) {
							fireJitterBufferReady = true;
							alertSent = true;
						} else if(alertOnFirstPacket && playing) {
							// The alert has already been fired, so the decoder can start now
							Log2.logInfo("(MESSAGE) Start decoder now");
							startPlayback();
						}
					} else if(alertOnFirstPacket && !alertSent) {
						Log2.logInfo("(MESSAGE) Fire ready to play early");
						fireJitterBufferReady = true;
						alertSent = true;
					}
				}
			}
			try {
				notifyAll();
			} catch(Throwable ignore) {}
		}
		// The callback is made outside the lock so the group manager can call back into this
		// object.
		if(fireJitterBufferReady) {
			alertSent = true;
			host.getGroupManager().onReadyToPlay(this);
		}
	}

	/** Pauses the decoder if it is running. */
	public final synchronized void pauseDecoder() {
		Decoder de = this.decoder;
		if(de != null) {
			paused = true;
			de.pause();
		}
	}

	/** Starts the decoder. */
	public final synchronized void startDecoder() {
		// Begin playing now
		lastActivityTime = 0;
		paused = false;
		playStarted = true;
		if(contact == null) {
			host.getGroupManager().onPlaybackEnded(this);
			return;
		}
		if(flagsChanged) {
			resetBuffer();
		}
		playing = true;
		if(decoder == null) {
			int i = 0;
			if(jitterBuffer != null) {
				i = (int)jitterBuffer.getStartIndex();
			}
			if(startIndex > -1) {
				i = startIndex;
			}
			readIndex = i > 0 ? i : 0;
			Decoder d = AppServices.getCodec().createDecoder(codec);
			decoder = d;
			if(d == null) {
				Log2.logError("(MESSAGE) Failed to create " + AppServices.getCodec().getCodecName(codec) + " decoder");
				host.getGroupManager().onPlaybackEnded(this);
				return;
			}
			d.setAudioFocus(audioFocus);
			d.setListener(this);
			d.onBufferLevel(frameSize);
			silencePacket = d.getSilence();
			if(silencePacket == null) {
				silencePacket = new byte[0];
			}
			String sender = getSenderName();
			MessagingContext contactsManager = AppState.getContactsStore();
			int gain;
			// The stored per-sender level is used as gain unless gain is fixed or there is no
			// sender; otherwise the gain is 0.
			if(sender != null && contactsManager != null && !contactsManager.isGainFixed()) {
				gain = contactsManager.getUserIdFor(sender);
			} else {
				gain = 0;
			}
			Log2.logInfo("(MESSAGE) Playing " + (muted ? "muted" : "") + " message from " + sender + " with gain " + gain);
			d.setMuted(muted);
			d.setAgc(agcEnabled);
			AppSettings settings = AppState.getConfig();
			d.startDecoder(data, gain, (Boolean)settings.playbackAutomaticGainEnabledEntry().getValue());
		}
		// Restarts the idle clock so that `expireIfIdle` counts from the start of playback.
		lastPacketTime = SystemClock.elapsedRealtime();
		if(!finished) {
			host.getGroupManager().onPlaybackStarted();
		}
	}

	/** Releases requested audio focus and clears a queued runnable. */
	public final void releaseAudioFocus() {
		MediaSink mediaSink = AppServices.getMediaSink();
		if(mediaSink == null) {
			return;
		}
		synchronized(pendingFlag) {
			if(pendingFlag.getFlag()) {
				mediaSink.abandonFocus();
				pendingFlag.setFlag(false);
			}
		}
		synchronized(this) {
			if(runnableQueued) {
				runnableQueued = false;
				mediaSink.releaseRoute(null);
			}
		}
	}

	/**
	 * Calls `hasRoleFlagSet` on the subchannel and on the speaker when their name matches; both
	 * can match.
	 */
	public final void addAttachment(@NonNull String user, RoleFlag flag) {
		ChannelUser s = subchannel;
		if(s != null && s.hasName(user)) {
			s.hasRoleFlagSet(flag);
		}
		s = sender;
		if(s != null && s.hasName(user)) {
			s.hasRoleFlagSet(flag);
		}
	}

	@Override
	public final void onDecoderStopped(Decoder d, Object o) {
		if(playing) {
			host.getGroupManager().onPlaybackEnded(this);
		}

		stopPlayback();
	}

	/**
	 * Restarts from the first packet, dropping any earlier resume point, and re-anchors the
	 * position clock.
	 */
	public final synchronized void resumeDecoder() {
		paused = false;
		if(decoder != null) {
			readIndex = 0;
			startIndex = 0; // decoding starts from start
			lastActivityTime = SystemClock.elapsedRealtime();
			decoder.restart();
		}
	}

	@Override
	public final void onDecoderError(Decoder d, Object o) {
		onDecoderStopped(d, o);
		host.postEvent(new Event(33));
	}

	/**
	 * The unlocked check is a fast exit; the check under the lock ensures only one caller
	 * proceeds. The final `notifyAll` lets a waiting `nextPacket` see `finished` and return.
	 */
	public final void finishMessage() {
		if(finished) {
			return;
		}
		boolean fireLastChanceAlert = false;

		synchronized(this) {
			if(finished) {
				return;
			}
			finished = true;
			if(jitterBuffer != null) {
				jitterBuffer.finish();
			}
			if(contact != null) {
				// No alert went out before the end, so it fires now and early-alert mode is
				// dropped.
				if(!alertSent) {
					fireLastChanceAlert = true;
					alertSent = true;
					alertOnFirstPacket = false;
					Log2.logInfo("(MESSAGE) Last chance message start");
				}
			}
		}

		if(fireLastChanceAlert) {
			alertSent = true;
			host.getGroupManager().onReadyToPlay(this);
		}

		synchronized(this) {
			// Reached only when the alert went out earlier in early-alert mode; no more packets
			// will come, so the decoder starts here.
			if(alertSent && alertOnFirstPacket) {
				Log2.logInfo("(MESSAGE) Last chance message start with early alert");
				startPlayback();
			}
			notifyUnsentItem();
		}

		if(item != null) {
			item.setInProgress(false);
			// The codec name is passed as the tag. The item is stored only if it holds chunks or
			// `deferredCount` is positive.
			item.init(name, data, chunks, frameSize);

			HistoryQueue history = host.getMessageView();
			if(history != null && (chunks.size() > 0 || deferredCount > 0)) {
				history.addHistoryItem(item);
			}
		}

		host.getGroupManager().onMessageComplete(this);
		synchronized(this) {
			try {
				notifyAll();
			} catch(Throwable ignore) {}
		}
	}

	/**
	 * Needs `configure` to have set the contact and item. It records the unread flag and count,
	 * then, if the session is unchanged, updates the recents entry and the item to status 6 or 0.
	 * Status 3 or 4 is never overwritten.
	 */
	public final void updateGain(boolean isMessageUnread, int gain) {
		skipVoice = isMessageUnread;

		deferredCount = (contact.getKind() == ChatEntry.KIND_USER) ? gain : 0;
		if(!(store == host.getMessageView() && draftId.equals(host.getDraft()))) {
			// Update was for a previous session
			return;
		}

		// For example, for voice with `skipVoice` set, `deferredCount` 10 and 4 chunks, the buffer
		// is short, so the status is 6.
		boolean flag = isVoice && !(skipVoice && !isBufferShort());
		int newStatus = flag ? 6 : 0;
		RecentsManager manager = host.getMessageStore();
		ChatItem msg = manager.findItem(contact, item.getId());
		long n = ServerClock.getDeviceTime();
		if(msg != null) {
			int status = msg.getStatus();
			if(status != newStatus &&
					status != 3 &&
					status != 4) {
				manager.markStatus(contact, item.getId(), newStatus, n);
			}
		}
		if(store != null) {
			int status = item.getStatus();
			if(status != newStatus &&
					status != 3 &&
					status != 4) {
				store.updateMessageProgress(item, newStatus, n);
			}
		} else {
			item.setTimes(newStatus, n);
		}
	}

	public final void setDecoderVolume(int gain) {
		Decoder de = decoder;
		if(de != null) {
			de.setVolume(gain);
		}
	}


	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		if(decipher != null) {
			builder.append("encrypted ");
		} else {
			builder.append("unencrypted ");
		}
		if(tunnelContext != null) {
			builder.append("tunneled ");
		}
		if(!ImageUtils.isEmpty(priorityTag)) {
			builder.append("emergency ");
		}
		builder.append("message in [");
		builder.append(attempts);
		builder.append("] from ");
		if(sender != null) {
			builder.append(sender);
			builder.append(" in ");
		}
		builder.append(contact);
		if(!ImageUtils.isEmpty(role)) {
			builder.append("/");
			builder.append(role);
		}
		if(subchannel != null) {
			builder.append("/");
			builder.append(subchannel);
		}
		if(!finished) {
			builder.append(" (");
			builder.append(AppServices.getCodec().getCodecName(codec));
			builder.append(", ");
			builder.append(frameSize > 0 ? 1000 / frameSize : 0);
			builder.append(" packets/second");
			if(agcEnabled) {
				builder.append(", agc");
			}
			builder.append(")");
		} else {
			builder.append(" (");
			builder.append(bitsPerSecond * 8);
			builder.append(" bps, ");
			builder.append(chunks.size());
			builder.append(" packets, loss rate ");
			int n = chunks.size();
			builder.append(n > 0 ? missingPackets * 100 / n : 0);
			builder.append("%)");
		}

		return builder.toString();
	}

	/** Mutes/unmutes sound on the client. */
	public final void setMuted(boolean mute) {
		// Unchanged values do nothing. A running decoder is updated here, and `startDecoder`
		// applies the flag to a new one.
		if(this.muted == mute) return;
		this.muted = mute;
		if(muted) {
			Log2.logInfo("(MESSAGE) Mute this context");
		} else {
			Log2.logInfo("(MESSAGE) Unmute this context");
		}
		Decoder d = this.decoder;
		if(d != null) {
			d.setMuted(muted);
		}
	}

	/** Runs the runnable now, or queues it once on the media sink when there is no audio focus. */
	public final synchronized void runWhenReady(Runnable r) {
		MediaSink mediaSink = AppServices.getMediaSink();
		// Once a runnable is queued, later ones run at once until `releaseAudioFocus` clears the
		// mark, so at most one runnable waits on the sink.
		if(audioFocus != null || runnableQueued || mediaSink == null) {
			r.run();
		} else {
			runnableQueued = true;
			mediaSink.acquireRoute(r);
		}
	}

	/** Requests audio focus through the media sink when there is no audio focus; released in {@link #releaseAudioFocus()}. */
	public final void requestAudioFocus() {
		MediaSink mediaSink = AppServices.getMediaSink();
		if(audioFocus != null || mediaSink == null) {
			return;
		}
		// `pendingFlag` ensures only one request is outstanding.
		synchronized(pendingFlag) {
			if(!pendingFlag.getFlag()) {
				mediaSink.requestFocus();
				pendingFlag.setFlag(true);
			}
		}
	}

	/**
	 * Counterpart of `addAttachment`, calling `hasRoleFlag` on each match.
	 */
	public final void removeAttachment(@NonNull String user, RoleFlag flag) {
		ChannelUser s = subchannel;
		if(s != null && s.hasName(user)) {
			s.hasRoleFlag(flag);
		}
		s = sender;
		if(s != null && s.hasName(user)) {
			s.hasRoleFlag(flag);
		}
	}

	public final void setItemText(String text) {
		// Throws if `configure` has not set the item.
		item.setText(text);
	}

	@Override
	@NonNull
	public final ChatMessage getMessage() {
		return message;
	}

	public final ChannelUser getChannel2() {
		return sender;
	}

	public final String getChannelName2() {
		ChannelUser user = sender;
		return user != null ? user.getName() : null;
	}

	public final int getChannelUnread() {
		ChannelUser user = sender;
		return user != null ? user.getRoleBits() : 0;
	}

	public final boolean isNotFlagged() {
		return flags == 0;
	}

	public final boolean isBufferShort() {
		// For example, with `deferredCount` 10, the buffer is short while there are at most 5
		// chunks; it is never short when `deferredCount` is 0.
		return deferredCount > 0 && chunks.size() <= deferredCount / 2;
	}

	public final int getFlags() {
		return flags;
	}

	public final boolean isNotReady() {
		return notReady;
	}

	public final String getPriorityTag() {
		return priorityTag;
	}

	public final RateState getItem() {
		return item;
	}

	public final boolean isLocal() {
		return audioFocus == null;
	}

	public final boolean isMuted() {
		return muted;
	}

	public final boolean isPlayStarted() {
		return playStarted;
	}

	public final boolean supportsVoiceNow() {
		return supportsVoice;
	}

	public final boolean isPlaying() {
		return playing;
	}

	public final boolean hasFlag(int f) {
		return (flags & f) != 0;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final boolean hasPriorityTag() {
		return !ImageUtils.isEmpty(priorityTag);
	}

	public final boolean isDeferred() {
		return deferred;
	}

	public final boolean isPreRecorded() {
		return preRecorded;
	}

	public final boolean isComplete() {
		return complete;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final boolean isAlertSent() {
		return alertSent;
	}

	public final boolean isRestored() {
		return restored;
	}

	public final boolean isFromSender(@Nullable Contact c) {
		return c != null && c.sameAs(contact);
	}

	public final void setTimeOffset(int offset) {
		// `receivePacket` subtracts this value from every incoming packet index.
		sequenceBase = offset;
	}

	public final void setDeferred(boolean flag) {
		deferred = flag;
	}

	public final void resetReadIndex() {
		readIndex = 0;
	}

	public final void resetStartIndex() {
		startIndex = 0;
	}

	public final void setAgcEnabled(boolean enabled) {
		agcEnabled = enabled;
	}

	/**
	 * Stands in for an item already in history. It copies the stored item's fields into itself and
	 * forwards id, time and checksum reads to the delegate. `setTimes` and `clearTransfer` go to
	 * both items, and the header and chunks are kept locally.
	 */
	private static final class ProxyVoiceItem extends RateState {
		@NonNull private RateState delegate;
		private byte[] payload;
		private List<byte[]> chunks;

		public ProxyVoiceItem(@NonNull RateState delegate) {
			// The rest will be redirected to the helper item
			super(delegate.getTimeSentMs(), delegate.getOwner(), delegate.getId(), delegate.getAuthorName(), delegate.getAuthorId(), delegate.getDuration(),
				delegate.getPosition(), delegate.getSize(), delegate.getChannelName(), delegate.getFlagsValue(), delegate.getPath());
			// `self()` on a `ProxyVoiceItem` returns its delegate, so wrapping a proxy does not
			// nest.
			this.delegate = (RateState)delegate.self();
		}

		@Override
		public final boolean writeTo(StreamBuffer sb, ImageCache ic) {
			boolean flag = super.writeTo(sb, ic);
			// Copies the inherited size fields set by writing back to the stored item.
			delegate.setSizes(length, offset2, index);
			return flag;
		}

		@Override
		public final void init(String tag, byte[] payload, List<byte[]> chunks, int chunkDuration) {
			super.init(tag, payload, chunks, chunkDuration);
			// The codec name passed by `finishMessage` becomes the stored item's folder.
			offset2 = 0;
			delegate.setFolder(tag);
		}

		@Override
		public final void setTimes(int status, long timeSent) {
			super.setTimes(status, timeSent);
			delegate.setTimes(status, timeSent);
		}

		@Override
		public final void clearTransfer() {
			super.clearTransfer();
			delegate.clearTransfer();
		}

		// Redirected methods

		@NonNull
		@Override
		public final BaseItem self() {
			return delegate;
		}

		@Override
		public final int getFlag(int which) {
			return delegate.getFlag(which);
		}

		@Override
		public final long getOffset(int which) {
			return delegate.getOffset(which);
		}

		@Override
		public final String getChecksum() {
			return delegate.getChecksum();
		}

		@Override
		public final String getString(int which) {
			return delegate.getString(which);
		}

		@Override
		public final boolean sameId(BaseItem item) {
			// Also matches the wrapped item itself.
			return item == delegate || super.sameId(item);
		}

		@Override
		public final String getMessageId() {
			return delegate.getMessageId();
		}


		@Override
		public final String getLocation() {
			return delegate.getLocation();
		}

		@Override
		public final long getTimeSent() {
			return delegate.getTimeSent();
		}

		@Override
		public final long getTimeSentMs() {
			return delegate.getTimeSentMs();
		}

		@Override
		public final String getId() {
			return delegate.getId();
		}

		// Common methods for voice messages

		@Override
		protected final List<byte[]> getChunks() {
			return chunks;
		}

		@Override
		protected final byte[] getHeader() {
			return payload;
		}

		@Override
		protected final void setChunks(List<byte[]> chunks) {
			this.chunks = chunks;
		}

		public final boolean isNew() {
			return false;

		}

		@Override
		protected final void setHeader(byte[] payload) {
			this.payload = payload;
		}

		@Override
		public final boolean isValid() {
			return delegate.isValid();
		}
	}

	/**
	 * A new history item for a message not found in history; its `complete` field actually holds
	 * the in-progress flag.
	 */
	private static final class LocalVoiceItem extends RateState {
		private byte[] payload;
		private List<byte[]> chunks;
		private boolean complete;
		private boolean marked;

		public LocalVoiceItem(String folder, String id, long timeSent, @NonNull Contact contact) {
			setAppId(folder);
			setMessageId(id);
			setChecksum(contact, timeSent);
			setTimeReceived(timeSent);
		}

		@Override
		public final void setInProgress(boolean value) {
			// True while receiving: `configure` sets it, and `finishMessage` clears it.
			complete = value;
		}

		@Override
		protected final List<byte[]> getChunks() {
			return chunks;
		}

		@Override
		protected final byte[] getHeader() {
			return payload;
		}

		@Override
		public final boolean isInProgress() {
			return complete;
		}

		@Override
		protected final void setChunks(List<byte[]> chunks) {
			this.chunks = chunks;
		}

		@Override
		protected final void setHeader(byte[] payload) {
			this.payload = payload;
		}

		@Override
		public final boolean isMarked() {
			return marked;
		}

		@Override
		public final void mark() {
			marked = true;
		}
	}
}
