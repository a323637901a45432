package codec;

import app.audio.callbacks.AudioDevice;
import app.chat.StatusListener;
import app.media.MediaSink;
import z2.DecoderListener;

/**
 * A voice decoder: takes packets from its DecoderCallback and plays the samples through the
 * player that setStatusListener installs.
 */
public interface Decoder {
    String getName();

    void setListener(DecoderCallback callback);

    void setContext(Object context);

    /**
     * Playback of a stored history item (PlaybackController): the item is the context; a decoder
     * that reports seeks, stalls and progress overrides this and tells the listener.
     */
    default void attach(DecoderListener listener, Object context) {
        setContext(context);
    }

    /** The size of the stored item's chunks; a decoder that reads whole chunks overrides this. */
    default void setChunkSize(int size) {
    }

    /** The codec header the decoder writes ahead of stored data; none by default. */
    default byte[] getHeader() {
        return null;
    }

    /** The audio output of a replayed item (PlaybackController): installs the player, which plays here. */
    default void setSink(MediaSink sink) {
        setAudioFocus(null);
    }

    Object getContext();

    void setName(String name);

    void setGain(int gain);

    void setVolume(int level);

    void setDtxEnabled(boolean enabled);

    void onBufferLevel(int bufferMs);

    byte[] getSilence();

    void startDecoder(byte[] header, int gain, boolean usePositionMapper);

    void setStatusListener(StatusListener listener);

    void setCallback(PlaybackCallback callback, Object phrase);

    /** The wearable device the voice plays on (AudioRouteController); null plays it here. */
    void setAudioFocus(AudioDevice device);

    /** Automatic gain control of the decoded voice, as the sender asked. */
    void setAgc(boolean enabled);

    /** The decoded voice clipped since it started: its gain is too high. */
    boolean isOverloaded();

    /** The frames in each packet the decoder plays (onBufferLevel). */
    int getBufferSize();

    /** Plays again from the first packet, dropping what the player holds. */
    void restart();

    void start();

    void pause();

    void stop();

    void flush();

    void setSpeed(double speed);

    void setMuted(boolean muted);

    boolean isSeekable();

    void seek(int position);

    int getPosition();

    int getTime();

    boolean isActive();
}
