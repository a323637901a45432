package app.chat;

/**
 * A received voice message being played: how far playback is and how much audio the decoder
 * holds, both in milliseconds.
 */
public abstract class PendingRequest extends BaseMessage {
    public abstract int getPlaybackPosition();

    public abstract int getBufferSize();
}
