package app.chat;

/**
 * What the client tells the server of itself with subscribe and each status update: its feature
 * flags ("f"), 0 while no part of the app sets any.
 */
public final class ClientState {
    private final Flags flags = new Flags();

    public Flags getFlags() {
        return flags;
    }

    public static final class Flags {
        private volatile long value;

        public long getValue() {
            return value;
        }
    }
}
