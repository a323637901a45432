package codec;

/**
 * The jitter buffer of a received voice message (IncomingMessage): how many packets must be in
 * before it plays, so that late packets still arrive in time. One buffer per speaker (key).
 */
public final class JitterBuffer {
    private final String key;
    /** Packets to hold before playing: the buffer time over the packet time, at least one. */
    private final int size;
    /** The share (%) of the buffer filled again after a gap before it counts as ready again. */
    private final int refillPercent;
    private long startIndex = -1;
    private int received;
    private long lastTime;
    private final long packetMs;
    private boolean finished;

    public JitterBuffer(String key, int bufferMs, int packetMs, int refillPercent) {
        this.key = key;
        this.packetMs = packetMs;
        this.size = (packetMs > 0) ? Math.max(1, (bufferMs + packetMs - 1) / packetMs) : 1;
        this.refillPercent = refillPercent;
    }

    public int getSize() {
        return size;
    }

    /**
     * A packet came in at the time (elapsedRealtime): the first one sets where playing starts; one
     * after a gap longer than the buffer counts the buffer as filling again.
     */
    public synchronized void addPacket(long time, int index) {
        if (startIndex < 0 || index < startIndex) {
            startIndex = index;
        }
        if (received > 0 && packetMs > 0 && time - lastTime > size * packetMs) {
            received = size - Math.max(1, size * refillPercent / 100);
        }
        lastTime = time;
        received++;
    }

    public synchronized boolean isReady() {
        return finished || received >= size;
    }

    /** The first packet to play; 0 before any came in. */
    public synchronized long getStartIndex() {
        return startIndex < 0 ? 0 : startIndex;
    }

    /** All packets are in: what there is can play. */
    public synchronized void finish() {
        finished = true;
    }

    /** Playing ended: the next packets fill the buffer anew. */
    public synchronized void reset() {
        startIndex = -1;
        received = 0;
        finished = false;
    }

    @Override
    public String toString() {
        return "JitterBuffer(" + key + ", " + size + " packets)";
    }
}
