package z2;

import codec.Decoder;

/**
 * Hears how a decoder's playback of a stored item goes: a seek finished, playback stalled for want
 * of data, and the position reached (PlaybackController).
 */
public interface DecoderListener {
    void onDecoderFinished(Decoder decoder, Object context);

    void onDecoderStalled(Decoder decoder, Object context);

    void onDecoderProgress(int position, Object context);
}
