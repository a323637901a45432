package app.chat;

import androidx.annotation.Nullable;

import app.channel.BaseChannelUser;
import app.channel.Channel2;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.buttons.ButtonBinding;
import app.buttons.ButtonOrigin;
import app.message.CallManager;
import app.message.CallRequest;
import app.message.ChatMessage;
import app.message.MessageOrigin;
import app.message.MessageStatus;
import app.account.AccountDisplayName;
import app.core.ServerClock;
import app.core2.AppState;
import app.core2.TimerManager;
import app.history2.RateState;
import app.recorder.MicSource;
import app.statebroadcast.StateBroadcaster;
import codec.Encoder;
import com.seldezo.platform.audio.AgcConfig;
import com.seldezo.platform.audio.MicRecorder;
import app.ui.ProxyEndpoint;
import app.ui.RuleChain;
import app.ui.SettingsLookup;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import session.AudioSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The voice message coordinator of a client: the outgoing message being sent and the incoming
 * messages being received, keyed by their message id.
 *
 * It is the app's CallManager too (the dispatch context hands it out as such): the talk button's
 * controls and the state of what is sent and played.
 *
 * A message starts with the talk button (startFrom, then beginMessage off the client's thread):
 * microphone, encoder and connect; it ends with the release (endMessageAsync). Received messages
 * come from the "message" and "end_message" commands and their audio packets (onData).
 */
public class MessageManager implements CallManager {
    final SessionManager client;
    private final Map<Integer, PacketSink> incoming = new ConcurrentHashMap<>();
    private final Map<Integer, IncomingMessage> receiving = new ConcurrentHashMap<>();
    /** Packets of the last few messages not registered yet, by message id. */
    private final Map<Integer, List<Object[]>> earlyPackets = new java.util.LinkedHashMap<Integer, List<Object[]>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, List<Object[]>> eldest) {
            return size() > 8;
        }
    };
    /** Ids of the last messages that ended, whose late packets are dropped. */
    private final java.util.Set<Integer> ended = java.util.Collections.newSetFromMap(new java.util.LinkedHashMap<Integer, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Boolean> eldest) {
            return size() > 64;
        }
    });
    private final AtomicInteger messageIds = new AtomicInteger();
    private volatile OutgoingMessage outgoing;
    private volatile IncomingMessage activeIncoming;
    /** Received messages ready to play, in arrival order, while another one plays or one is sent. */
    private final List<IncomingMessage> waiting = new ArrayList<>();
    /** Sent messages closed by the user whose end is still being sent. */
    private final List<OutgoingMessage> finishing = new ArrayList<>();
    private int liveCount;
    /** The talk controls (CallManager): the contact the talk button sends to, and its state. */
    @Nullable
    private volatile Contact selected;
    private int callState;
    private boolean muted;
    /** The hands-free (VOX) controller while it listens, and the session it records through. */
    @Nullable
    private HandsfreeSession vox;
    @Nullable
    private MicSession voxSession;
    @Nullable
    private SettingsLookup<ChatMessage> lookup;
    /** Reasons (bits) that hold received messages back, such as history playback (2). */
    private int playbackLocks;
    /** The last received message that played, for replayLast. */
    private IncomingMessage lastPlayed;
    /** The message that starts: its contact, and where it goes in the channel (subchannel, member, emergency). */
    private Contact startContact;
    private String startSubchannel;
    private ChannelUser startUser;
    private String startEmergencyId;
    /** The last message beginMessage started; one not started yet is dropped, not ended. */
    private OutgoingMessage begun;

    /**
     * Takes the audio packets of one incoming message.
     */
    public interface PacketSink {
        void receivePacket(int index, byte[] payload);
    }

    public MessageManager(SessionManager client) {
        this.client = client;
    }

    static SessionManager getContext(MessageManager manager) {
        return manager.client;
    }

    /**
     * The id of the next text message this client sends ("id" in text_message and
     * channel_text_message).
     */
    public int nextMessageId() {
        return messageIds.incrementAndGet();
    }

    public void register(int messageId, PacketSink sink) {
        List<Object[]> early;
        synchronized (earlyPackets) {
            incoming.put(messageId, sink);
            early = earlyPackets.remove(messageId);
        }
        if (early != null) {
            for (Object[] packet : early) {
                sink.receivePacket((Integer) packet[0], (byte[]) packet[1]);
            }
        }
    }

    public void unregister(int messageId) {
        incoming.remove(messageId);
    }

    /**
     * A binary packet from the server (packet type 1): hands it to the incoming message with that
     * id. Packets that come before their message's "message" command was handled (it is handled
     * on the client's thread) wait for it; those of a message no longer received are dropped.
     */
    public void onData(int messageId, int packetId, byte[] data) {
        PacketSink sink;
        synchronized (earlyPackets) {
            sink = incoming.get(messageId);
            if (sink == null && !ended.contains(messageId)) {
                List<Object[]> early = earlyPackets.computeIfAbsent(messageId, k -> new ArrayList<>());
                if (early.size() < 256) {
                    early.add(new Object[] {packetId, data});
                }
                return;
            }
        }
        if (sink != null) {
            sink.receivePacket(packetId, data);
        } else {
            Log2.logDebug("(MSG) Data for unknown message " + messageId + ", packet " + packetId);
        }
    }

    /**
     * A voice message comes in ("message"): its packets, which carry its message_id, go to it
     * from now on, and it plays once its jitter buffer has filled (onReadyToPlay).
     */
    public void onVoiceMessage(ChatMessage chatMessage, JSONObject json) {
        int messageId;
        try {
            messageId = Integer.parseInt(json.optString("message_id"));
        } catch (NumberFormatException e) {
            Log2.logError("(MSG) Voice message without a message id");
            return;
        }
        // A channel's speaker: the talk screen's menus act on him (mute, block, kick).
        if (chatMessage.getContact() instanceof Channel2 && chatMessage.getChannelUser() instanceof BaseChannelUser) {
            ((Channel2) chatMessage.getContact()).setSpeaker((BaseChannelUser) chatMessage.getChannelUser(), null, null, null);
        }
        IncomingMessage message = new IncomingMessage(client, 0, chatMessage);
        message.configure(chatMessage, null);
        receiving.put(messageId, message);
        register(messageId, message::receivePacket);
        watchIdle(messageId, message);
    }

    /**
     * A received message whose sender went silent without "end_message" finishes once idle
     * (IncomingMessage.expireIfIdle); checked each second while it is received.
     */
    private void watchIdle(int messageId, IncomingMessage message) {
        client.getCommandQueueRunner().postDelayed(() -> {
            if (receiving.get(messageId) != message) {
                return;
            }
            if (message.expireIfIdle()) {
                receiving.remove(messageId);
                unregister(messageId);
            } else {
                watchIdle(messageId, message);
            }
        }, 1000);
    }

    /**
     * All of a voice message's audio was sent ("end_message"): it takes no more packets and plays
     * to its end.
     */
    public void onVoiceEnd(JSONObject json) {
        int messageId;
        try {
            messageId = Integer.parseInt(json.optString("message_id"));
        } catch (NumberFormatException e) {
            return;
        }
        IncomingMessage message = receiving.remove(messageId);
        synchronized (earlyPackets) {
            unregister(messageId);
            earlyPackets.remove(messageId);
            ended.add(messageId);
        }
        if (message != null) {
            message.finishMessage();
        }
    }

    // The voice message being sent and the one being played.

    @Nullable
    public OutgoingMessage getOutgoing() {
        return outgoing;
    }

    @Nullable
    public OutgoingMessage currentOutgoing() {
        return outgoing;
    }

    @Nullable
    public OutgoingMessage getOutgoingMessage() {
        return outgoing;
    }

    @Nullable
    static OutgoingMessage getOutgoingOf(MessageManager manager) {
        return manager.outgoing;
    }

    @Nullable
    public IncomingMessage getActiveIncoming() {
        return activeIncoming;
    }

    @Nullable
    public IncomingMessage currentIncoming() {
        return activeIncoming;
    }

    /**
     * Whether the chat open in the channel is a message's target: its contact, subchannel and
     * user. The sender who talks in it does not change the target.
     */
    public boolean matchesSenderOf(Contact contact, String subchannel, ChannelUser user, ChannelUser sender, app.contacts.model.ContactChannel channel) {
        return channel != null && channel.check(contact, subchannel, user);
    }

    /**
     * Whether a message has the same target as another: the same contact, subchannel (ignoring
     * case; empty is none) and user.
     */
    public boolean matchesSender(Contact contact, String subchannel, ChannelUser user, ChannelUser sender,
                                 Contact otherContact, String otherSubchannel, ChannelUser otherUser) {
        return contact != null && contact.sameAs(otherContact)
                && app.util2.StringUtils.compareIgnoreCase(subchannel, otherSubchannel) == 0
                && app.channel.BaseChannelUser.isSameUser(user, otherUser);
    }

    public boolean isSending() {
        return outgoing != null;
    }

    /**
     * An outgoing message exists whose link is not connected yet.
     */
    public boolean isConnecting() {
        OutgoingMessage m = outgoing;
        return m != null && m.isNotConnected();
    }

    public boolean isReceiving() {
        return activeIncoming != null;
    }

    public boolean isIdle() {
        return outgoing == null && activeIncoming == null;
    }

    /**
     * A message belongs to the selection: the same contact and subchannel, and the same channel
     * member (an incoming message addressed to one member is matched by its sender).
     */
    public boolean isForCurrent(@Nullable Contact contact, @Nullable String subchannel, @Nullable ChannelUser user,
            @Nullable ChannelUser sender, @Nullable ChannelRef selection) {
        if (contact == null || selection == null || selection.getContact() != contact) {
            return false;
        }
        return selection.check(contact, subchannel, (user != null && sender != null) ? sender : user);
    }

    /**
     * The user's screen is open: its status is asked for again, so the messages it can take are
     * known.
     */
    public void updateUser(@Nullable ChatUser user) {
        if (user != null) {
            client.refreshUser(user.getName());
        }
    }

    @Nullable
    public Contact getOutgoingContact() {
        OutgoingMessage m = outgoing;
        return m != null ? m.getContact() : null;
    }

    @Nullable
    public Contact getIncomingContact() {
        IncomingMessage m = activeIncoming;
        return m != null ? m.getContact() : null;
    }

    // The talk controls (CallManager).

    /**
     * The signed-in account's id, as the dispatch context gives it for a token.
     */
    @Nullable
    @Override
    public String getToken() {
        return client.getAccountId();
    }

    /**
     * The contact set here, else the selected conversation's.
     */
    @Nullable
    @Override
    public Contact getCurrentContact() {
        Contact contact = selected;
        return contact != null ? contact : client.getSelection().getContact();
    }

    @Override
    public void setContact(@Nullable Contact contact) {
        selected = contact;
    }

    /**
     * The contact of the message playing, else of the one being sent.
     */
    @Nullable
    @Override
    public Contact getPeer() {
        Contact contact = getIncomingContact();
        return contact != null ? contact : getOutgoingContact();
    }

    @Nullable
    @Override
    public MessageOrigin getOrigin() {
        return outgoing;
    }

    /**
     * The next received message waiting to play.
     */
    @Nullable
    @Override
    public synchronized MessageStatus getPendingStatus() {
        return waiting.isEmpty() ? null : waiting.get(0);
    }

    /**
     * A message sent with the talk button, which VOX does not listen through; VOX's own message
     * is not one, as VOX listens for its end.
     */
    @Nullable
    @Override
    public MessageOrigin getActiveCall() {
        OutgoingMessage m = outgoing;
        return (m != null && m.getSource() != ButtonOrigin.Vox) ? m : null;
    }

    @Nullable
    @Override
    public MessageStatus getStatus() {
        return activeIncoming;
    }

    @Override
    public int getCallState() {
        return callState;
    }

    @Override
    public void setState(int state) {
        callState = state;
    }

    @Override
    public boolean isActive() {
        return !isIdle();
    }

    @Override
    public boolean isListening() {
        return isReceiving();
    }

    @Override
    public boolean isSpeaking() {
        return isSending();
    }

    @Override
    public boolean isInCall() {
        return !isIdle();
    }

    @Override
    public boolean isContactInCall(Contact contact) {
        return contact.sameAs(getOutgoingContact()) || contact.sameAs(getIncomingContact());
    }

    @Override
    public boolean isMuted(Contact contact) {
        return muted || contact.isMuted();
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public boolean isCallingContact(String contactId) {
        Contact contact = getOutgoingContact();
        return contact != null && contact.getId().equals(contactId);
    }

    @Override
    public synchronized boolean isWaiting(String contactId) {
        for (IncomingMessage m : waiting) {
            if (m.getContact() != null && m.getContact().getId().equals(contactId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Received messages wait to play.
     */
    @Override
    public synchronized boolean isRinging() {
        return !waiting.isEmpty();
    }

    @Override
    public boolean isBusy() {
        OutgoingMessage m = outgoing;
        return m != null && m.isBusy();
    }

    @Override
    public boolean isReconnecting() {
        return client.isReconnecting();
    }

    @Override
    public boolean isRunning() {
        return client.isRunning();
    }

    /**
     * The talk button is pressed: a voice message to the contact (the selected one when none is
     * given) starts off the client's thread (AsyncDispatchRunnable); while one is sent, that one
     * is the answer.
     */
    @Nullable
    @Override
    public MessageOrigin startFrom(@Nullable ButtonOrigin source, @Nullable ButtonBinding button, @Nullable Contact contact,
            @Nullable String subchannel, @Nullable ChannelUser channelUser) {
        return startFrom(source, button, contact, subchannel, channelUser, null);
    }

    @Nullable
    private synchronized MessageOrigin startFrom(@Nullable ButtonOrigin source, @Nullable ButtonBinding button, @Nullable Contact contact,
            @Nullable String subchannel, @Nullable ChannelUser channelUser, @Nullable String emergencyId) {
        OutgoingMessage current = outgoing;
        if (current != null) {
            return current;
        }
        if (contact == null && selected == null && subchannel == null && channelUser == null) {
            // The selected conversation, with its subchannel and channel user.
            ChannelRef selection = client.getSelection();
            subchannel = selection.getSubchannel();
            channelUser = selection.getChannelUser();
        }
        if (contact == null) {
            contact = getCurrentContact();
        }
        if (contact == null) {
            return null;
        }
        startContact = contact;
        startSubchannel = subchannel;
        startUser = channelUser;
        startEmergencyId = emergencyId;
        OutgoingMessage message = new OutgoingMessage(client, source != null ? source : ButtonOrigin.Screen, button, subchannel,
                (Function1<OutgoingMessage, Unit>) m -> {
                    onOutgoingDone(m);
                    return Unit.INSTANCE;
                });
        outgoing = message;
        client.postTask(new AsyncDispatchRunnable(this, message, 0));
        return message;
    }

    /**
     * A message started or stopped sending or playing: the master app hears the talk state.
     */
    private static void broadcastTalkState() {
        if (StateBroadcaster.hasPackageName()) {
            StateBroadcaster.broadcastMessageState();
        }
    }

    @Nullable
    @Override
    public MessageOrigin fromSource(@Nullable ButtonOrigin source) {
        return startFrom(source, null, null, null, null);
    }

    @Nullable
    @Override
    public MessageOrigin originFor(Contact contact) {
        return startFrom(ButtonOrigin.Screen, null, contact, null, null);
    }

    @Nullable
    @Override
    public MessageOrigin emergencyOrigin(Contact contact, String emergencyId) {
        return startFrom(ButtonOrigin.Emergency, null, contact, null, null, emergencyId);
    }

    @Override
    public void start() {
        startFrom(ButtonOrigin.Screen, null, null, null, null);
    }

    @Override
    public void end() {
        endMessageAsync();
    }

    /** Car mode's tap: a message from the given origin to the selected contact. */
    public void startTalking(@Nullable ButtonOrigin source) {
        fromSource(source);
    }

    /** Car mode's tap while talking: the message being sent ends. */
    public void stopTalking() {
        end();
    }

    /** Car mode switching contact: received messages that wait to play are dropped. */
    public void clearPending() {
        reset();
    }

    @Override
    public void hangUp() {
        endMessageAsync();
    }

    /**
     * The message being sent is dropped, not ended.
     */
    @Override
    public void cancel() {
        OutgoingMessage message = outgoing;
        if (message != null) {
            if (isBegun(message)) {
                message.cancel();
            }
            onOutgoingDone(message);
        }
    }

    /**
     * Nothing is opened before a message starts: its recorder opens with it.
     */
    @Override
    public void prepare() {
        pruneFinished();
    }

    /**
     * Hands-free talk to the selected contact: the microphone listens and, once it hears audio,
     * a message starts that ends after a silence (HandsfreeSession).
     */
    @Override
    public void startVox() {
        Contact contact = getCurrentContact();
        HandsfreeSession session;
        synchronized (this) {
            if (contact == null || (vox != null && vox.getAudioSource() != null)) {
                return;
            }
            session = new HandsfreeSession(this, this);
            vox = session;
        }
        session.start(contact, AppState.getConfig());
    }

    @Override
    public void stopVox() {
        HandsfreeSession session;
        synchronized (this) {
            session = vox;
            vox = null;
        }
        if (session != null) {
            session.stop();
        }
    }

    /**
     * The audio session that VOX records into for the contact: the microphone at the rate of the
     * contact's codec; the audio VOX sends starts a message to the contact.
     */
    @Nullable
    public AudioSession createAudioSession(Contact contact, boolean subchannel) {
        Encoder encoder = createEncoder(contact);
        if (encoder == null) {
            return null;
        }
        MicRecorder recorder = new MicRecorder();
        MicSession session = new MicSession(contact, recorder, new MicSource(recorder, encoder));
        synchronized (this) {
            voxSession = session;
        }
        return session;
    }

    /**
     * The microphone that VOX listens to; the message it starts takes its audio from the same
     * recorder, what VOX heard before it first.
     */
    private final class MicSession implements AudioSession {
        private final Contact contact;
        private final MicSource source;
        private final MicRecorder recorder;

        MicSession(Contact contact, MicRecorder recorder, MicSource source) {
            this.contact = contact;
            this.recorder = recorder;
            this.source = source;
        }

        @Override
        public com.seldezo.platform.audio.RecorderBase createRecorder(Object options) {
            return recorder;
        }

        @Override
        public int getSampleRate() {
            return source.getSampleRate();
        }

        /** 20 ms frames. */
        @Override
        public int getFrameSize() {
            return source.getSampleRate() / 50;
        }

        @Override
        public boolean isDucking() {
            return true;
        }

        @Override
        public boolean isOpusAllowed() {
            return true;
        }

        @Override
        public void sendAudio(short[] samples) {
            source.preRoll(samples);
            if (getOutgoing() == null) {
                startFrom(ButtonOrigin.Vox, null, contact, null, null);
            }
        }
    }

    /**
     * The encoder for a message to the contact: Opus for a channel with codec settings or a
     * contact that reports Opus (codec mask 4), else AMR.
     */
    @Nullable
    private Encoder createEncoder(@Nullable Contact contact) {
        if (contact == null) {
            return null;
        }
        AgcConfig config = (contact instanceof Channel2) ? ((Channel2) contact).getAudioSink() : null;
        int codec = (config != null || (contact instanceof ChatEntry && (((ChatEntry) contact).getCodecs() & 4) != 0)) ? 4 : 2;
        Encoder encoder = AppServices.getCodec().createEncoder(codec, config);
        if (encoder == null) {
            Log2.logError("(MESSAGE) No " + codec + " encoder for a message to " + contact);
        }
        return encoder;
    }

    /**
     * The last received message came from the contact and can play again.
     */
    @Override
    public synchronized boolean hasReplay(Contact contact) {
        return lastPlayed != null && contact.sameAs(lastPlayed.getContact());
    }

    @Override
    public void replay(Contact contact) {
        if (hasReplay(contact)) {
            replayLast();
        }
    }

    /**
     * Received messages that wait to play are dropped.
     */
    @Override
    public synchronized void reset() {
        waiting.clear();
    }

    @Override
    public void clear() {
        reset();
        synchronized (this) {
            lastPlayed = null;
        }
    }

    @Override
    public void flush() {
        continuePlayback();
    }

    @Override
    public void refresh() {
        continuePlayback();
    }

    @Override
    public void update(@Nullable String message, int progress) {
        Log2.logInfo("(MESSAGE) " + message + " (" + progress + ")");
    }

    @Override
    public void enqueue(CallRequest request) {
        client.postTask(request);
    }

    @Override
    public void submit(CallRequest request) {
        request.run();
    }

    /**
     * Stops everything: the message being sent and the one playing; nothing waits any more.
     */
    @Override
    public void release() {
        cancel();
        disconnect();
    }

    @Override
    public void remove(Contact contact) {
        IncomingMessage playing;
        synchronized (this) {
            waiting.removeIf(m -> contact.sameAs(m.getContact()));
            playing = activeIncoming;
        }
        if (playing != null && contact.sameAs(playing.getContact())) {
            playing.stopPlayback();
            onPlaybackEnded(playing);
        }
    }

    @Override
    public void setLookup(SettingsLookup<ChatMessage> lookup) {
        this.lookup = lookup;
    }

    /**
     * The alert rules for received messages; none until some are set.
     */
    @Override
    public synchronized SettingsLookup<ChatMessage> getLookup() {
        if (lookup == null) {
            lookup = new RuleChain<>();
        }
        return lookup;
    }

    /**
     * Live (recorded while sent) messages under way; taken when one starts, given back when it
     * ends or goes offline.
     */
    public synchronized void incLiveCounter() {
        liveCount++;
    }

    public synchronized void decLiveCounter() {
        if (liveCount > 0) {
            liveCount--;
        }
    }

    /**
     * The message's link is up and its recorder open: its audio goes out from now on. It stays
     * the current one until it is done.
     */
    public void onOutgoingClosed(OutgoingMessage message) {
        Log2.logInfo("(MESSAGE) Sending " + message);
        broadcastTalkState();
    }

    private synchronized boolean isBegun(OutgoingMessage message) {
        return begun == message;
    }

    /**
     * The sent message is done: it is no longer the current one; while its end is still being
     * sent it is kept until pruneFinished finds it finished. Waiting messages may play now, and
     * the screens showing its contact (the talk screen's header, which showed the message) show
     * the contact again.
     */
    public void onOutgoingDone(OutgoingMessage message) {
        synchronized (this) {
            if (outgoing == message) {
                outgoing = null;
            }
            if (!message.isFinished() && !finishing.contains(message)) {
                finishing.add(message);
            }
        }
        client.updateListing(false, message.getContact());
        // The microphone that refresh3 took is given back (cancel does it too).
        message.releaseWakeLock();
        continuePlayback();
        broadcastTalkState();
    }

    /**
     * The message starts sending: it becomes the current outgoing one.
     */
    static void onOutgoingReady(MessageManager manager, OutgoingMessage message) {
        synchronized (manager) {
            manager.outgoing = message;
        }
    }

    /**
     * Starts sending the message (off the client's thread, as opening the microphone may take a
     * while): its audio comes from the microphone (VOX's, for a hands-free message) through the
     * codec the contact takes; the connect goes to the contact's locations; the recorder opens
     * once the audio route is taken.
     */
    public void beginMessage(OutgoingMessage message) {
        Contact contact;
        String subchannel;
        ChannelUser user;
        String emergencyId;
        synchronized (this) {
            if (outgoing != message || message.isCancelled()) {
                return;
            }
            begun = message;
            contact = startContact;
            subchannel = startSubchannel;
            user = startUser;
            emergencyId = startEmergencyId;
        }
        HandsfreeSession handsfree = null;
        MicSource source = null;
        synchronized (this) {
            if (message.getSource() == ButtonOrigin.Vox && vox != null && voxSession != null && voxSession.contact == contact) {
                handsfree = vox;
                source = voxSession.source;
            }
        }
        Encoder encoder = (source == null) ? createEncoder(contact) : null;
        if (source == null && encoder == null) {
            onOutgoingDone(message);
            return;
        }
        if (source == null) {
            source = new MicSource(new MicRecorder(), encoder);
        }
        ConnectMessage task = new ConnectMessage(client, contact, message.messageId, source.getName(), source.getHeader(),
                client.getPendingText(), source.getFrameDurationMs(), null, null, subchannel, user != null ? user.getName() : null,
                false, true, ServerClock.getDeviceTime(), (contact.getType() == 0) && !contact.isLocked() ? message.getOutgoingRecord().getId() : null,
                message.isAgcEnabled(), emergencyId, new AccountDisplayName(client.getCurrentUser(), client.getConversation()));
        synchronized (this) {
            if (outgoing != message) {
                return;
            }
            onOutgoingReady(this, message);
        }
        message.startMessage(contact, subchannel, user, source, handsfree, task, null);
        broadcastTalkState();
        task.start(TimerManager.getInstance().getSnapshot(), new ServiceTask2(message, task, 0));
        message.refresh3();
        message.postRunnable(new CompletionRunnable(this, message));
    }

    /**
     * The server took the connect of a voice message (its node, route and voice id): the message
     * being sent starts streaming there.
     */
    public void onConnectSent(ConnectMessage task, int messageId, Contact recipient, ProxyEndpoint location,
            boolean tcp, boolean offline, String voiceId, long requestId) {
        OutgoingMessage message = outgoing;
        if (message != null) {
            message.onConnected(task, location, tcp, offline, voiceId, requestId);
        }
    }

    /**
     * The connect of a message ended (sent, failed or cancelled): after a failure the message
     * goes to the contact's offline location.
     */
    public void onOutgoingResult(OutgoingMessage message, ConnectMessage task) {
        if (!task.isDone() && !task.isAccepted()) {
            Log2.logError("(MESSAGE) Connect of " + message + " failed");
            // The contact's offline location keeps the message for it, when it has one.
            message.switchToOffline();
        }
    }

    /**
     * Messages waiting while one was sent may play now.
     */
    static void flushQueue(MessageManager manager) {
        manager.continuePlayback();
    }

    /**
     * The recipient acknowledged the message: it is delivered.
     */
    public void handleAck(OutgoingMessage message) {
        OutgoingMessage.markDelivered(message);
        OutgoingMessage.updateStatusOf(message);
    }

    /**
     * The outgoing message stopped recording for the reason (its stop reason): it ends as a closed
     * one does.
     */
    public void endOutgoingWithReason(OutgoingMessage message, int reason) {
        Log2.logInfo("(MESSAGE) Stopped " + message + " (reason " + reason + ")");
        onOutgoingDone(message);
    }

    /**
     * Ends the message being sent (the talk button let go), on the client's thread.
     */
    public void endMessageAsync() {
        client.postTask(() -> {
            OutgoingMessage message = outgoing;
            if (message != null) {
                if (isBegun(message)) {
                    message.close();
                }
                onOutgoingDone(message);
            }
        });
    }

    public synchronized void pruneFinished() {
        finishing.removeIf(OutgoingMessage::isFinished);
    }

    /**
     * A received message can be played: it plays at once unless another one plays or a message
     * is being sent; then it waits its turn.
     */
    public void onReadyToPlay(IncomingMessage message) {
        synchronized (this) {
            if (activeIncoming == message || waiting.contains(message)) {
                return;
            }
            if (activeIncoming != null || outgoing != null || playbackLocks != 0) {
                waiting.add(message);
                return;
            }
            activeIncoming = message;
            lastPlayed = message;
        }
        play(message);
    }

    /**
     * The message takes the audio focus and route (a Bluetooth headset, say) and plays once the
     * route is taken (processAudioDeviceAcquired).
     */
    private void play(IncomingMessage message) {
        message.requestAudioFocus();
        message.runWhenReady(new CallbackTask(this, message, 1));
    }

    /**
     * The audio route for the message is taken: it plays, unless it stopped meanwhile.
     */
    static void processAudioDeviceAcquired(MessageManager manager, IncomingMessage message) {
        // It plays with the acquired device's settings.
        message.reloadSettings();
        if (manager.activeIncoming == message) {
            message.startDecoder();
        }
    }

    /**
     * Holds received messages back for the reason (a bit; 2: the history plays or is being
     * selected): they wait until every reason is released.
     */
    public void acquireLock(int reason) {
        synchronized (this) {
            playbackLocks |= reason;
        }
    }

    public void releaseLock(int reason) {
        synchronized (this) {
            playbackLocks &= ~reason;
        }
        continuePlayback();
    }

    /**
     * The history row of a message still coming in was picked: that message plays next, ahead of
     * the others waiting.
     */
    public void playLive(app.history2.BaseItem item) {
        synchronized (this) {
            for (IncomingMessage message : waiting) {
                RateState messageItem = message.getItem();
                if (messageItem == item || (messageItem != null && item != null && item.getId() != null
                        && item.getId().equals(messageItem.getId()))) {
                    waiting.remove(message);
                    waiting.add(0, message);
                    break;
                }
            }
        }
        continuePlayback();
    }

    /**
     * A received message was played, so replayLast has one to play again.
     */
    public synchronized boolean hasOutgoingTarget() {
        return lastPlayed != null;
    }

    /**
     * Plays the last received message again (a replay button).
     */
    public void replayLast() {
        IncomingMessage last;
        synchronized (this) {
            last = lastPlayed;
        }
        if (last != null) {
            onReadyToPlay(last);
        }
    }

    /**
     * Ends every voice message: the one being sent and the ones received (the app is taken over
     * by its management).
     */
    public void disconnect() {
        endMessageAsync();
        IncomingMessage playing;
        synchronized (this) {
            waiting.clear();
            playing = activeIncoming;
        }
        if (playing != null) {
            playing.stopPlayback();
            onPlaybackEnded(playing);
        }
    }

    /**
     * A connect to the contact ended: no encoder is kept here for a contact (a message's own
     * encryptor ends with it), and the contact's public key stays for its next text, alert or
     * emergency.
     */
    public void clearEncoder(@Nullable Contact contact) {
    }

    /**
     * The message stopped playing (or could not play): the next waiting one plays.
     */
    public void onPlaybackEnded(IncomingMessage message) {
        synchronized (this) {
            waiting.remove(message);
            if (activeIncoming != message) {
                return;
            }
            activeIncoming = null;
        }
        continuePlayback();
        client.postEvent(new events.Event(SessionManager.EVENT_MESSAGE_RECEIVED));
        broadcastTalkState();
    }

    /**
     * Plays the first waiting message when nothing plays and nothing is sent.
     */
    public void continuePlayback() {
        IncomingMessage next;
        synchronized (this) {
            if (activeIncoming != null || outgoing != null || playbackLocks != 0 || waiting.isEmpty()) {
                return;
            }
            next = waiting.remove(0);
            activeIncoming = next;
            lastPlayed = next;
        }
        play(next);
    }

    /**
     * The channel went offline: its messages waiting to play are dropped and the one playing
     * stops.
     */
    public void onChannelOffline(Channel2 channel) {
        IncomingMessage playing;
        synchronized (this) {
            waiting.removeIf(m -> channel.sameAs(m.getContact()));
            playing = activeIncoming;
        }
        if (playing != null && channel.sameAs(playing.getContact())) {
            playing.stopPlayback();
            onPlaybackEnded(playing);
        }
    }

    public void onPlaybackStarted() {
        client.postEvent(new events.Event(SessionManager.EVENT_MESSAGE_RECEIVED));
        broadcastTalkState();
    }

    /**
     * All of the message's audio is in (end_message): a message that never got to play is no
     * longer waited for once it is finished.
     */
    public void onMessageComplete(IncomingMessage message) {
        synchronized (this) {
            if (message.isFinished()) {
                waiting.remove(message);
            }
        }
        client.postEvent(new events.Event(SessionManager.EVENT_MESSAGE_RECEIVED));
    }
}
