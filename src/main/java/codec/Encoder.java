package codec;

import com.seldezo.platform.audio.AgcConfig;

/**
 * A voice encoder: PCM in through encode, coded packets out through getData.
 */
public interface Encoder {
    int getId();

    String getName();

    int getPacketDurationMs();

    boolean startEncoder(int samples, boolean frse);

    void encode(short[] pcm);

    byte[] getData();

    void stop();

    AgcConfig getFormat();
}
