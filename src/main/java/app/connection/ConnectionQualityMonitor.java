package app.connection;

/**
 * Rates the link to the server from the round trips that the requests (status, channel, sleep and
 * wake) and the supernode keep-alives measure. The last measurement stands until the next one; a
 * request or keep-alive that gets no answer rates the link as ERROR until one is answered again.
 * The signal toast (SignalStatusProvider) shows the rating and the round trip.
 */
public class ConnectionQualityMonitor {
    // Upper bounds of the round trip, in ms, for EXCELLENT, GOOD, MEDIUM and POOR; longer is BAD.
    // The code gives no values: these are this class's own.
    private static final int[] BOUNDS_MS = {300, 700, 1500, 3000};

    private ConnectionQuality quality = ConnectionQuality.UNKNOWN;
    private long delay;

    /**
     * A request's round trip in ms, or -1 when it got no answer.
     */
    public synchronized void onDelaySample(int ms) {
        if (ms < 0) {
            onSampleFailed();
        } else {
            onDelayUpdate(ms);
        }
    }

    /**
     * The round trip of an answered supernode keep-alive, in ms.
     */
    public synchronized void onDelayUpdate(int ms) {
        delay = Math.max(ms, 0);
        quality = rate(delay);
    }

    /**
     * A keep-alive or request went unanswered.
     */
    public synchronized void onSampleFailed() {
        quality = ConnectionQuality.ERROR;
    }

    /**
     * A new session with the server: the old measurements no longer apply.
     */
    public synchronized void resume() {
        delay = 0;
        quality = ConnectionQuality.UNKNOWN;
    }

    public synchronized ConnectionQuality getQuality() {
        return quality;
    }

    /**
     * The last measured round trip in ms, 0 before the first one.
     */
    public synchronized long getDelay() {
        return delay;
    }

    /**
     * The last round trip in ms, as sent with a location update ("rtt").
     */
    public synchronized int getRtt() {
        return (int) delay;
    }

    private static ConnectionQuality rate(long ms) {
        ConnectionQuality[] rated = {ConnectionQuality.EXCELLENT, ConnectionQuality.GOOD, ConnectionQuality.MEDIUM, ConnectionQuality.POOR};
        for (int i = 0; i < BOUNDS_MS.length; i++) {
            if (ms <= BOUNDS_MS[i]) {
                return rated[i];
            }
        }
        return ConnectionQuality.BAD;
    }
}
