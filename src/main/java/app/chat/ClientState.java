package app.chat;

import app.settings2.MutableValue;

/**
 * What the client tells the server of itself with subscribe and each status update: its feature
 * flags ("f"), 0 while no part of the app sets any.
 */
public final class ClientState {
    private final MutableValue flags = new MutableValue(0L);

    public MutableValue getFlags() {
        return flags;
    }
}
