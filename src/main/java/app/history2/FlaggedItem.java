package app.history2;

public final class FlaggedItem extends SyncLock {
    private boolean incoming;

    /**
     * The incoming state is kept only here and is false until set.
     */
    @Override
    public final void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    @Override
    public final boolean isIncomingMessage() {
        return this.incoming;
    }

    FlaggedItem(String contactName, boolean contact, String text, long time) {
        super(false, contactName, contact, text, time, null);
    }

    /**
     * An empty item as the history index reads it back; the index then sets its fields.
     */
    public FlaggedItem(boolean incoming) {
        super(false, null, false, null, 0L, null);
        this.incoming = incoming;
    }
}
