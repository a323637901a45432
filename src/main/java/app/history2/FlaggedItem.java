package app.history2;

public final class FlaggedItem extends SyncLock {
    private boolean closed;

    /**
     * The incoming state is kept only here and is false until set.
     */
    @Override
    public final void setIncoming(boolean z) {
        this.closed = z;
    }

    @Override
    public final boolean isIncomingMessage() {
        return this.closed;
    }

    FlaggedItem(String str, boolean z, String str2, long j) {
        super(false, str, z, str2, j, null);
    }
}
