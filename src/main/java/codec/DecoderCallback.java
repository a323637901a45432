package codec;

/**
 * Feeds a Decoder with packets and hears how its playback goes.
 */
public interface DecoderCallback {
    /** The next packet to decode, or null at the end. */
    byte[] nextPacket(Decoder decoder, Object context);

    /** The decoder is set up and can be started. */
    void onDecoderReady(Decoder decoder, Object context);

    /** Playback has begun. */
    void onDecoderStarted(Decoder decoder, Object context);

    void onDecoderOverloaded(Decoder decoder, Object context);

    /** Playback has ended. */
    void onDecoderStopped(Decoder decoder, Object context);

    void onDecoderError(Decoder decoder, Object context);

    /** Playback was paused; no implementer acts on it. */
    default void onDecoderPaused(Decoder decoder, Object context) {
    }
}
