package app.codec;

import androidx.annotation.Nullable;

import codec.CodecSource;

/**
 * The voice codecs this client can play, each a bit of the mask by its id (2 AMR, 4 Opus), as the
 * status update lists them.
 */
public final class CodecSet {
    @Nullable
    private final CodecSource source;

    public CodecSet(@Nullable CodecSource source) {
        this.source = source;
    }

    public int getMask() {
        int mask = 0;
        for (int flag = 1; flag != 0; flag <<= 1) {
            if (getName(flag) != null) {
                mask |= flag;
            }
        }
        return mask;
    }

    @Nullable
    public String getName(int flag) {
        return (source != null) ? source.getCodecName(flag) : null;
    }
}
