package codec;

/**
 * Told by a decoder's player when the samples it was given have all been played.
 */
public interface PlaybackCallback {
    void onPlaybackEnded(Object phrase);
}
