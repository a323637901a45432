package app.chat;

import androidx.annotation.Nullable;

import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core.ServerClock;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A voice message, sent (OutgoingMessage) or received (IncomingMessage): the conversation it
 * belongs to, the subchannel and channel user it is for, its codec, codec header and audio frames.
 */
public abstract class BaseMessage {
    private static final AtomicInteger lastId = new AtomicInteger(new SecureRandom().nextInt());

    /**
     * The id the message's audio packets and its connect, end and tunnel requests carry.
     */
    protected final int messageId = lastId.incrementAndGet();
    /**
     * Server time when the message began.
     */
    protected long timestamp = ServerClock.getServerTime();
    protected Contact contact;
    /**
     * The channel's subchannel the message goes to ("admin": the channel's administrators).
     */
    protected String role;
    /**
     * The channel user the message is for, in a channel.
     */
    protected ChannelUser subchannel;
    /**
     * Codec name, codec header and the duration of one frame in milliseconds.
     */
    protected String name;
    protected byte[] data;
    protected int frameSize;
    protected final List<byte[]> chunks = new ArrayList<>();

    @Nullable
    public Contact getContact() {
        return contact;
    }

    @Nullable
    public String getSubchannel() {
        return role;
    }

    @Nullable
    public ChannelUser getUser() {
        return subchannel;
    }

    /**
     * The audio held so far, in milliseconds.
     */
    public int getDuration() {
        return chunks.size() * frameSize;
    }
}
