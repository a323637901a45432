package media;

/**
 * Counts the samples a decoder hands to its player, so that a player position (in samples) maps
 * to a time in ms within what has been decoded.
 */
public final class PositionMapper {
    private final int sampleRate;
    private long decoded;

    public PositionMapper(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized void process(short[] samples) {
        if (samples != null) {
            decoded += samples.length;
        }
    }

    public synchronized boolean isSeekable() {
        return sampleRate > 0 && decoded > 0;
    }

    public synchronized int mapPosition(int position) {
        if (sampleRate <= 0) {
            return 0;
        }
        long samples = Math.min(Math.max(position, 0), decoded);
        return (int) (samples * 1000 / sampleRate);
    }
}
