package codec;

import com.seldezo.platform.audio.AgcConfig;

/**
 * Makes encoders and decoders by codec id.
 */
public interface CodecSource {
    Decoder createDecoder(int id);

    /**
     * The codec ids that createDecoder plays, as a mask of the ids.
     */
    int supportedCodecs();

    Encoder createEncoder(int id, AgcConfig agcConfig);

    Encoder createEncoderForFrameMs(int id, int ms);

    int getLowQuality();

    int getMediumQuality();

    int getHighQuality();

    String getCodecName(int id);
}
