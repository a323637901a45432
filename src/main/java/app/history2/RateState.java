package app.history2;

import androidx.annotation.Nullable;

import java.util.List;

import app.contacts.model.ChannelUser;

/**
 * A received voice message in the history: the incoming side of CachedItem (kind 1). It knows
 * who spoke, through which channel, and whether the message is still being received; while it
 * is, it counts as valid (a channel's active speaker).
 */
public class RateState extends CachedItem {
    private String owner;
    private String messageId;
    private String authorName;
    private String authorId;
    private int duration;
    private int position;
    private int size;
    private String channelName;
    private int flagsValue;
    private String path;
    private ChannelUser sender;
    private String encoding;
    private long startTime;
    private int priority;
    private boolean inProgress;
    private byte[] header;
    private List<byte[]> chunks;

    public RateState() {
    }

    public RateState(long timeSentMs, String owner, String id, String authorName, String authorId, int duration, int position,
                     int size, String channelName, int flagsValue, String path) {
        super(timeSentMs, false, id, null, 0, 0, 0, null, null);
        this.owner = owner;
        this.authorName = authorName;
        this.authorId = authorId;
        this.duration = duration;
        this.position = position;
        this.size = size;
        this.channelName = channelName;
        this.flagsValue = flagsValue;
        this.path = path;
    }

    /**
     * True while it is still being received (the history's writeTo, isFinished and replay wait for
     * its end); IncomingMessage clears it when the message ends.
     */
    @Override
    public boolean isIncomingMessage() {
        return isInProgress();
    }

    /**
     * True while the message is still coming in.
     */
    public boolean isValid() {
        return isInProgress();
    }

    /**
     * The codec header and packets init gives it (a downloaded record's, RecordSync), kept until
     * the history stores them (writeTo).
     */
    @Override
    protected void setHeader(@Nullable byte[] header) {
        this.header = header;
    }

    @Override
    protected byte[] getHeader() {
        return header;
    }

    @Override
    protected void setChunks(@Nullable List<byte[]> chunks) {
        this.chunks = chunks;
    }

    @Override
    protected List<byte[]> getChunks() {
        return chunks;
    }

    public void setInProgress(boolean value) {
        inProgress = value;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * All of it has arrived and it is stored.
     */
    public boolean isComplete() {
        return !isInProgress() && getStatus() == 6;
    }

    /**
     * The sender is told about a message that was not played to the end.
     */
    public boolean needsReceipt() {
        return !isComplete();
    }

    public boolean isMarked() {
        return false;
    }

    public void mark() {
    }

    public void setAppId(String owner) {
        this.owner = owner;
    }

    public final String getOwner() {
        return owner;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public final String getAuthorName() {
        return authorName != null ? authorName : (sender != null ? sender.getName() : null);
    }

    public final String getAuthorId() {
        return authorId;
    }

    @Override
    public final void setDuration(int duration) {
        this.duration = duration;
    }

    public final int getDuration() {
        return duration > 0 ? duration : super.getDuration();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getSize() {
        return size;
    }

    public final String getChannelName() {
        return channelName;
    }

    public final int getFlagsValue() {
        return flagsValue;
    }

    @Nullable
    public final String getPath() {
        return path;
    }

    /**
     * The name of the contact the message came from.
     */
    public final void setNote(String note) {
        this.title = note;
    }

    public final void setFromChannel(boolean channel) {
        this.enabled = channel;
    }

    public final void setSender(@Nullable ChannelUser sender) {
        this.sender = sender;
    }

    @Override
    public ChannelUser getAuthor() {
        return sender;
    }

    public final ChannelUser getUser() {
        return getAuthor();
    }

    /**
     * The signed-in user's own vote on the message: the app keeps none on it, so the vote
     * buttons follow the channel's count.
     */
    public final int getVoteValue() {
        return 0;
    }

    /**
     * The message's option bits, kept as flagsValue.
     */
    public final void setOptions(int options) {
        this.flagsValue = options;
    }

    public final void setEncoding(@Nullable String encoding) {
        this.encoding = encoding;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * The channel member (subchannel) it was spoken in.
     */
    @Override
    public final void setContentType(@Nullable String name) {
        this.channelName = name;
    }

    @Override
    public final void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public final int getPriority() {
        return priority;
    }

    /**
     * The codec name, kept as the media url.
     */
    public final void setFolder(String codec) {
        setMediaUrl(codec);
    }
}
