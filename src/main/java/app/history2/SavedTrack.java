package app.history2;

import androidx.annotation.Nullable;

import app.contacts.model.ChannelUser;
import app.message.HistoryItem;

/**
 * A text message in the history (kind 4096): its text, the server id it was sent or received
 * under, its sender in a channel and its delivery status.
 */
public class SavedTrack extends SyncLock {
    private boolean incoming;
    private String text;
    private String serverId;
    private ChannelUser author;
    private int status;
    private int recipients;

    public SavedTrack(boolean incoming) {
        this.incoming = incoming;
    }

    public SavedTrack(long time, @Nullable String id, boolean incoming, String contactName, boolean contact, @Nullable ChannelUser author,
                      @Nullable String text, @Nullable String serverId, int recipients) {
        super(time, id, contactName, contact, text, author);
        this.incoming = incoming;
        this.author = author;
        this.text = text;
        this.serverId = serverId;
        this.recipients = recipients;
    }

    /**
     * A text message as it arrives: its text under the address it came with, from its author; the
     * server's id for it (rid) is its recording id, as for a sent one.
     */
    public SavedTrack(HistoryItem message) {
        this(message.getTimestampMillis(), HistoryQueue.getAppId(), message.isIncoming(), message.getContact().getName(), message.getContact().isPrivate(),
                message.getUser(), message.getText(), message.getAddress(), message.getRecipientCount());
        setRecordingId(message.getRelatedId());
    }

    /**
     * The message text (the contact name stays the title).
     */
    @Override
    @Nullable
    public String getText() {
        return text;
    }

    @Override
    public void setText(@Nullable String text) {
        this.text = text;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public ChannelUser getAuthor() {
        return author;
    }

    @Override
    public void setSource(@Nullable ChannelUser user) {
        this.author = user;
    }

    @Override
    public int getRecipients() {
        return recipients;
    }

    @Override
    public boolean isIncomingMessage() {
        return incoming;
    }

    @Override
    public void setIncoming(boolean value) {
        this.incoming = value;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setTimes(int status, long time) {
        this.status = status;
    }

    @Override
    public final int getReadCount() {
        return 4096;
    }
}
