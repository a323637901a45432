package app.recorder;

/**
 * Hears a recorder (AudioSource): it started, each encoded frame, and why it ended.
 */
public interface BufferSlice {
    void onRecorderStarted();

    void appendAudio(byte[] data, int offset, int length);

    /** The recording reached its longest allowed duration. */
    void onExpired();

    /** Another app took the microphone. */
    void onInterrupted();

    void onClosed();

    void onIdle();

    void onStopped();
}
