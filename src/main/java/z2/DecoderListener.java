package z2;

import codec.Decoder;

/**
 * Hears a decoder's playback state beyond codec.DecoderCallback: the end of a run, a stall for
 * want of packets, and the samples played so far.
 */
public interface DecoderListener {
    void onDecoderFinished(Decoder decoder, Object context);

    void onDecoderStalled(Decoder decoder, Object context);

    void onDecoderProgress(int position, Object context);
}
