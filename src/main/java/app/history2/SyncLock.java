package app.history2;

import androidx.annotation.Nullable;

import app.contacts.model.ChannelUser;

/**
 * A text item that can be queued to be sent (kind 128 unless the subclass says otherwise; the
 * history's text messages are SavedTrack): its text and time, and whether a send of it is under
 * way, so that a resend does not run twice.
 */
public abstract class SyncLock extends BaseItem {
    private String text;
    private ChannelUser author;
    private boolean inFlight;
    private int status;
    private int attemptCount;

    SyncLock(boolean pinned, String contactName, boolean contact, @Nullable String text, long time, @Nullable ChannelUser author) {
        this(time, null, contactName, contact, text, author);
    }

    /** An empty item as the history index reads it back. */
    SyncLock() {
    }

    SyncLock(long time, @Nullable String id, String contactName, boolean contact, @Nullable String text, @Nullable ChannelUser author) {
        super(time, false, id);
        this.title = contactName;
        this.enabled = contact;
        this.text = text;
        this.author = author;
    }

    /**
     * The message text (the contact name stays the title).
     */
    @Override
    @Nullable
    public String getText() {
        return text;
    }

    public final long getTime() {
        return created;
    }

    /**
     * The time the history rows show.
     */
    @Override
    public long getTimestamp() {
        return created;
    }

    /**
     * Setting it counts one more attempt.
     */
    public final synchronized void setInFlight(boolean value) {
        if (value && !inFlight) {
            attemptCount++;
        }
        inFlight = value;
    }

    public final int getAttemptCount() {
        return attemptCount;
    }

    /**
     * A sent text takes the server's id for it (its rid) as its recording id.
     */
    public final void bindRecipient(app.contacts.model.Contact contact, long rid) {
        setRecordingId(rid);
    }

    public final long getRecipientId() {
        return getRecordingId();
    }

    @Override
    public ChannelUser getAuthor() {
        return author;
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
    public int getReadCount() {
        return 128;
    }
}
